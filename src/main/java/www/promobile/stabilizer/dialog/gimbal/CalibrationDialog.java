/*
 * Starts a device calibration when the dialog resumes and shows its progress until the device
 * reports success or failure. onResume builds a CommService callback, sends a start request
 * through ParamQuery, and registers the callback only if the reply accepts it. Each incoming
 * packet is decoded as a ModeHeader and mapped on the UI thread to a toast, a progress update or
 * closing the dialog, and every packet is acknowledged. onPause unregisters the callback, so
 * leaving the screen stops listening.
 */
package www.promobile.stabilizer.dialog.gimbal;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import utils.common.ScreenUtils;
import utils.common.ToastUtils;
import utils.display.DensityUtils;

import www.promobile.stabilizer.R;
import www.promobile.stabilizer.control.ParamQuery;
import www.promobile.stabilizer.g.ByteCodec.ModeHeader;
import www.promobile.stabilizer.g.ByteCodec.PayloadMessage;
import www.promobile.stabilizer.g.PacketCodec.Packet;
import www.promobile.stabilizer.services.CommService;
import www.promobile.stabilizer.services.CommService.MessageCallback;

public class CalibrationDialog extends DialogFragment {

    // 用户界面
    private ProgressBar progressBar;
    private TextView progressText;
    /**
     * Read again on every update, because the bar's width is only known after layout.
     */
    private int progressWidth;

    // 数据
    private CalibrationListener listener;
    /**
     * Shared between onResume, onPause and the handler itself so that all three unregister the
     * same object.
     */
    MessageCallback calibrationCallback;

    private void bindViews(View parent) {
        progressBar = (ProgressBar) parent.findViewById(R.id.pb_calibration);
        progressText = (TextView) parent.findViewById(R.id.tv_progress);
    }

    /**
     * The angle is read back in onCreateDialog() to rotate the content.
     */
    public static DialogFragment newInstance(int orientation) {
        CalibrationDialog dialog = new CalibrationDialog();
        Bundle argument = new Bundle();
        argument.putInt("angle", orientation);
        dialog.setArguments(argument);
        return dialog;
    }

    /**
     * 更新进度显示
     */
    private void updateProgress(int progress) {
        progressBar.setProgress(progress);
        progressWidth = progressBar.getWidth();
        // Integer arithmetic: with a 540 px bar and progress 50, the text moves 540 * 50 / 108 =
        // 250 px.
        progressText.setTranslationX(progressWidth * progress / 108);
        // With progress 50 this shows "50%"; "%%" prints a literal percent sign.
        progressText.setText(String.format(Locale.CHINA, "%d%%", progress));
    }

    /**
     * 生命周期函数 在Dialog构造后加载，创建后显示
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        int orientation = getArguments().getInt("angle");
        // 创建对话框构造器
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.LoadDialogStyle);
        // 窗口布局，根据横竖屏旋转
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_calibration, null);
        bindViews(dialogView);
        if (orientation != 0) {
            dialogView.setRotation(orientation);
        }
        // The activity must implement CalibrationListener, or this cast throws ClassCastException.
        listener = (CalibrationListener) getActivity();
        listener.onViewCreated(dialogView);
        //绑定Dialog显示的布局
        builder.setView(dialogView);
        //创建Dialog
        Dialog dialog = builder.create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        // Same square size as the other dialogs: screen size minus 56 dp on both sides.
        lp.width = ScreenUtils.getScreenSize() - DensityUtils.dpToPx(getActivity(), 56.0F);
        lp.height = ScreenUtils.getScreenSize() - DensityUtils.dpToPx(getActivity(), 56.0F);
        window.setWindowAnimations(R.style.dialogWindowAnim);
        window.setAttributes(lp);
        return dialog;
    }

    /**
     * 开始校准，并监听设备返回的校准进度
     */
    @Override
    public void onResume() {
        super.onResume();

        // A new callback is built on every resume, replacing the one onPause unregistered.
        byte param[] = new byte[]{1};
        calibrationCallback = new MessageCallback(22, 0) {
            @Override
            public int handle(Packet packet) {
                ModeHeader header = new ModeHeader(packet.payload);
                // UI updates are posted to the UI thread and skipped when getActivity() is null. The
                // reply to the device is still sent in that case.
                if (CalibrationDialog.this.getActivity() != null) {
                    CalibrationDialog.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int progress;
                            // Mode 0 only shows a start toast, mode 1 treats header.param as the
                            // progress value, and modes 2 and 3 stop listening and close the
                            // dialog; any other mode changes nothing on screen.
                            switch (header.mode) {
                                case 0:
                                    ToastUtils.showToast(CalibrationDialog.this.getActivity(),
                                            CalibrationDialog.this.getString(R.string.device_calibration_start));
                                    break;
                                case 1:
                                    progress = header.param;
                                    updateProgress(progress);
                                    break;
                                case 2:
                                    // Unregistered before dismissing so no later packet reaches a
                                    // dialog that is closing.
                                    CommService.getInstance().unregisterHandler(calibrationCallback);
                                    ToastUtils.showToast(CalibrationDialog.this.getActivity(),
                                            CalibrationDialog.this.getString(R.string.device_calibration_success));
                                    CalibrationDialog.this.getDialog().dismiss();
                                    break;
                                case 3:
                                    CommService.getInstance().unregisterHandler(calibrationCallback);
                                    ToastUtils.showToast(CalibrationDialog.this.getActivity(),
                                            CalibrationDialog.this.getString(R.string.device_calibration_fail));
                                    CalibrationDialog.this.getDialog().dismiss();
                                    break;
                            }
                        }
                    });
                }

                // 向设备回复应答
                Packet ack = new Packet();
                ack.payload = null;
                ack.responseFlag = 1;
                ack.cmdId = 22;
                ack.receiverId = packet.senderId;
                ack.senderId = packet.receiverId;
                CommService.getInstance().sendFrame(ack);
                return 0;
            }
        };
        // Without a reply, or if its code is not 0, the callback is never registered and no
        // progress is shown.
        PayloadMessage reply = ParamQuery.sendParam(1, 5, param);
        // Also guards against a null reply, which would otherwise throw on reply.kind.
        if (reply != null && reply.kind == 0) {
            CommService.getInstance().registerHandler(calibrationCallback);
        }
    }

    /**
     * Stops listening when the dialog is closed or paused; the next onResume starts again.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Safe to call even when onResume never registered the callback, since it passes the same
        // field.
        CommService.getInstance().unregisterHandler(calibrationCallback);
    }

    public interface CalibrationListener {
        void onViewCreated(View view);
    }
}
