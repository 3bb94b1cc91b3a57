/*
 * Shows a gimbal menu dialog whose buttons start automatic adjustment, manual adjustment,
 * calibration or the remote control screen. The static show() method creates the single instance
 * and passes the rotation angle, and onCreateDialog inflates, rotates and sizes the layout.
 * Adjustment and calibration are handed to the hosting activity through GimbalListener, while the
 * remote button starts RemoteControlActivity directly. Any click dismisses the dialog after its
 * action.
 */
package www.promobile.stabilizer.dialog.gimbal;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import utils.common.ScreenUtils;
import utils.display.DensityUtils;

import www.promobile.stabilizer.R;
import www.promobile.stabilizer.activity.RemoteControlActivity;

public class GimbalDialog extends DialogFragment implements View.OnClickListener {

    // 用户界面
    private Button autoAdjustButton, manualAdjustButton, calibrationButton, remoteButton;
    private View dialogView;
    // 数据
    private GimbalListener listener;
    // 单例
    private static GimbalDialog instance;

    /**
     * Dialog外部调用入口
     */
    public static void show(int orientation, FragmentManager fragmentManager) {

        // A new dialog is built only when there is no instance or instance.isAdded() returns false;
        // otherwise nothing happens.
        if (instance == null || !instance.isAdded()) {
            instance = new GimbalDialog();

            Bundle bundle = new Bundle();
            bundle.putInt("angle", orientation);
            instance.setArguments(bundle);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Lets the Back key pop the dialog like any other back-stack transaction.
            transaction.addToBackStack(null);

            instance.show(transaction, "");
        }

    }

    private void bindViews(View parent) {
        autoAdjustButton = (Button) parent.findViewById(R.id.bt_auto_adjust);
        manualAdjustButton = (Button) parent.findViewById(R.id.bt_manual_adjust);
        calibrationButton = (Button) parent.findViewById(R.id.bt_calibration);
        remoteButton = (Button) parent.findViewById(R.id.bt_remote);

        autoAdjustButton.setOnClickListener(GimbalDialog.this);
        manualAdjustButton.setOnClickListener(GimbalDialog.this);
        calibrationButton.setOnClickListener(GimbalDialog.this);
        remoteButton.setOnClickListener(GimbalDialog.this);
    }

    /**
     * Dialog生命周期函数，创建后显示
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int orientation = getArguments().getInt("angle");
        //创建对话框构造器
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.LoadDialogStyle);
        //控件布局，按角度旋转
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_gimbal, null);
        // Views are bound before the rotation is applied; setRotation turns the whole layout,
        // buttons included.
        bindViews(dialogView);
        if (orientation != 0) {
            dialogView.setRotation(orientation);
        }
        // The object returned by getActivity() must implement GimbalListener, or this cast throws
        // ClassCastException.
        listener = (GimbalListener) getActivity();
        listener.onViewCreated(dialogView);
        dialogView.findViewById(R.id.iv_close).setOnClickListener(this);
        builder.setView(dialogView);
        //创建Dialog
        Dialog dialog = builder.create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        // Width and height use the same value, giving a square window 56 dp smaller than
        // ScreenUtils.getScreenSize().
        lp.width = ScreenUtils.getScreenSize() - DensityUtils.dpToPx(getActivity(), 56.0F);
        lp.height = ScreenUtils.getScreenSize() - DensityUtils.dpToPx(getActivity(), 56.0F);
        window.setWindowAnimations(R.style.dialogWindowAnim);
        window.setAttributes(lp);
        return dialog;

    }

    /**
     * View点击事件
     */
    @Override
    public void onClick(View v) {
        // The close icon has no case of its own and only reaches the dismiss call below.
        switch (v.getId()) {
            case R.id.bt_auto_adjust:
                listener.adjustAuto();
                break;
            case R.id.bt_manual_adjust:
                listener.adjustManual();
                break;
            case R.id.bt_calibration:
                listener.calibrate();
                break;
            case R.id.bt_remote:
                // Started here directly instead of through the listener.
                startActivity(new Intent(getActivity(), RemoteControlActivity.class));
                break;
        }
        // Runs after any case, so every button closes the menu once its action has been started.
        getDialog().dismiss();
    }

    public interface GimbalListener {
        void adjustAuto();

        void adjustManual();

        void calibrate();

        /**
         * Called from onCreateDialog with the inflated, rotated layout before the dialog is shown.
         */
        void onViewCreated(View view);
    }
}
