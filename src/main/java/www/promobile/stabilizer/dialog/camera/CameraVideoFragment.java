/*
 * Holds the camera device, a single capture session and the recorder in fields touched on the main
 * thread. openCamera picks the first back camera, records its video size, sensor orientation and
 * highest frame-rate range, then opens it. onOpened and a ready texture each call startPreview,
 * and whichever comes second finds both ready. Recording prepares a MediaRecorder and replaces the
 * preview session with one that feeds both preview and recorder; stopping closes that session,
 * releases the recorder and returns to preview. The static instance and listener outlive any one
 * view.
 */
package www.promobile.stabilizer.dialog.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Range;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import www.promobile.stabilizer.version.MediaFiles;

/**
 * Slow-motion mode: shows the back camera through Camera2 in its own view and records video into
 * MediaFiles.createMediaFilePath(2), captured at the camera's highest frame rate and played at 30
 * fps. The camera is opened on resume and closed on pause; the listener is told once it is
 * closed, so that the camera screen can open it again.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraVideoFragment extends Fragment {

    /**
     * The one fragment that getInstance hands out. It is only ever assigned there, so the same
     * object is reused.
     */
    private static CameraVideoFragment instance;
    /**
     * Static, so it stays set until it is replaced; onClosed calls it.
     */
    private static CameraClosedListener listener;

    private TextureView textureView;
    private CameraDevice cameraDevice;
    private CameraCaptureSession session;
    private MediaRecorder recorder;
    /**
     * Set by openCamera. It sizes both the preview buffer and the recording, so it must be chosen
     * before any session starts.
     */
    private Size videoSize;
    /**
     * Degrees the sensor output is turned from upright, set in openCamera and used as the
     * recording's orientation hint.
     */
    private int sensorOrientation;
    /**
     * The target fps range with the highest upper bound. It is not reset between opens, so a later
     * open only replaces it with a higher range.
     */
    private Range<Integer> highSpeedFps;
    // Camera callbacks come on the main thread.
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Creates the fragment on the first call and returns that same fragment on every later call.
     */
    public static CameraVideoFragment getInstance() {
        if (instance == null) {
            instance = new CameraVideoFragment();
        }
        return instance;
    }

    public static void setListener(CameraClosedListener closedListener) {
        listener = closedListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        textureView = new TextureView(getActivity());
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The texture may become ready before or after the camera opens. startSession
                // returns early if the camera is not open yet, and onOpened calls it again.
                startPreview();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the surface texture itself once it
                // is destroyed.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        return textureView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opening on each resume pairs with closeCamera in onPause, so the camera is held only
        // while the fragment is in the foreground.
        openCamera();
    }

    @Override
    public void onPause() {
        closeCamera();
        super.onPause();
    }

    @SuppressLint("MissingPermission")
    private void openCamera() {
        CameraManager manager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                // Only the first back-facing camera is used, and the loop returns once it is
                // opened. With no back camera nothing opens and no error is shown.
                if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    // The sizes offered for MediaRecorder output are the ones the recorder can
                    // take from the camera.
                    videoSize = chooseVideoSize(map.getOutputSizes(MediaRecorder.class));
                    sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    // Keeps the range with the highest upper bound, and the first one on a tie.
                    // From [15,30], [30,30] and [60,120], the last is kept and recording captures
                    // at 120 fps.
                    for (Range<Integer> range : characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)) {
                        if (highSpeedFps == null || range.getUpper() > highSpeedFps.getUpper()) {
                            highSpeedFps = range;
                        }
                    }
                    // The result arrives through stateCallback on the main-thread handler; this
                    // method returns before the camera is open.
                    manager.openCamera(id, stateCallback, handler);
                    return;
                }
            }
        } catch (CameraAccessException e) {
            // Access errors are only logged, which leaves the camera closed and the fields as they
            // were.
            e.printStackTrace();
        }
    }

    /**
     * The largest size up to 1920x1080, which MediaRecorder encodes on every device.
     */
    private static Size chooseVideoSize(Size[] sizes) {
        // Keeps the size with the most pixels that fits within 1920 by 1080 in both dimensions.
        // From 3840x2160, 1920x1080 and 1280x720 it picks 1920x1080; if none fits it returns null.
        Size chosen = null;
        for (Size size : sizes) {
            if (size.getWidth() <= 1920 && size.getHeight() <= 1080 && (chosen == null
                    || size.getWidth() * size.getHeight() > chosen.getWidth() * chosen.getHeight())) {
                chosen = size;
            }
        }
        return chosen;
    }

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // Stored before startPreview, which needs it; the preview starts now only if the
            // texture is also ready.
            cameraDevice = camera;
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // Closing the device leads to onClosed, which tells the listener.
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            // Handled like a disconnect: the device is closed and cleared, and no preview is
            // retried.
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onClosed(CameraDevice camera) {
            // Runs after every close, whether from onPause, a disconnect or an error, so the
            // listener can reopen a camera that is now free.
            if (listener != null) {
                listener.onCameraClosed();
            }
        }
    };

    private void closeSession() {
        // Does nothing when no session is open, so it can run before each new session.
        if (session != null) {
            session.close();
            session = null;
        }
    }

    /**
     * The session closes first, then the device, then the recorder. A recording still running at
     * this point is released without stop.
     */
    private void closeCamera() {
        closeSession();
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    /**
     * A session sending frames to the preview (once its surface exists) and to the recorder, if
     * given, at the camera's highest frame rate; the recorder starts when the session is ready.
     */
    private void startSession(int template, final MediaRecorder videoRecorder) {
        // Called from both the texture callback and onOpened; whichever comes first finds the
        // camera missing here, or no surface later, and does nothing.
        if (cameraDevice == null) {
            return;
        }
        // Only one session exists at a time, so the old one is closed before the new one is made.
        closeSession();
        try {
            List<Surface> surfaces = new ArrayList<>();
            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(template);
            if (textureView.isAvailable()) {
                SurfaceTexture texture = textureView.getSurfaceTexture();
                // Sets the preview buffer to the chosen video size, which is a size the camera can
                // output.
                texture.setDefaultBufferSize(videoSize.getWidth(), videoSize.getHeight());
                surfaces.add(new Surface(texture));
            }
            if (videoRecorder != null) {
                surfaces.add(videoRecorder.getSurface());
                // The high fps range is requested only while recording; the preview runs at the
                // template's default rate.
                builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, highSpeedFps);
            }
            // With no texture and no recorder there is nothing to send frames to, so no session is
            // made.
            if (surfaces.isEmpty()) {
                return;
            }
            for (Surface surface : surfaces) {
                builder.addTarget(surface);
            }
            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                    // The camera may have closed while the session was being configured; in that
                    // case the new session is not kept.
                    if (cameraDevice == null) {
                        return;
                    }
                    session = cameraCaptureSession;
                    try {
                        // A repeating request keeps frames flowing to every target until the
                        // session closes.
                        session.setRepeatingRequest(builder.build(), null, handler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                    if (videoRecorder != null) {
                        // The recorder starts only once frames are flowing to its surface.
                        videoRecorder.start();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                }
            }, handler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void startPreview() {
        startSession(CameraDevice.TEMPLATE_PREVIEW, null);
    }

    public void startRecordingVideo() {
        // Each recording gets a new recorder. The setters follow MediaRecorder's required order:
        // sources first, then the output format, then the file and encoding settings and the
        // encoders, then prepare.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(MediaFiles.createMediaFilePath(2));
        recorder.setVideoEncodingBitRate(10000000);
        // Playback is at 30 fps while capture runs at the camera's top rate, so a 120 fps capture
        // plays four times slower.
        recorder.setVideoFrameRate(30);
        // highSpeedFps must already be set, so openCamera has to have found a back camera first.
        recorder.setCaptureRate(highSpeedFps.getUpper());
        recorder.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // The screen is upright, so the video is turned as the sensor is.
        recorder.setOrientationHint(sensorOrientation);
        try {
            // On failure the recorder is released and the preview session is left untouched, so
            // the preview continues.
            recorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
            return;
        }
        // Replaces the preview session with a record session; recording begins in onConfigured,
        // not here.
        startSession(CameraDevice.TEMPLATE_RECORD, recorder);
    }

    public void stopRecordingVideo() {
        // The frames stop before the recorder does.
        closeSession();
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
        // A fresh preview session restarts the view after recording ends.
        startPreview();
    }

    /**
     * Called each time the camera device finishes closing.
     */
    public interface CameraClosedListener {
        void onCameraClosed();
    }
}
