/*
 * Runs a full-screen camera screen that previews through a filter engine and takes photos, bursts,
 * countdown shots, videos, timelapses and Camera2 recordings, and links the screen to a Bluetooth
 * device found through DeviceManageService. A drag on the preview picks a region for object
 * tracking. Each tracking result, and the first detected face when not tracking, is turned into a
 * centred coordinate and sent to the device as a command-16 packet. Heartbeats from the device
 * update the battery icon and can trigger the shutter, a camera switch or a photo/video mode
 * change, and the roll overlays read and write device parameter (1, 4). Shared flags tie the flows
 * together: captureMode, recording, tracking, calibrating, resumed, exiting and screenRotation (0
 * or 90). onCreate builds the views and registers callbacks, onResume applies camera settings and
 * installs the orientation and connection-status listeners, and onPause turns the orientation
 * listener off again.
 */
package www.promobile.stabilizer.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jcr.objecttracking.ObjectTracking;
import com.seu.magicfilter.e.d;
import com.seu.magicfilter.widget.MagicCameraView;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import utils.common.PrefsUtils;
import utils.common.ScreenUtils;
import utils.display.DensityUtils;
import utils.location.LocationUtils;

import www.promobile.stabilizer.R;
import www.promobile.stabilizer.adapter.FilterAdapter;
import www.promobile.stabilizer.adapter.ModeAdapter;
import www.promobile.stabilizer.version.CameraRecorder;
import www.promobile.stabilizer.version.CameraSettings;
import www.promobile.stabilizer.version.MediaFiles;
import www.promobile.stabilizer.version.VersionManager;
import www.promobile.stabilizer.control.HeartbeatManager;
import www.promobile.stabilizer.control.ParamQuery;
import www.promobile.stabilizer.g.PacketCodec;
import www.promobile.stabilizer.g.ByteCodec.PayloadMessage;
import www.promobile.stabilizer.g.ByteCodec.SizeMessage;
import www.promobile.stabilizer.g.ByteCodec.StabilizerHeader;
import www.promobile.stabilizer.services.CommService;
import www.promobile.stabilizer.services.DeviceManageService;
import www.promobile.stabilizer.dialog.camera.CameraSettingsDialog;
import www.promobile.stabilizer.dialog.camera.CameraVideoFragment;
import www.promobile.stabilizer.dialog.gimbal.CalibrationDialog;
import www.promobile.stabilizer.dialog.gimbal.GimbalDialog;
import www.promobile.stabilizer.view.FaceView;
import www.promobile.stabilizer.view.GridView2;
import www.promobile.stabilizer.view.LoadingDialog;
import www.promobile.stabilizer.view.RingView;
import www.promobile.stabilizer.view.TrackingView;

/**
 * 新的相机逻辑
 */
@SuppressLint("WrongConstant")
public class CameraNewActivity extends AppCompatActivity
        implements SensorEventListener, View.OnClickListener,
        com.jcr.objecttracking.a_2.e, com.seu.magicfilter.a.a_2.a_3, com.seu.magicfilter.a.a_2.b_2,
        MagicCameraView.a_2, HeartbeatManager.AttitudeListener,
        CameraVideoFragment.CameraClosedListener, CameraSettingsDialog.SettingsListener, CalibrationDialog.CalibrationListener, GimbalDialog.GimbalListener {

    /**
     * Every view in this list is turned to 90 or 0 degrees by the orientation listener. initViews
     * fills it, a running countdown label joins it until it is removed, and onViewCreated appends
     * any view handed to it, which then stays in the list.
     */
    private List<View> viewsToRotate = new ArrayList<>();   //可转动的界面元素
    /**
     * Only ever 0 or 90, set by OrientationChangeListener. It is cast to int for the dialogs, the
     * timelapse recorder and video size order, passed as-is to the photo call, and adjustAuto and
     * adjustManual require it to be 90.
     */
    private double screenRotation;
    private ListView modeList;
    private LinearLayout modeLayout;
    private ImageView cameraModeButton;
    private ImageView pictureModeButton;

    /**
     * These constants are what captureMode is compared against. modeBurst and modeBurstAlt differ
     * only in the burstLimit set when picture_mode is tapped (2 and 4), and capture() treats both
     * like modePhoto.
     */
    private final int modePhoto = 1;
    private final int modeVideo = 2;
    private final int modeTimelapse = 3;
    private final int modeBurst = 4;
    private final int modeBurstAlt = 5;
    private final int modeCamera2 = 6;
    private int captureMode = modePhoto;        //相机模式
    private boolean shutterReady = true;        //快门是否可用
    private boolean recording;                  //是否正在录制视频
    private Timer recordTimer;                  //录制视频计时器
    private ImageView bleIcon;
    private TextView toastText;
    private RelativeLayout seekBarTipLayout;
    /**
     * Starts at 0 like screenRotation, so the first rotation work only happens once the device
     * first turns to the 90 range.
     */
    private double lastScreenRotation;          //上一次的位置

    //控件
    private ImageView homeButton;
    private ImageView closeButton;              //关闭美颜界面按钮
    private ImageView shutterButton;            //快门按钮
    private ImageView settingButton;            //设置按钮
    private ImageView gimbalSettingButton;      //云台设置按钮
    private ImageView faceBeautyButton;         //美颜按钮
    private float touchDeltaY;

    /**
     * Turns raw orientation degrees into screenRotation and moves the views to match, doing the
     * work only when that value changes.
     */
    public class OrientationChangeListener extends OrientationEventListener {

        public OrientationChangeListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            //根据角度，判断竖屏（0，360）或者横屏（90， 270）
            if (orientation == ORIENTATION_UNKNOWN) {
                return;
            }
            // Only 226 to 314 sets 90 and only below 45 or above 315 sets 0; 45 to 225 and exactly
            // 315 leave the previous value. Example: 270 gives 90, 100 keeps whatever was set
            // before, 10 gives 0.
            if ((orientation >= 45 && orientation <= 315)) {
                if (orientation > 225 && orientation < 315)
                    screenRotation = 90;
            } else {
                screenRotation = 0;
            }
            // Orientation events arrive many times a second, and this comparison keeps the
            // animations and translations from restarting on each one.
            if (lastScreenRotation != screenRotation) {
                lastScreenRotation = screenRotation;
                if (lastScreenRotation == 90) {
                    for (View targetView : viewsToRotate) {
                        targetView.animate().rotation(90f);
                    }

                    // Only one cancel-tracking button is visible at a time, so it is swapped for
                    // the one drawn for the new orientation; when neither shows (not tracking)
                    // nothing changes.
                    if (cancelTrackingVerticalButton.getVisibility() == View.VISIBLE) {
                        cancelTrackingVerticalButton.setVisibility(View.INVISIBLE);
                        cancelTrackingHorizontalButton.setVisibility(View.VISIBLE);
                    }
                    // The menu offset is half the screen width less 60 dp, less a fifth of the
                    // screen height. Example: 1080 by 1920 px at 3 px per dp gives (540 - 180) -
                    // 384 = -24 px.
                    modeLayout.setTranslationY((ScreenUtils.getScreenWidth() / 2 - DensityUtils.dpToPx(CameraNewActivity.this,60)) - ScreenUtils.getScreenHeight() / 5);
                    modeLayout.setTranslationX(DensityUtils.dpToPx(CameraNewActivity.this,-48));
                    toastText.setTranslationY((-ScreenUtils.getScreenWidth() / 2 + DensityUtils.dpToPx(CameraNewActivity.this,108)));
                    toastText.setTranslationX(-DensityUtils.dpToPx(CameraNewActivity.this,48));
                    toastText.setRotation(90f);
                    recordTimeText.setTranslationY(-DensityUtils.dpToPx(CameraNewActivity.this,16));
                } else {
                    // Back to 0: all views turn back and every translation is zeroed, so the
                    // layout positions from the XML apply again.
                    for (View targetView : viewsToRotate) {
                        targetView.animate().rotation(0f);
                    }
                    if (cancelTrackingHorizontalButton.getVisibility() == View.VISIBLE) {
                        cancelTrackingHorizontalButton.setVisibility(View.INVISIBLE);
                        cancelTrackingVerticalButton.setVisibility(View.VISIBLE);
                    }
                    modeLayout.setTranslationY(0);
                    modeLayout.setTranslationX(0);
                    toastText.setTranslationY(0);
                    toastText.setTranslationX(0);
                    toastText.setRotation(0f);
                    recordTimeText.setTranslationY(0);
                }
            }
        }

    }

    /**
     * Each call cancels the previous timer and makes a new one. While tracking it shows the cancel
     * button for the current orientation and hides the tracking overlay 200 ms later, so the
     * overlay stays up only while results keep arriving less than 200 ms apart.
     */
    private void restartOverlayTimer() {
        if (overlayHideTimer != null) {
            overlayHideTimer.cancel();
        }
        overlayHideTimer = new Timer();
        if (tracking) {
            if (cancelTrackingVerticalButton.getVisibility() == View.INVISIBLE && screenRotation == 0) {
                // View.post queues the change on the UI thread, which keeps it working when this
                // method runs from a(rect).
                cancelTrackingVerticalButton.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelTrackingVerticalButton.setVisibility(View.VISIBLE);
                    }
                });
            }
            if (cancelTrackingHorizontalButton.getVisibility() == View.INVISIBLE && screenRotation == 90) {
                cancelTrackingHorizontalButton.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelTrackingHorizontalButton.setVisibility(View.VISIBLE);
                    }
                });
            }
            // TimerTask runs on the timer's own thread, so the hide is posted back to the
            // overlay's thread.
            TimerTask hideTrackingViews = new TimerTask() {
                @Override
                public void run() {
                    trackingOverlay.post(new Runnable() {
                        @Override
                        public void run() {
                            trackingOverlay.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            };
            overlayHideTimer.schedule(hideTrackingViews, 200);
        }
    }

    /**
     * Shared entry point for the on-screen shutter and the shutterPressed flag in onAttitude.
     * Photo and both burst modes wait for the countdown when countdownSeconds is above 0;
     * otherwise each mode toggles its own recorder.
     */
    private void capture() {
        //如果当前记录类型为拍摄图片
        if (captureMode == modePhoto || captureMode == modeBurst || captureMode == modeBurstAlt) {
            if (countdownSeconds > 0) {
                startCountdown();
            } else {
                takePhoto();
            }
        }

        //如是视频记录
        else if (captureMode == modeVideo) {
            toggleVideoRecording();
        }

        //延时摄影
        else if (captureMode == modeTimelapse) {
            toggleTimelapse();
        }

        //camera2
        else if (captureMode == modeCamera2) {
            // Below API 21 a tap in this mode does nothing at all.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                toggleCamera2Recording();
            }
        }
    }

    /**
     * The button icon and the elapsed-time label change before the fragment is told to start or
     * stop, and recording is flipped only after that. On stop the album thumbnail is reloaded to
     * show the new file.
     */
    private void toggleCamera2Recording() {
        if (recording) {
            shutterButton.setImageResource(R.drawable.icon_luxiang);
            stopRecordTimer();
            CameraVideoFragment.getInstance().stopRecordingVideo();
            refreshAlbumThumb();
        } else {
            shutterButton.setImageResource(R.drawable.ic_leftbar_video_release);
            startRecordTimer();
            CameraVideoFragment.getInstance().startRecordingVideo();
        }
        recording = !recording;
    }

    /**
     * Confirm opens the system location settings with request code 3, and onActivityResult shows
     * gps_opened when the result is RESULT_OK.
     */
    private void showLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(CameraNewActivity.this);
        builder.setTitle(R.string.tips);
        builder.setMessage(R.string.location_tip);
        builder.setIcon(R.drawable.filter_thumb_original);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent gpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(gpsIntent, 3);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * onDestroy closes both, and only when socket is non-null.
     */
    Socket socket;
    ServerSocket serverSocket;

    /**
     * Shows the loading dialog after a connect request. If the activity is still resumed after
     * 5000 ms and the dialog is still up, the dialog is hidden, a retry toast is shown and the
     * link is dropped. The "connected" status calls stopConnectionWatch, which ends the wait
     * early; when the activity is paused at the 5 s mark nothing happens.
     */
    private void startConnectionWatch() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog().build(this);
        }
        loadingDialog.showDialog();
        // A watch left from an earlier attempt must not end this one.
        if (connectionWatchTimer != null) {
            connectionWatchTimer.cancel();
        }
        connectionWatchTimer = new Timer();
        connectionWatchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (resumed) {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.hideDialog();
                        // The timer thread cannot touch views, so the toast goes through
                        // runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showToast(getString(R.string.tip_retry_connect));
                            }
                        });
                        DeviceManageService.getInstance().disconnect();
                    }
                }
            }
        }, 5000);
    }

    /**
     * Both checks are needed because neither the dialog nor the timer exists before the first
     * connect attempt.
     */
    private void stopConnectionWatch() {
        if (loadingDialog != null) {
            loadingDialog.hideDialog();
        }
        if (connectionWatchTimer != null) {
            connectionWatchTimer.cancel();
        }
    }


    /**
     * From the list returned by a_2.h(), keeps the entries whose a()/b() equals ratio exactly in
     * float terms. If there are none, it keeps the entries strictly between ratio and maxRatio,
     * then returns the one with the largest a(), with ties keeping the first. The result is null
     * when nothing qualifies. With maxRatio 1, as for 1:1 and 4:3, the fallback can never match,
     * so only exact ratios count; with 16:9 and 2, 2000 by 1080 (about 1.85) qualifies while 2160
     * by 1080 (2.0) does not.
     */
    private d chooseSizeForRatio(float ratio, float maxRatio) {
        List<d> sizes = com.seu.magicfilter.a.a_2.h();
        List<d> selectedSizes = new ArrayList<>();
        d finalSize = null;

        for (d size : sizes) {
            if ((float) size.a() / (float) size.b() == ratio) {
                selectedSizes.add(size);
            }
        }

        if (selectedSizes.size() == 0) {
            for (d size : sizes) {
                float sizeRatio = (float) size.a() / (float) size.b();
                if (maxRatio > sizeRatio && sizeRatio > ratio) {
                    selectedSizes.add(size);
                }
            }
        }

        for (d selectedSize : selectedSizes) {
            if (null == finalSize || finalSize.a() < selectedSize.a()) {
                finalSize = selectedSize;
            }
        }
        return finalSize;
    }

    /**
     * Scales the given size to the real display width in whole pixels. Example: a real width of
     * 1080 and a size of 1440 by 1080 gives 1080 * 1440 / 1080 = 1440, so the result is 1080 by
     * 1440; the multiply happens before the integer divide.
     */
    private d fitSizeToScreen(d sourceSize) {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        Point size = new Point();
        display.getRealSize(size);
        int width = size.x;
        int height = width * sourceSize.a() / sourceSize.b();
        return new d(width, height);
    }

    /**
     * Hides the focus ring 800 ms after the last tap; a(MotionEvent) replaces it on every touch.
     */
    private Timer focusHideTimer;

    /**
     * overlayHideTimer is owned by restartOverlayTimer and cancelled by stopTrackingWithMessage
     * and by a new drag; connectionWatchTimer belongs to the connect wait.
     */
    private Timer overlayHideTimer;
    private Timer connectionWatchTimer;

    private Button cancelTrackingVerticalButton;
    private Button cancelTrackingHorizontalButton;

    private LoadingDialog loadingDialog;
    private SharedPreferences preferences;

    /**
     * Delay before each tracking result is drawn: d_() sets 0 when tracking starts and
     * stopTrackingWithMessage sets 200. Being static, the value is shared by every instance of
     * this activity and starts at 0.
     */
    private static int trackingDelayMs;

    /**
     * Fades the toast text in over 1000 ms, then out over 1500 ms. It touches views, so callers on
     * other threads go through runOnUiThread first, as the connection watch and a(rect) do.
     */
    private void showToast(String desc) {

        toastText.setText(desc);
        toastText.animate().alpha(1).withEndAction(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toastText.animate().alpha(0).setDuration(1500);
                    }
                });
            }
        }).setDuration(1000);
    }

    /**
     * show: true shows and raises the view when the animation starts, false hides it when it
     * ends or is cancelled, and null leaves visibility alone.
     */
    private void animateView(String propertyName, final Boolean show, final View target, float from, float to) {
        // Animates one float property of the target over 200 ms; every caller here uses it for
        // scaleY on the beauty panel, from 0 to 1 to show it and from 1 to 0 to hide it.
        ObjectAnimator animatorIn = ObjectAnimator.ofFloat(target, propertyName, from, to);
        animatorIn.setDuration(200);
        animatorIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (show != null && show) {
                    target.setVisibility(View.VISIBLE);
                    target.bringToFront();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (show != null && !show) {
                    target.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (show != null && !show) {
                    target.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorIn.start();
    }

    /**
     * Buckets the stored size by a()/b() and swaps in a supported size from chooseSizeForRatio.
     * Example: 1080 by 1080 (1.0) goes to 1:1, 1440 by 1080 (1.33) to 4:3, and 1920 by 1080 (1.78)
     * to 16:9 with a fallback up to 2. The result can be null when nothing in the list fits.
     */
    private d pickAspectSize(d size) {
        float ratio = (float) size.a() / (float) size.b();
        if (ratio < 1.16) {             // 1:1
            size = chooseSizeForRatio(1, 1);
        } else if (ratio > 1.55) {      // 16:9
            size = chooseSizeForRatio(16f / 9f, 2);
        } else {                        // 4:3 (default)
            size = chooseSizeForRatio(4f / 3f, 1);
        }
        return size;
    }

    /**
     * Written each time readPreviewSize runs; toggleVideoRecording reads it for the recording
     * size.
     */
    private d previewSize;      //当前相机分辨率

    /**
     * Must run after setContentView and after preferences is assigned, because it finds views by
     * id and reads gridding_status and delay_time. onCreate keeps that order.
     */
    private void initViews() {

        //返回主页
        homeButton = (ImageView) findViewById(R.id.return_home);
        viewsToRotate.add(homeButton);
        homeButton.setOnClickListener(this);

        //用于调整相机的参数
        cameraSettingButton = (ImageView) findViewById(R.id.iv_camera_setting);
        viewsToRotate.add(cameraSettingButton);
        cameraSettingButton.setOnClickListener(this);

        //美颜
        faceBeautyButton = (ImageView) findViewById(R.id.face_beauty);
        viewsToRotate.add(faceBeautyButton);
        faceBeautyButton.setOnClickListener(this);

        //设置界面
        settingButton = (ImageView) findViewById(R.id.iv_setting);
        viewsToRotate.add(settingButton);
        settingButton.setOnClickListener(this);

        //云台设置界面
        gimbalSettingButton = (ImageView) findViewById(R.id.iv_gimbal_setting);
        viewsToRotate.add(gimbalSettingButton);
        gimbalSettingButton.setOnClickListener(this);

        //切换前后相机
        switchCameraButton = (ImageView) findViewById(R.id.iv_camera_switch);
        viewsToRotate.add(switchCameraButton);
        switchCameraButton.setOnClickListener(this);

        //相机预览界面
        cameraView = (MagicCameraView) findViewById(R.id.glsurfaceview_camera);

        //预览界面布局
        container = (FrameLayout) findViewById(R.id.container);

        //人脸识别悬浮窗
        faceView = new FaceView(this, null);

        // The focus ring and the tracking overlay are always children of the container. faceView
        // is created here, but setFaceDetect and a(faces) decide when it joins.
        focusView = new RingView(this);
        container.addView(focusView);

        //对象跟踪悬浮窗
        trackingOverlay = new TrackingView(this);
        container.addView(trackingOverlay);

        // The grid is created either way but attached only when gridding_status is true;
        // setGriddingMode adds or removes it later.
        gridView = new GridView2(this);
        if (preferences.getBoolean("gridding_status", false)) {
            container.addView(gridView);
        }


        //快门延时设置
        countdownSeconds = preferences.getInt("delay_time", 0);

        //相机功能处理引擎设置（美颜等）
        cameraEngine = new com.seu.magicfilter.a_2.a_3().a(cameraView);

        //拍摄按钮
        shutterButton = (ImageView) findViewById(R.id.take_picture);

        faceSeekBar = (SeekBar) findViewById(R.id.seekBar_face);

        //关闭美颜界面
        closeButton = (ImageView) findViewById(R.id.iv_close);

        //美颜页面
        beautyLayout = (LinearLayout) findViewById(R.id.linear_beauty);
        viewsToRotate.add(beautyLayout);

        //照片预览界面
        albumPreview = (ImageView) findViewById(R.id.album_preview);
        viewsToRotate.add(albumPreview);

        //记录时间文本
        recordTimeText = (TextView) findViewById(R.id.tv_shot_time);
        viewsToRotate.add(recordTimeText);

        //美颜滤镜
        filterList = (RecyclerView) findViewById(R.id.filter_listView);

        //用于展示还原后的图片
        nativeBitmapView = (ImageView) findViewById(R.id.iv_native_bitmap);


        //取消跟踪
        cancelTrackingVerticalButton = (Button) findViewById(R.id.btn_cancel_tracking_vertical);
        cancelTrackingHorizontalButton = (Button) findViewById(R.id.btn_cancel_tracking_horizontal);
        cancelTrackingVerticalButton.setOnClickListener(this);
        cancelTrackingHorizontalButton.setOnClickListener(this);

        shutterButton.setOnClickListener(this);
        albumPreview.setOnClickListener(this);
        closeButton.setOnClickListener(this);


        //列出所有滤镜
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        filterList.setLayoutManager(layoutManager);
        // The adapter is given the fixed filters array, so list order follows that array; a pick
        // reaches cameraEngine through filterListener.
        filterAdapter = new FilterAdapter(this, filters);
        filterList.setAdapter(filterAdapter);
        filterAdapter.setOnFilterSelectedListener(filterListener);


        // Every progress change, from the user or from code, goes straight to
        // cameraEngine.a(progress).
        faceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                cameraEngine.a(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        //接口回调监听
        cameraView.setMagicViewListener(this);

        //电量图标
        batteryIcon = (ImageView) findViewById(R.id.iv_battery);

        //蓝牙连接图标
        bleIcon = (ImageView) findViewById(R.id.iv_ble);
        bleIcon.setOnClickListener(this);
        viewsToRotate.add(bleIcon);

        //拍摄模式控制按钮
        cameraModeButton = (ImageView) findViewById(R.id.camera_mode);
        cameraModeButton.setOnClickListener(this);
        viewsToRotate.add(cameraModeButton);

        //单拍 连拍控制按钮
        pictureModeButton = (ImageView) findViewById(R.id.picture_mode);
        pictureModeButton.setOnClickListener(this);
        viewsToRotate.add(pictureModeButton);

        //拍摄模式控制布局
        modeLayout = (LinearLayout) findViewById(R.id.ll_camera_mode);
        viewsToRotate.add(modeLayout);

        //拍摄模式控制列表
        modeList = (ListView) findViewById(R.id.lv_camera_mode);
        modeList.setAdapter(new ModeAdapter(this));
        modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Mode changes are refused while anything records, so the running capture keeps
                // the mode it started in.
                if (recording) {
                    Toast.makeText(CameraNewActivity.this, R.string.recording_tip, Toast.LENGTH_SHORT).show();
                } else {
                    // List positions do not match the mode constants: 0 photo, 1 video, 2
                    // timelapse, 3 Camera2. Below API 21, or in Camera2 already, position 3
                    // changes nothing but still closes the menu.
                    switch (position) {
                        case 3:
                            // Hides the GL preview, shows the Camera2 container and adds the
                            // singleton fragment. Picking this again while already in Camera2
                            // changes nothing, because of the second test.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && captureMode != modeCamera2) {
                                captureMode = modeCamera2;
                                cameraView.setVisibility(View.GONE);
                                findViewById(R.id.camera2_container).setVisibility(View.VISIBLE);
                                getSupportFragmentManager().beginTransaction()
                                        .add(R.id.camera2_container, CameraVideoFragment.getInstance())
                                        .commit();
                                shutterButton.setImageResource(R.drawable.icon_luxiang);
                                cameraModeButton.setImageResource(R.drawable.icon_mandongzuo);
                            }
                            break;
                        // Cases 0 to 2 call exitCamera2Mode first, while captureMode still says
                        // Camera2, and only then change mode. Each also resets burstLimit to 0 and
                        // the picture-mode icon to single shot.
                        case 0:
                            exitCamera2Mode();
                            captureMode = modePhoto;
                            shutterButton.setImageResource(R.drawable.icon_paizhao);
                            cameraModeButton.setImageResource(R.drawable.icon_xiangji);
                            pictureModeButton.setImageResource(R.drawable.icon_danpai);
                            burstLimit = 0;
                            break;
                        case 1:
                            exitCamera2Mode();
                            captureMode = modeVideo;
                            shutterButton.setImageResource(R.drawable.icon_luxiang);
                            cameraModeButton.setImageResource(R.drawable.icon_shexiang);
                            pictureModeButton.setImageResource(R.drawable.icon_danpai);
                            burstLimit = 0;
                            break;
                        case 2:
                            exitCamera2Mode();
                            captureMode = modeTimelapse;
                            shutterButton.setImageResource(R.drawable.icon_luxiang);
                            cameraModeButton.setImageResource(R.drawable.icon_yanshipaizhao);
                            pictureModeButton.setImageResource(R.drawable.icon_danpai);
                            burstLimit = 0;
                            break;
                    }
                    modeLayout.setVisibility(View.GONE);
                }
            }
        });


        // The battery icon joins the rotation list here, after it was found further up.
        viewsToRotate.add(batteryIcon);

        // Adds six labels, 0 to 5, spaced evenly over the screen height in dp less 92. Example:
        // 1920 px at 3 px per dp gives 640 - 92 = 548 dp, a step of 109.6 dp, and labels at 25,
        // 134.6 and so on up to 573 dp.
        seekBarTipLayout = (RelativeLayout) findViewById(R.id.rl_seekbar_tip);
        float total = DensityUtils.pxToDp(this, ScreenUtils.getScreenHeight()) - 92;
        for (int i = 0; i < 6; i++) {
            TextView tipText = new TextView(this);
            tipText.setText(String.valueOf(i));
            tipText.setX(DensityUtils.dpToPx(this, 25 + i * total / 5));
            tipText.setTextColor(getResources().getColor(R.color.white));
            seekBarTipLayout.addView(tipText);
        }
        // rootLayout hosts the roll overlays; toastText is the view that showToast animates.
        rootLayout = (RelativeLayout) findViewById(R.id.rl_container);
        toastText = (TextView) findViewById(R.id.tv_toast);
    }

    /**
     * Removes the fragment and hides its container only when the current mode is Camera2 on API 21
     * or later. cameraView becomes visible again in onCameraClosed, not here.
     */
    private void exitCamera2Mode() {
        if (captureMode == modeCamera2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportFragmentManager().beginTransaction()
                    .remove(CameraVideoFragment.getInstance())
                    .commit();
            findViewById(R.id.camera2_container).setVisibility(View.GONE);
        }
    }

    /**
     * Called from onResume outside Camera2 and from onCameraClosed. It seeds defaults on first
     * use, applies front or back settings to a_2.m() and sets the face overlay mirror, then sizes
     * the preview.
     */
    private void applyCameraSettings() {

        // All five defaults hang on scene_mode being absent, so they are written once and later
        // user choices are not overwritten.
        if (preferences.getString("scene_mode",null)==null){
            PrefsUtils.putPreference(this,"scene_mode","auto");
            PrefsUtils.putPreference(this,"white_balance","auto");
            PrefsUtils.putPreference(this,"exposure_compensation","0");
            PrefsUtils.putPreference(this,"jpeg_quality","100");
            PrefsUtils.putPreference(this,"gps_data",true);
        }

        //应用相机模式
        if (isFrontCamera()) {
            faceView.setIsMirror(1);
            CameraSettings.applyFrontSettings(com.seu.magicfilter.a.a_2.m(), preferences);
        } else {
            faceView.setIsMirror(0);
            CameraSettings.applyBackSettings(com.seu.magicfilter.a.a_2.m(), preferences);
        }
        applyPreviewSize();
    }

    /**
     * Every front/back branch in this activity (mirroring, settings, size keys, tracking signs,
     * timelapse refusal) goes through this test of a_2.a.
     */
    private boolean isFrontCamera() {
        return com.seu.magicfilter.a.a_2.a != 0;
    }

    /**
     * Only modePhoto reads the stored picture size; every other mode, including both burst modes
     * and Camera2, reads the stored video size for the camera in use. The stored value is split on
     * "x", so "1920x1080" becomes d(1920, 1080), which is kept in previewSize and returned.
     */
    private d readPreviewSize() {
        String previewSizeValue = null;
        //如果相机模式为拍照模式
        if (captureMode == modePhoto) {
            //如果当前相机模式为前置相机
            if (isFrontCamera()) {
                //读取本地保存的前置相机的拍照分辨率
                if (preferences.getString("front_picture_size", null) != null) {
                    previewSizeValue = preferences.getString("front_picture_size", null);
                }
            } else {
                //读取后置相机的拍照分辨率
                if (preferences.getString("back_picture_size", null) != null) {
                    previewSizeValue = preferences.getString("back_picture_size", null);
                }
            }
        } else {
            //如果当前相机模式为前置相机
            if (isFrontCamera()) {
                //读取本地保存的前置相机的录制视频的分辨率
                if (preferences.getString("front_video_size", null) != null) {
                    previewSizeValue = preferences.getString("front_video_size", null);
                }
            } else {
                //读取后置相机的录制视频的分辨率
                if (preferences.getString("back_video_size", null) != null) {
                    previewSizeValue = preferences.getString("back_video_size", null);
                }
            }
        }
        assert previewSizeValue != null;
        //通过“x”拆分分辨率字符串
        String[] rawSize = previewSizeValue.split("x");
        previewSize = new d(Integer.parseInt(rawSize[0]), Integer.parseInt(rawSize[1]));
        return previewSize;
    }

    /**
     * Reads and buckets the stored size twice. The first result goes to a_2.a().a(...) and the
     * second, scaled to the screen width, becomes the preview view's layout size; each read also
     * refreshes previewSize.
     */
    private void applyPreviewSize() {
        com.seu.magicfilter.a.a_2.a().a(pickAspectSize(readPreviewSize()));
        applyPreviewLayout(fitSizeToScreen(pickAspectSize(readPreviewSize())));
    }

    /**
     * Alternates between 1 and 2 on each call to applyPreviewLayout.
     */
    private int layoutPadding;

    /**
     * Because layoutPadding flips every call, each call sets layout params that differ from the
     * last ones by one pixel. Example: 1080 by 1440 becomes 1079 by 1439 on one call and 1078 by
     * 1438 on the next.
     */
    private void applyPreviewLayout(d size) {
        layoutPadding = layoutPadding == 1 ? 2 : 1;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                size.a() - layoutPadding,
                size.b() - layoutPadding
        );
        cameraView.setLayoutParams(layoutParams);
    }

    private int countdownSeconds;
    /**
     * Splits seconds into hours, minutes and seconds. Example: 3725 gives 1, 2 and 5, shown as
     * 01:02:05; hours are not capped, so 100 hours or more prints three digits.
     */
    private String formatSeconds(int delta) {
        int h = delta / 3600;
        int m = delta % 3600 / 60;
        int s = delta % 60;
        return String.format(Locale.CHINA, "%02d:%02d:%02d", h, m, s);
    }


    /**
     * message acts as a flag or a string id. 1 keeps the overlay visible and shows no toast
     * (onResume and the connected status), 0 hides the overlay silently, and anything above 1 is
     * treated as a string resource and shown as a toast. In every case the cancel buttons are
     * hidden, tracking ends, the no-device tip is re-armed, the draw delay goes back to 200 ms,
     * the overlay timer is cancelled, and a_2.a().b() is called.
     */
    private void stopTrackingWithMessage(int message) {
        if (message != 1) {
            trackingOverlay.setVisibility(View.INVISIBLE);
        }
        cancelTrackingVerticalButton.setVisibility(View.INVISIBLE);
        cancelTrackingHorizontalButton.setVisibility(View.INVISIBLE);
        tracking = false;
        showTrackingTip = true;
        trackingDelayMs = 200;
        if (overlayHideTimer != null) {
            overlayHideTimer.cancel();
        }
        if (message > 1) {
            showToast(getString(message));
        }
        com.jcr.objecttracking.a_2.a().b();
    }

    private SensorManager sensorManager;
    private OrientationChangeListener orientationListener;

    private FrameLayout container;

    /**
     * modeMenuShown tracks the mode menu toggle. burstCount counts extra shots taken in b(), and
     * burstLimit is how many extra shots a burst allows: 0, 2 or 4.
     */
    private boolean modeMenuShown;
    private int burstCount;
    private int burstLimit;

    /**
     * When no device is connected, the tracking tip shows once per tracking session;
     * stopTrackingWithMessage sets this back to true.
     */
    private boolean showTrackingTip = true;
    /**
     * Both rectangles come from the latest drag and differ only in their first coordinate; d_()
     * uses pendingTrackingRect in place of trackingRect for the front camera.
     */
    private ObjectTracking.a_2 pendingTrackingRect, trackingRect;

    /**
     * Last length seen by the video file poll; 0 means no length has been seen yet.
     */
    private long lastFileSize;

    private FilterAdapter filterAdapter;
    private RecyclerView filterList;
    private ImageView nativeBitmapView;
    private MagicCameraView cameraView;
    private SeekBar faceSeekBar;
    private com.seu.magicfilter.a_2 cameraEngine;
    private ImageView batteryIcon;
    private ImageView switchCameraButton;
    private ImageView albumPreview;
    private ImageView cameraSettingButton;
    private LinearLayout beautyLayout;
    private FaceView faceView;
    private RingView focusView;
    private GridView2 gridView;
    private TrackingView trackingOverlay;
    private TextView recordTimeText;

    private final com.seu.magicfilter.c.c.b_2[] filters = {
            com.seu.magicfilter.c.c.b_2.NONE,
            com.seu.magicfilter.c.c.b_2.AMARO,
            com.seu.magicfilter.c.c.b_2.BRANNAN,
            com.seu.magicfilter.c.c.b_2.BROOKLYN,
            com.seu.magicfilter.c.c.b_2.EARLYBIRD,
            com.seu.magicfilter.c.c.b_2.FREUD,
            com.seu.magicfilter.c.c.b_2.HEFE,
            com.seu.magicfilter.c.c.b_2.HUDSON,
            com.seu.magicfilter.c.c.b_2.INKWELL,
            com.seu.magicfilter.c.c.b_2.KEVIN,
            com.seu.magicfilter.c.c.b_2.N1977,
            com.seu.magicfilter.c.c.b_2.NASHVILLE,
            com.seu.magicfilter.c.c.b_2.PIXAR,
            com.seu.magicfilter.c.c.b_2.RISE,
            com.seu.magicfilter.c.c.b_2.SIERRA,
            com.seu.magicfilter.c.c.b_2.SUTRO,
            com.seu.magicfilter.c.c.b_2.TOASTER2,
            com.seu.magicfilter.c.c.b_2.VALENCIA,
            com.seu.magicfilter.c.c.b_2.WALDEN,
            com.seu.magicfilter.c.c.b_2.XPROII,
    };

    private FilterAdapter.OnFilterSelectedListener filterListener = new FilterAdapter.OnFilterSelectedListener() {
        @Override
        public void onFilterSelected(com.seu.magicfilter.c.c.b_2 filter) {
            cameraEngine.a(filter);
        }
    };

    //匹配云台参数（滚动角度）
    private double rollOffset = 0;
    private View rollAutoView, rollManualView;
    private RelativeLayout rootLayout;

    /**
     * tracking gates result drawing and face forwarding. resumed gates heartbeat UI work and the
     * connect timeout. exiting stops heartbeat and face handling once leaving starts.
     */
    private boolean tracking; //跟踪标志
    private boolean resumed;
    private boolean exiting;
    /**
     * Copied from the latest heartbeat. A model above 7 unlocks the gimbal dialog and the
     * mode-changing toast, and roll and pitch are checked before calibration; all three are 0
     * before the first heartbeat.
     */
    private int gimbalModel;
    private int gimbalRoll;
    private int gimbalPitch;

    /**
     * While true, a drag and d_() do nothing, so a new tracking selection cannot start behind a
     * roll overlay.
     */
    private boolean calibrating;
    private boolean faceDetectEnabled;

    /**
     * requestWindowFeature has to come before setContentView, and preferences before initViews.
     * Then camera callbacks, the heartbeat listener and the accelerometer are registered.
     */
    @Override
    @SuppressLint("WrongConstant")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera_new);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        initViews();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            CameraVideoFragment.setListener(this);
        }

        //注册相机回调
        com.seu.magicfilter.a.a_2.a().a((com.seu.magicfilter.a.a_2.a_3) this);
        com.seu.magicfilter.a.a_2.a().a((com.seu.magicfilter.a.a_2.b_2) this);

        //监听心跳包
        HeartbeatManager.getInstance().setListener(this);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Registered for the whole life of the activity and removed only in onDestroy, so
        // tiltAngle keeps updating while paused.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (socket != null) {
                socket.close();
                serverSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        sensorManager.unregisterListener(this);
    }

    /**
     * Clearing resumed stops heartbeat UI updates and the connect timeout action. onResume builds
     * a new orientation listener each time, so this disables the latest one.
     */
    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        orientationListener.disable();
        com.seu.magicfilter.a.a_2.a(false);
    }

    /**
     * Outside Camera2 it reloads the face-detection flag, reapplies camera settings and clears
     * tracking with flag 1, which keeps the overlay visible. The album thumbnail is loaded only
     * when media exist, because refreshAlbumThumb opens the newest file.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        //如果当前相机模式不是2.0模式应用相机设置参数
        if (captureMode != modeCamera2) {
            faceDetectEnabled = preferences.getBoolean("face_detect", false);
            applyCameraSettings();
            stopTrackingWithMessage(1);
        }

        if (MediaFiles.getAllMedia().size() > 0) {
            refreshAlbumThumb();
        }

        //更新蓝牙连接图标
        if (DeviceManageService.isConnected()) {
            bleIcon.setImageResource(R.drawable.icon_lanya_yilianjie);
        } else {
            bleIcon.setImageResource(R.drawable.icon_lanya_off);
            VersionManager.getInstance().prepareDevices(CameraNewActivity.this);
        }

        // The status listener is replaced on every resume. Statuses are matched as exact strings,
        // and view changes go through runOnUiThread so the callback thread does not matter.
        DeviceManageService.setStatusListener(new DeviceManageService.StatusListener() {
            @Override
            public void onStatusChanged(String status) {
                super.onStatusChanged(status);
                switch (status) {
                    case "Ble device connecting.":
                        break;
                    //连接成功
                    case "Ble device connected.":
                        VersionManager.getInstance().checkUpdate();
                        Log.i("ble-status", "connected");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopTrackingWithMessage(1);
                                bleIcon.setImageResource(R.drawable.icon_lanya_yilianjie);
                                stopConnectionWatch();
                            }
                        });
                        break;
                    //连接丢失
                    case "Ble device lost.":
                        Log.i("ble-status", "lost");
                        VersionManager.getInstance().prepareDevices(CameraNewActivity.this);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                bleIcon.setImageResource(R.drawable.icon_lanya_off);
                            }
                        });
                        break;
                    case "Ble device disconnecting.":
                        break;
                    //主动断开
                    case "Ble device disconnected.":
                        Log.i("ble-status", "disconnected");
                        VersionManager.getInstance().prepareDevices(CameraNewActivity.this);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                bleIcon.setImageResource(R.drawable.icon_lanya_off);
                            }
                        });
                        break;
                }
            }
        });

        orientationListener = new OrientationChangeListener(this);
        orientationListener.enable();
    }


    /**
     * Derives a tilt angle from the accelerometer's x and y. The ratio x / sqrt(x² + y²) is
     * clamped to [-1, 1] and turned into an angle with asin, and y < 0 reflects it to 2π minus
     * that angle. Display rotation is then taken off in quarter turns, the result is converted to
     * degrees, 270 is subtracted and a negative result gets 180 added once. Example: rotation 0, x
     * 9.65, y 1.70 gives asin(0.985) ≈ 80°, then 80 - 270 = -190, then -10.0.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {//判断是否是加速度传感器
            float x = event.values[0];
            float y = event.values[1];
            double norm = Math.sqrt(x * x + y * y);
            double normValue = x / norm;
            double pi = Math.PI;
            // When x and y are both 0 the ratio is NaN, which passes both clamps. Math.round then
            // gives 0, so tiltAngle becomes 0.0.
            if (normValue > 1) {
                normValue = 1;
            } else if (normValue < -1) {
                normValue = -1;
            }
            double sinValue = Math.asin(normValue);
            double anglePre = 0;
            if (y < 0) {
                anglePre = 2 * pi - sinValue;
            } else {
                anglePre = sinValue;
            }
            //减去屏幕旋转的弧度，再将弧度转为角度
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            double angle = (anglePre - rotation * pi / 2) * 180 / pi - 270;
            if (angle < 0) {
                angle += 180;
            }
            // Rounded to one decimal: -10.04 gives -10.0.
            this.tiltAngle = Math.round(angle * 10) / 10.0;
        }
    }

    /**
     * Latest tilt in degrees; adjustAuto shows it and uses it in the value it sends.
     */
    private double tiltAngle;

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onClick(View v) {
        // One handler for all clickable views, picked by id.
        switch (v.getId()) {
            case R.id.camera_mode:
                if (modeMenuShown) {
                    modeLayout.setVisibility(View.GONE);
                    modeMenuShown = false;
                } else {
                    modeLayout.setVisibility(View.VISIBLE);
                    modeMenuShown = true;
                }
                break;
            // Cycles single, burst and second burst, giving 1, 3 and 5 shots through burstLimit 0,
            // 2 and 4. In video mode it takes one still instead, even while recording; in
            // timelapse and Camera2 it does nothing.
            case R.id.picture_mode:
                switch (captureMode) {
                    case modePhoto:
                        captureMode = modeBurst;
                        pictureModeButton.setImageResource(R.drawable.icon_lianpai3);
                        burstLimit = 2;
                        break;
                    case modeBurst:
                        captureMode = modeBurstAlt;
                        pictureModeButton.setImageResource(R.drawable.icon_lianpai5);
                        burstLimit = 4;
                        break;
                    case modeBurstAlt:
                        captureMode = modePhoto;
                        pictureModeButton.setImageResource(R.drawable.icon_danpai);
                        burstLimit = 0;
                        break;
                    case modeVideo:
                        takePhoto();
                        break;
                }
                break;
            case R.id.take_picture:
                capture();
                break;
            // The switch is refused while recording and in Camera2. Otherwise tracking stops
            // silently and cameraEngine.b() runs; only after that does the front/back test pick
            // which settings and mirror to apply, so it sees the state b() leaves.
            case R.id.iv_camera_switch:
                if (recording) {
                    Toast.makeText(this, R.string.recording, Toast.LENGTH_SHORT).show();
                } else {
                    if (captureMode == modeCamera2){
                        showToast("此相机不支持慢动作");
                        return;
                    }
                    stopTrackingWithMessage(0);

                    if (faceDetectEnabled) {
                        com.seu.magicfilter.a.a_2.d();
                    }

                    cameraEngine.b();
                    //重置相机设置
                    if (isFrontCamera()){
                        faceView.setIsMirror(1);
                        CameraSettings.applyFrontSettings(com.seu.magicfilter.a.a_2.m(), preferences);
                    }else {
                        faceView.setIsMirror(0);
                        CameraSettings.applyBackSettings(com.seu.magicfilter.a.a_2.m(), preferences);
                    }
                    applyPreviewSize();
                }
                break;
            // PlayMediaActivity opens only when there is at least one media file.
            case R.id.album_preview:
                if (MediaFiles.getAllMedia().size() > 0) {
                    startActivity(new Intent(this, PlayMediaActivity.class));
                }
                break;
            // The cancel_tracking id is above 1, so stopTrackingWithMessage hides the overlay and
            // shows it as a toast; a_2.c() is then called again when face detection is on, as
            // setFaceDetect(true) does.
            case R.id.btn_cancel_tracking_vertical:
            case R.id.btn_cancel_tracking_horizontal:
                stopTrackingWithMessage(R.string.cancel_tracking);
                if (faceDetectEnabled) {
                    com.seu.magicfilter.a.a_2.c();
                }
                break;
            // exiting is set before finish so that heartbeat and face callbacks that arrive during
            // shutdown do nothing.
            case R.id.return_home:
                exiting = true;
                finish();
                stopTrackingWithMessage(0);
                com.seu.magicfilter.a.a_2.a(true);
                break;
            case R.id.iv_camera_setting:
                CameraSettingsDialog.show((int) screenRotation, getSupportFragmentManager());
                break;
            // Needs a live connection and a heartbeat model above 7. Any roll overlays are removed
            // from the root first; removeView ignores views that are not attached.
            case R.id.iv_gimbal_setting:
                if (!DeviceManageService.isConnected()) {
                    showToast(getString(R.string.device_not_connect));
                } else {
                    if (gimbalModel > 7) {
                        rootLayout.removeView(rollAutoView);
                        rootLayout.removeView(rollManualView);
                        GimbalDialog.show((int) screenRotation, getSupportFragmentManager());
                    } else {
                        Toast.makeText(this, R.string.device_not_supported, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            // The panel's visibility decides the direction; animateView makes it VISIBLE at the
            // start of a show and INVISIBLE at the end of a hide.
            case R.id.face_beauty:
                if (beautyLayout.getVisibility() == View.INVISIBLE) {
                    animateView("scaleY", true, beautyLayout, 0.0f, 1.0f);
                } else {
                    animateView("scaleY", false, beautyLayout, 1.0f, 0.0f);
                }
                break;
            case R.id.iv_setting:
                if (recording) {
                    Toast.makeText(this, R.string.recording_tip, Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(new Intent(this, SettingActivity.class));
                }
                break;
            // Checked in order: Bluetooth off asks to enable it (request 2), location off shows
            // the location dialog, not connected opens the device list (request 1), and connected
            // asks whether to disconnect.
            case R.id.iv_ble:
                if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    Log.i("CameraActivity", "onClick - BT not enabled yet");
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 2);
                } else if (!LocationUtils.isLocationEnabled(this)) {
                    showLocationDialog();
                } else {
                    if (!DeviceManageService.isConnected()) {
                        startActivityForResult(new Intent(this, DeviceListActivity.class), 1);
                    } else {
                        if (DeviceManageService.isConnected())
                            new AlertDialog.Builder(CameraNewActivity.this)
                                    .setTitle(R.string.disconnect_device_tip)
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            bleIcon.setImageResource(R.drawable.icon_lanya_off);
                                            DeviceManageService.getInstance().disconnect();
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .show();
                    }
                }
                break;
            case R.id.iv_close:
                animateView("scaleY", false, beautyLayout, 1.0f, 0.0f);
                break;
        }
    }

    /**
     * Request 1 with a device address connects to it and starts the 5 s watch when connect returns
     * true, or shows connect_fail when it returns false. A result without the address opens
     * RemoteControlActivity, and a cancelled result or null data does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            //连接蓝牙设备
            case 1:
                if (resultCode == RESULT_OK && data != null) {
                    if (data.getStringExtra(BluetoothDevice.EXTRA_DEVICE) != null) {
                        bleIcon.setImageResource(R.drawable.icon_lanya_zhengzailianjie);
                        //获得设备的地址
                        String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
                        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
                        Log.d("CameraActivity", "... onActivityResultdevice.address=" + device + ",name=" + device.getName() + ",mserviceValue" + device);
                        if (!DeviceManageService.getInstance().connect(deviceAddress)) {
                            Log.d("CameraActivity", "m_uart_service.connect(deviceAddress) == false");
                            Toast.makeText(CameraNewActivity.this, R.string.connect_fail, Toast.LENGTH_SHORT).show();
                        } else {
                            startConnectionWatch();
                        }
                    } else {
                        startActivity(new Intent(this, RemoteControlActivity.class));
                    }
                }
                break;
            case 2:
                if (resultCode != RESULT_OK) {
                    Log.d("CameraActivity", "BT not enabled");
                    Toast.makeText(this, R.string.bluetooth_request, Toast.LENGTH_SHORT).show();
                }
                break;
            case 3:
                if (resultCode == RESULT_OK) {
                    Toast.makeText(this, R.string.gps_opened, Toast.LENGTH_SHORT).show();
                } else {
                    Log.d("CameraActivity", "BT not enabled");
                }
                break;
            default:
                Log.e("CameraActivity", "wrong request code");
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Checked in priority order: a running recording blocks leaving, an open beauty panel is
     * closed first, and otherwise the same exit steps as the home button run.
     */
    @Override
    public void onBackPressed() {
        if (recording) {
            Toast.makeText(this, R.string.recording_tip, Toast.LENGTH_SHORT).show();
        } else if (beautyLayout.getVisibility() == View.VISIBLE) {
            animateView("scaleY", false, beautyLayout, 1.0f, 0.0f);
        } else {
            exiting = true;
            finish();
            stopTrackingWithMessage(0);
            com.seu.magicfilter.a.a_2.a(true);
        }
    }

    /**
     * The shutter alpha is flashed from 0 to 1 over 80 ms, the engine writes to a new path from
     * createMediaFilePath(1), and its callback reloads the thumbnail on the UI thread.
     * shutterReady is cleared right after the request, so a second tap before b() does nothing.
     */
    private void takePhoto() {
        // Blocks overlapping shots. shutterReady stays false until b() reports the capture done.
        // Without the album folder (storage refused) nothing is taken.
        if (shutterReady && MediaFiles.getMagicCameraDirectory() != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ObjectAnimator shutterFlash = ObjectAnimator.ofFloat(shutterButton, "alpha", 0.f, 1f);
                    shutterFlash.setDuration(80);
                    shutterFlash.start();
                }
            });
            cameraEngine.a(screenRotation, new File(MediaFiles.createMediaFilePath(1)), new com.seu.magicfilter.d.a_2.a_3() {
                @Override
                public void a(String path) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshAlbumThumb();
                        }
                    });
                }
            });
            shutterReady = false;
        }
    }

    /**
     * Loads the newest media file as a circle-cropped bitmap into the album button; every caller
     * either checks that media exist or runs after saving a file.
     */
    public void refreshAlbumThumb() {

        Glide.with(this).asBitmap().load(Uri.fromFile(new File(MediaFiles.getNewestMedia(0))))
                .apply(RequestOptions.circleCropTransform()).into(albumPreview);
    }

    /**
     * Stops a second countdown from starting while one is on screen.
     */
    private boolean countdownRunning;

    /**
     * Shows a large label and ticks once a second on a single-thread executor, hopping to the UI
     * thread each time. Example with 3: at 0, 1 and 2 s the label reads 3s, 2s and 1s while the
     * field drops to 0. At 3 s the field is restored to 3, the photo is taken, the label is
     * removed and the executor shuts down. The label starts at the current rotation and sits in
     * viewsToRotate so it turns with the device.
     */
    private void startCountdown() {
        if (!countdownRunning) {
            countdownRunning = true;
            final TextView countdownView = new TextView(this);
            countdownView.setTextColor(getResources().getColor(R.color.primary));
            countdownView.setTextSize(68);
            countdownView.setText(String.format(Locale.CHINA, "%ds", countdownSeconds));
            FrameLayout.LayoutParams countdownViewLayout = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
            );
            countdownView.setLayoutParams(countdownViewLayout);
            countdownView.setRotation((float) screenRotation);
            viewsToRotate.add(countdownView);
            container.addView(countdownView);
            final int initialSeconds = countdownSeconds;
            final ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor();
            exec.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (countdownSeconds == 0) {
                                countdownSeconds = initialSeconds;
                                takePhoto();
                                viewsToRotate.remove(countdownView);
                                container.removeView(countdownView);
                                countdownRunning = false;
                                exec.shutdownNow();
                            } else {
                                countdownView.setText(String.format(Locale.CHINA,"%ds", countdownSeconds--));
                            }
                        }
                    });
                }
            }, 0, 1000, TimeUnit.MILLISECONDS);

        }
    }

    /**
     * Stopping calls cameraEngine.a() and the timer stop, and the file poll then notices the end.
     * Starting needs a file path: a null path returns before recording flips, so state stays as it
     * was.
     */
    private void toggleVideoRecording() {
        if (recording) {
            shutterButton.setImageResource(R.drawable.icon_luxiang);
            cameraEngine.a();
            stopRecordTimer();
        } else {
            // The stored video size of the camera in use: previewSize was set when the preview was
            // last set up, perhaps in photo mode from the picture size.
            readPreviewSize();
            String videoPath = MediaFiles.createMediaFilePath(2);
            if (videoPath == null) {
                return;
            }
            final File videoFile = new File(videoPath);
            shutterButton.setImageResource(R.drawable.ic_leftbar_video_release);
            // In portrait (rotation 0) the two sizes are passed swapped: a stored 1920 by 1080
            // becomes (1080, 1920); at 90 they go in stored order.
            if (screenRotation != 0) {
                cameraEngine.a(previewSize.a(), previewSize.b(), videoPath, (int) screenRotation);
            } else
                cameraEngine.a(previewSize.b(), previewSize.a(), videoPath, (int) screenRotation);
            startRecordTimer();

            // Polls the file every 200 ms. The first non-zero length is stored, later changes are
            // logged, and a length that stays the same once recording is false ends the poll after
            // reloading the thumbnail and resetting lastFileSize.
            final ScheduledExecutorService videoExec = Executors.newSingleThreadScheduledExecutor();
            videoExec.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    if (videoFile.exists()) {
                        if (lastFileSize == 0) {
                            lastFileSize = videoFile.length();
                        } else if (lastFileSize != videoFile.length()) {
                            lastFileSize = videoFile.length();
                            Log.i("write size", String.valueOf(videoFile.length()));
                        } else if (!recording) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshAlbumThumb();
                                    lastFileSize = 0;
                                }
                            });
                            videoExec.shutdown();
                        }
                    }
                }
            }, 200, 200, TimeUnit.MILLISECONDS);
        }
        // Flipped only after the recorder has started, so the poll's recording check cannot pass
        // before the stop.
        recording = !recording;
    }

    /**
     * Stop releases the recorder, reloads the thumbnail and calls a_2.c() again when face
     * detection is on and no tracking runs. Start is refused on the front camera. The recorder
     * gets |screenRotation - 90|, so portrait 0 gives 90 and 90 gives 0. A failed prepare shows
     * nothing, while a failed start shows the unsupported toast.
     */
    private void toggleTimelapse() {
        if (recording) {
            shutterButton.setImageResource(R.drawable.icon_luxiang);
            CameraRecorder.getInstance().release();
            stopRecordTimer();
            recording = false;
            refreshAlbumThumb();
            if (faceDetectEnabled && !tracking) {
                com.seu.magicfilter.a.a_2.c();
            }
        } else {
            if (isFrontCamera()) {
                showToast(getString(R.string.timelapse_not_support));
            } else {
                // recording is set directly in this method rather than toggled, so a failed start
                // leaves it false.
                if (CameraRecorder.getInstance().prepare((int) Math.abs(screenRotation - 90))) {
                    if (CameraRecorder.getInstance().start()) {
                        startRecordTimer();
                        shutterButton.setImageResource(R.drawable.ic_leftbar_video_release);
                        if (faceView.isShown()) {
                            if (faceDetectEnabled) {
                                com.seu.magicfilter.a.a_2.d();
                            }
                            container.removeView(faceView);
                        }
                        recording = true;
                    } else {
                        showToast(getString(R.string.timelapse_not_support));
                    }
                }
            }
        }
    }

    /**
     * The elapsed-time label stays on screen for 800 ms after stopping. new Handler() binds to the
     * calling thread's looper, and every caller here runs on the UI thread.
     */
    private void stopRecordTimer() {
        recordTimer.cancel();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recordTimeText.setVisibility(View.INVISIBLE);
            }
        }, 800);
    }

    /**
     * The counter lives in each new TimerTask, so each recording restarts at 00:00:00. The first
     * tick runs at once and then one follows every second.
     */
    private void startRecordTimer() {
        recordTimer = new Timer();
        recordTimeText.setVisibility(View.VISIBLE);
        TimerTask task = new TimerTask() {
            int current = 0;

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recordTimeText.setText(formatSeconds(current++));
                    }
                });
            }
        };
        recordTimer.schedule(task, 0, 1000);
    }

    /**
     * Puts the focus ring at the touch point. Each touch cancels the previous hide timer, so the
     * ring disappears 800 ms after the last touch.
     */
    @Override
    public void a(MotionEvent e) {
        if (focusHideTimer != null) {
            focusHideTimer.cancel();
        }
        focusView.setVisibility(View.VISIBLE);
        focusView.setPosition(e.getX(), e.getY());
        focusHideTimer = new Timer();
        TimerTask hideFocusViewTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        focusView.setVisibility(View.INVISIBLE);
                        focusHideTimer.cancel();
                    }
                });
            }
        };
        focusHideTimer.schedule(hideFocusViewTask, 800);
    }

    private float touchDeltaX;

    /**
     * Turns a drag on the screen into a selection in camera frame coordinates, unless a roll
     * overlay is open. Screen pixels are divided by ratio and the axes swap: frame x comes from
     * screen y, and frame y is g().b minus screen x. The branch chosen by drag direction picks the
     * corner, so every direction of the same box gives the same rectangle.
     */
    @Override
    public void a(MotionEvent e1, MotionEvent e2) {
        if (!calibrating) {
            com.jcr.objecttracking.a_2.a().b();

            //隐藏跟踪按钮
            if (overlayHideTimer != null) {
                overlayHideTimer.cancel();
            }
            // Example: with a screen width of 1080 px and frameWidth 540, ratio is 2. A drag from
            // (100,200) to (300,500) gives x = 100, y = 540 - 150 = 390, a size of 150 by 100, and
            // with frameHeight 960, xp = 960 - 100 - 150 = 710.
            int frameHeight = com.seu.magicfilter.a.a_2.g().a;
            int frameWidth = com.seu.magicfilter.a.a_2.g().b;
            //帧ratio

            float ratio = ((float) ScreenUtils.getScreenWidth()) / frameWidth;
            Log.d("ObjectTrackingManager", "e1.getX():" + e1.getX() / ratio + "  e1.getY():" + e1.getY() / ratio + "  e2.getX():" + e2.getX() / ratio + "  e2.getY():" + e2.getY() / ratio);
            //相机预览x,y轴转换
            touchDeltaX = e2.getX() - e1.getX();
            touchDeltaY = e2.getY() - e1.getY();
            float conDeltaY = touchDeltaY / ratio;
            float conDeltaX = touchDeltaX / ratio;
            int x, y;
            int xp;
            // Example for the final branch: with the same screen, reversing the drag from
            // (300,500) to (100,200) gives x = 200 / 2 = 100, y = 540 - 300 / 2 = 390 and xp = 960
            // - 100 - 150 = 710, the same rectangle. A zero-length drag also lands in the final
            // branch and yields a zero-size box, which d_() then refuses.
            if (touchDeltaX > 0 && touchDeltaY > 0) {
                x = (int) (e1.getY() / ratio);
                y = (int) (frameWidth - e2.getX() / ratio);
                xp = (int) (frameHeight - e1.getY() / ratio - conDeltaY);
            }
            else if (touchDeltaX > 0 && touchDeltaY < 0) {
                x = (int) (e2.getY() / ratio);
                y = (int) (frameWidth - e1.getX() / ratio - Math.abs(touchDeltaX) / ratio);
                xp = (int) (frameHeight - e2.getY() / ratio + conDeltaY);
            }
            else if (touchDeltaX < 0 && touchDeltaY > 0) {
                x = (int) (e1.getY() / ratio);
                y = (int) (frameWidth - e1.getX() / ratio);
                xp = (int) (frameHeight - e1.getY() / ratio - conDeltaY);
            }
            else {
                x = (int) (e2.getY() / ratio);
                y = (int) (frameWidth - e1.getX() / ratio);
                xp = (int) (frameHeight - e2.getY() / ratio + conDeltaY);
            }
            // The first size field takes |conDeltaY| and the second |conDeltaX|, matching the
            // swapped axes. This rectangle is drawn at once without the tracking look (false).
            trackingRect = new ObjectTracking.a_2(
                    x,
                    y,
                    Math.abs((int) conDeltaY),
                    Math.abs((int) conDeltaX));
            pendingTrackingRect = new ObjectTracking.a_2(
                    xp,
                    y,
                    Math.abs((int) conDeltaY),
                    Math.abs((int) conDeltaX));
            Log.d("ObjectTrackingManager", "startx:" + pendingTrackingRect.a + "  starty:" + pendingTrackingRect.b + "  width:" + pendingTrackingRect.c + "  height:" + pendingTrackingRect.d);
            trackingOverlay.setVisibility(View.VISIBLE);
            trackingOverlay.updateTracking(trackingRect, false);
        }
    }

    /**
     * 跟踪结果回调
     */
    @Override
    public void a(final ObjectTracking.a_2 rect) {
        Log.d("CameraActivity", "trackingRect:" + rect.a + "   " + rect.b);
        if (tracking) {
            new Handler(getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (tracking) {
                        trackingOverlay.setVisibility(View.VISIBLE);
                        trackingOverlay.updateTracking(rect, true);
                    }
                }
            }, trackingDelayMs);
            if (DeviceManageService.isConnected()) {
                float x = rect.a;
                float y = rect.b;
                float centerX = x + rect.c / 2;
                float centerY = rect.d / 2 + y;
                Log.d("ObjectTrackingManager", "centerX:" + centerX + "  centerY:" + centerY);
                //帧ratio
                float ratio = (float) com.seu.magicfilter.a.a_2.g().a / com.seu.magicfilter.a.a_2.g().b;
                Log.d("ObjectTrackingManager", "ratio:" + ratio);
                float rangeX = ratio * 2000.0F;
                float cameraX, cameraY;
                if (isFrontCamera()) {
                    cameraX = centerX / com.seu.magicfilter.a.a_2.g().a * rangeX - rangeX / 2.0F;
                    cameraY = -(centerY / com.seu.magicfilter.a.a_2.g().b * 2000.0F - 2000.0F / 2.0F);
                } else {
                    cameraX = centerX / com.seu.magicfilter.a.a_2.g().a * rangeX - rangeX / 2.0F;
                    cameraY = centerY / com.seu.magicfilter.a.a_2.g().b * 2000.0F - 2000.0F / 2.0F;
                }
                sendTrackingTarget(cameraX, cameraY);
            } else {
                if (showTrackingTip) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast(getString(R.string.tracking_tip));
                        }
                    });
                }
                showTrackingTip = false;
            }
            restartOverlayTimer();
        }
    }

    /**
     * Passes every frame buffer and its size on to com.jcr.objecttracking.a_2.a().a unchanged,
     * whether or not tracking is on.
     */
    @Override
    public void a(byte[] frame, int width, int height) {
        com.jcr.objecttracking.a_2.a().a(frame, width, height);
    }

    /**
     * Both values are cast to int, which truncates toward zero, so -1777.8 goes out as -1777. The
     * packet uses command 16, sender 1, receiver 0 and response flag 0.
     */
    private void sendTrackingTarget(float x, float y) {
        SizeMessage target = new SizeMessage((int) x, (int) y);
        PacketCodec.Packet packet = new PacketCodec.Packet();
        packet.payload = target.toBytes();
        packet.responseFlag = 0;
        packet.cmdId = 16;
        packet.receiverId = 0;
        packet.senderId = 1;
        CommService.getInstance().sendFrame(packet);
        Log.d("ObjectTrackingManager", "cameraX:" + x + "  cameraY:" + y);
    }

    /**
     * A null array is ignored. With detection on and no tracking, faceView is removed and added
     * again, so it is attached once and drawn last in the container. Faces are always handed to
     * the overlay, but only the first face is sent, and only when not tracking, not exiting and
     * connected.
     */
    @Override
    public void a(Camera.Face[] faces) {
        if (faces != null) {
            //不影响跟踪
            if (!tracking && faceDetectEnabled) {
                container.removeView(faceView);
                container.addView(faceView);
            }
            faceView.setFaces(faces);
            if (faces.length > 0) {
                if (!tracking && !exiting) {
                    Rect rect = faces[0].rect;
                    if (DeviceManageService.isConnected()) {
                        //帧ratio
                        float ratio = ((float) com.seu.magicfilter.a.a_2.g().a) / com.seu.magicfilter.a.a_2.g().b;
                        float x, y;
                        if (isFrontCamera()) {
                            x = ratio * rect.centerX();
                            y = -rect.centerY();
                        } else {
                            x = ratio * rect.centerX();
                            y = rect.centerY();
                        }

                        sendTrackingTarget(x, y);
                    }
                }
            }
        }
    }

    /**
     * Re-arms the shutter, then takes another shot until burstCount reaches burstLimit. Example
     * with limit 2: 0 ≠ 2 shoots and counts 1, 1 ≠ 2 shoots and counts 2, 2 = 2 resets to 0, for
     * three photos in all; with limit 0 a single photo just resets.
     */
    @Override
    public void b() {
        shutterReady = true;
        if (burstCount != burstLimit) {
            takePhoto();
            burstCount++;
        } else {
            burstCount = 0;
        }
    }

    /**
     * Turning detection on calls a_2.c() and attaches faceView only if the view is not already
     * shown, and attaches it only when no tracking runs. Turning it off calls a_2.d() and detaches
     * the view. The choice is saved under face_detect, which onResume reads back.
     */
    @Override
    public void setFaceDetect(boolean detect) {
        faceDetectEnabled = detect;
        if (detect && !faceView.isShown()) {
            com.seu.magicfilter.a.a_2.c();
            if (!tracking) {
                container.addView(faceView);
            }
        } else if (!detect) {
            com.seu.magicfilter.a.a_2.d();
            container.removeView(faceView);
        }
        preferences.edit().putBoolean("face_detect", detect).apply();
    }

    /**
     * Calls a_2.c() only when face detection is on; the same call follows a tracking cancel and a
     * timelapse stop.
     */
    @Override
    public void c() {
        if (faceDetectEnabled) {
            com.seu.magicfilter.a.a_2.c();
        }
    }

    /**
     * 0 attaches the grid once and 1 removes it. The stored flag is progress == 0, so any other
     * value saves false without touching the view.
     */
    @Override
    public void setGriddingMode(int progress) {
        if (progress == 0 && !gridView.isShown()) {
            container.addView(gridView);
        } else if (progress == 1) {
            container.removeView(gridView);
        }
        preferences.edit().putBoolean("gridding_status", progress == 0).apply();
    }

    /**
     * Steps of 3 seconds: 1 gives 3 and 2 gives 6, while 0 stays 0 and turns the countdown off. A
     * negative value is kept as it is, and capture() skips the countdown for it.
     */
    @Override
    public void setDelay(int progress) {
        countdownSeconds = progress > 0 ? progress * 3 : progress;
        preferences.edit().putInt("delay_time", countdownSeconds).apply();
    }

    /**
     * Ends a drag selection unless a roll overlay is open. Both screen-pixel deltas must exceed
     * 50, measured before scaling: a 200 by 300 drag starts tracking, while 40 by 300 shows a tip
     * and hides the box. Starting hands the rectangle to the tracker, registers this activity for
     * results, draws at once, hides faceView and shows the cancel button.
     */
    @Override
    public void d_() {
        if (!calibrating) {
            if (isFrontCamera()) {
                trackingRect = pendingTrackingRect;
            }
            if (Math.abs(touchDeltaY) > 50 && Math.abs(touchDeltaX) > 50) {
                com.jcr.objecttracking.a_2.a().a(trackingRect);
                com.jcr.objecttracking.a_2.a().a(this);

                trackingDelayMs = 0;
                tracking = true;
                if (faceView.isShown()) {
                    if (faceDetectEnabled) {
                        com.seu.magicfilter.a.a_2.d();
                    }
                    container.removeView(faceView);
                }
                restartOverlayTimer();
            } else {
                Toast.makeText(this, R.string.selected_area_tip, Toast.LENGTH_SHORT).show();
                trackingOverlay.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * 心跳包回调
     */
    @Override
    public void onAttitude(final StabilizerHeader response) {
        if (!exiting && response != null) {
            gimbalModel = response.model;
            gimbalRoll = (int) response.roll;
            gimbalPitch = (int) response.pitch;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (resumed) {
                        // Battery levels map to icons by step: 81 or more shows 100, 61 to 80
                        // shows 80, 41 to 60 shows 60, 21 to 40 shows 40, 6 to 20 shows 20, and 5
                        // or below shows 0.
                        int batteryQuantity = response.battery;
                        if (batteryQuantity > 80) {
                            batteryIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_100));
                        } else if (batteryQuantity > 60) {
                            batteryIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_80));
                        } else if (batteryQuantity > 40) {
                            batteryIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_60));
                        } else if (batteryQuantity > 20) {
                            batteryIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_40));
                        } else if (batteryQuantity > 5) {
                            batteryIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_20));
                        } else {
                            batteryIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_0));
                        }

                        // Goes through capture(), so a countdown, burst or recording toggle
                        // behaves exactly as the on-screen shutter.
                        if (response.shutterPressed) {
                            Log.i("CameraActivity", "Take picture through gimbal!");
                            capture();
                        }

                        if (response.switchCameraPressed) {
                            // Same reset as the on-screen switch button, minus the face-detection
                            // stop.
                            if (recording) {
                                Toast.makeText(CameraNewActivity.this, R.string.recording, Toast.LENGTH_SHORT).show();
                            } else if (captureMode == modeCamera2) {
                                showToast("此相机不支持慢动作");
                            } else {
                                stopTrackingWithMessage(0);
                                cameraEngine.b();
                                if (isFrontCamera()){
                                    faceView.setIsMirror(1);
                                    CameraSettings.applyFrontSettings(com.seu.magicfilter.a.a_2.m(), preferences);
                                }else {
                                    faceView.setIsMirror(0);
                                    CameraSettings.applyBackSettings(com.seu.magicfilter.a.a_2.m(), preferences);
                                }
                                applyPreviewSize();
                            }
                        }

                        // Swaps only between photo and video; in burst, timelapse or Camera2 mode
                        // it shows a not-supported toast instead. The picture-mode icon and
                        // burstLimit are left as they are.
                        if (response.switchModePressed) {
                            if (captureMode == modePhoto) {
                                captureMode = modeVideo;
                                shutterButton.setImageResource(R.drawable.icon_luxiang);
                                cameraModeButton.setImageResource(R.drawable.icon_shexiang);
                            } else if (captureMode == modeVideo) {
                                captureMode = modePhoto;
                                shutterButton.setImageResource(R.drawable.icon_paizhao);
                                cameraModeButton.setImageResource(R.drawable.icon_xiangji);
                            } else {
                                showToast(getString(R.string.tip_mode_not_support));
                            }
                        }

                        if (response.model > 7){
                            if (response.modeChanging) {
                                showToast(getString(R.string.tip_mode_changing));
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * When the Camera2 fragment closes after another mode was picked, the GL preview is set up
     * again and shown; while still in Camera2 nothing is done.
     */
    @Override
    public void onCameraClosed() {
        if (captureMode != modeCamera2){
            applyCameraSettings();
            cameraView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Once the checks pass, shows a rotated overlay with the current tilt and reads the stored
     * offset. Confirm sends (rollOffset / 10 - tiltAngle) * 10 as one byte. Example: an offset of
     * 20 (2.0°) and a tilt of 1.5 give (2.0 - 1.5) * 10 = 5. A failed read keeps the previous
     * offset and shows a toast, but the overlay still opens.
     */
    @Override
    public void adjustAuto() {
        Log.i("degree", "pitch:" + gimbalPitch + "   roll:" + gimbalRoll);
        // Calibration needs zero roll, a pitch within +/-100 and landscape (screenRotation 90).
        // calibrating is set only once these checks pass.
        if (gimbalRoll != 0 || Math.abs(gimbalPitch) > 100) {
            showToast(getString(R.string.tip_double_click));
        } else if (screenRotation != 90) {
            showToast(getString(R.string.device_orientation_tip));
        } else {
            calibrating = true;
            rollAutoView = getLayoutInflater().inflate(R.layout.device_roll_auto, null);
            RelativeLayout.LayoutParams rollLayoutParams = new RelativeLayout.LayoutParams(
                    ScreenUtils.getScreenWidth(),
                    ScreenUtils.getScreenWidth() / 3
            );
            rollLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            rollAutoView.setLayoutParams(rollLayoutParams);
            rollAutoView.setRotation(90f);
            rootLayout.addView(rollAutoView);

            PayloadMessage response = ParamQuery.queryParam(1, 4);
            // Only a reply of kind 0 is accepted, and its first payload byte becomes the offset.
            if (response != null && response.kind == 0) {
                rollOffset = response.payload[0];
            } else {
                showToast(getString(R.string.tip_read_fail));
            }
            ((TextView) rollAutoView.findViewById(R.id.tv_current)).setText(tiltAngle + "");

            ((Button) rollAutoView.findViewById(R.id.bt_confirm)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //请求匹配参数值
                    ParamQuery.sendParam(1, 4,
                            new byte[]{(byte) ((rollOffset / 10 - tiltAngle) * 10)});
                    rootLayout.removeView(rollAutoView);
                    calibrating = false;
                }
            });
            ((Button) rollAutoView.findViewById(R.id.bt_cancel)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rootLayout.removeView(rollAutoView);
                    calibrating = false;
                }
            });
        }
    }

    /**
     * Same checks as adjustAuto, then a rotated slider overlay. The slider position is offset +
     * 125, so a progress of 150 means 25, shown as 2.5°, and the label moves 25/250 of the slider
     * width. Each move saves the value and sends it as one byte when connected; confirm only
     * closes the overlay.
     */
    @Override
    public void adjustManual() {
        Log.i("degree", "pitch:" + gimbalPitch + "   roll:" + gimbalRoll);
        if (gimbalRoll != 0 || Math.abs(gimbalPitch) > 100) {
            showToast(getString(R.string.tip_double_click));
        } else if (screenRotation != 90) {
            showToast(getString(R.string.device_orientation_tip));
        } else {
            calibrating = true;
            rollManualView = getLayoutInflater().inflate(R.layout.device_roll_manual, null);
            RelativeLayout.LayoutParams rollLayoutParams = new RelativeLayout.LayoutParams(
                    ScreenUtils.getScreenWidth(),
                    ScreenUtils.getScreenWidth() / 3
            );
            rollLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            rollManualView.setLayoutParams(rollLayoutParams);
            rollManualView.setRotation(90f);
            rootLayout.addView(rollManualView);
            ((Button) rollManualView.findViewById(R.id.bt_confirm)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rootLayout.removeView(rollManualView);
                    calibrating = false;
                }
            });
            PayloadMessage response = ParamQuery.queryParam(1, 4);

            if (response != null && response.kind == 0) {
                rollOffset = response.payload[0];
            } else {
                showToast(getString(R.string.tip_read_fail));
            }

            final TextView currentText = (TextView) rollManualView.findViewById(R.id.tv_current);
            currentText.setText(rollOffset / 10 + "°");
            // The label starts 254 dp times offset/250 from centre; an offset of 125 moves it 127
            // dp.
            currentText.setTranslationX((float) (DensityUtils.dpToPx(this, 254) * rollOffset / 250));
            final SeekBar rollSeekBar = (SeekBar) rollManualView.findViewById(R.id.sb_roll_change);
            // setProgress runs before the listener is attached, so the start value does not
            // trigger a send.
            rollSeekBar.setProgress((int) rollOffset + 125);
            rollSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                private int rollValue = 0;

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    rollValue = progress - 125;
                    rollOffset = rollValue;
                    currentText.setText(rollOffset / 10 + "°");
                    int width = seekBar.getWidth();
                    // Integer maths: a 500 px slider at progress 150 moves the label 500 * 25 /
                    // 250 = 50 px.
                    currentText.animate().translationX(width * (progress - 125) / 250);

                    if (DeviceManageService.isConnected()) {
                        ParamQuery.sendParam(1, 4,
                                new byte[]{(byte) rollValue});
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    Log.d("seekbar_data", "seekbar_data start at " + rollValue);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    Log.d("seekbar_data", "seekbar_data end at " + rollValue);
                }
            });
        }
    }

    /**
     * Opens the calibration dialog at the current rotation only when connected; otherwise shows
     * device_not_connect.
     */
    @Override
    public void calibrate() {
        if (DeviceManageService.isConnected()) {
            CalibrationDialog.newInstance((int) screenRotation).show(getSupportFragmentManager(), "gimbal calibration");
        } else {
            showToast(getString(R.string.device_not_connect));
        }
    }

    /**
     * Any view passed here joins the rotation list for all later orientation changes and is never
     * removed from it.
     */
    @Override
    public void onViewCreated(View view) {
        viewsToRotate.add(view);
    }

}
