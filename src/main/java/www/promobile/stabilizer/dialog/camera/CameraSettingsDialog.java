/*
 * Shows a camera settings dialog with button groups for flash, HDR, face detection, grid lines and
 * timer delay, and applies each tap. The static show() method builds the fragment and passes the
 * rotation angle in its arguments. onCreate prepares preferences and empty button lists, then
 * onCreateDialog inflates and rotates the layout and calls bindViews to highlight the saved
 * choices. Taps go through onClick to one select method per group: flash and HDR are written to
 * SharedPreferences here, and face, grid and delay are handed to the hosting activity through
 * SettingsListener.
 */
package www.promobile.stabilizer.dialog.camera;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import utils.common.ScreenUtils;
import utils.display.DensityUtils;

import www.promobile.stabilizer.R;
import www.promobile.stabilizer.version.CameraSettings;

/**
 * Each button group is a list whose index is the value passed to its select method, so the list
 * order and the onClick indices must stay in step.
 */
public class CameraSettingsDialog extends DialogFragment implements View.OnClickListener {

    // 用户界面
    private static Activity activity;
    private View dialogView;
    private Button flashOnButton, flashOffButton, flashAutoButton,
            hdrOnButton, hdrOffButton, faceOnButton, faceOffButton,
            griddingOnButton, griddingOffButton;
    private Button delay1sButton, delay2sButton, delay4sButton;
    /**
     * Filled only by bindViews, which appends, so each list relies on being freshly created in
     * onCreate for every new fragment.
     */
    private List<Button> flashButtons, hdrButtons, faceButtons, griddingButtons, delayButtons;
    // 数据
    private SettingsListener listener;
    private SharedPreferences preferences;
    /**
     * Index into flashLabels and flashButtons: 0 auto, 1 off, 2 on.
     */
    private int flashIndex;
    // 单例
    private static CameraSettingsDialog instance;
    // 常量
    private static final int flashLabels[] = {R.string.auto, R.string.off, R.string.on};

    /**
     * Dialog对外提供的显示接口
     */
    public static void show(int orientation, FragmentManager fragmentManager) {

        // A new dialog is built only when there is no instance yet or instance.isAdded() returns
        // false. Otherwise the call does nothing, so repeated calls do not stack dialogs.
        if (instance == null || !instance.isAdded()) {
            instance = new CameraSettingsDialog();

            Bundle bundle = new Bundle();
            // Read back in onCreateDialog() under the same "angle" key.
            bundle.putInt("angle", orientation);
            instance.setArguments(bundle);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Adding to the back stack lets the Back key pop the dialog like a fragment
            // transaction.
            transaction.addToBackStack(null);


            instance.show(transaction, "");
        }
    }

    /**
     * 绑定控件并恢复已保存的设置
     */
    private void bindViews(View parent) {
        flashOnButton = (Button) parent.findViewById(R.id.bt_flash_on);
        flashOffButton = (Button) parent.findViewById(R.id.bt_flash_off);
        flashAutoButton = (Button) parent.findViewById(R.id.bt_flash_auto);
        flashOnButton.setOnClickListener(CameraSettingsDialog.this);
        flashOffButton.setOnClickListener(CameraSettingsDialog.this);
        flashAutoButton.setOnClickListener(CameraSettingsDialog.this);
        // Added as auto, off, on, so flashButtons.get(i) is the button for flashLabels[i].
        flashButtons.add(flashAutoButton);
        flashButtons.add(flashOffButton);
        flashButtons.add(flashOnButton);
        // The stored value is compared with the same getString(...) result that selectFlash writes.
        // If nothing matches, flashIndex keeps its previous value (0, auto, on a new instance).
        String storedFlashMode = preferences.getString("flash_mode", getString(R.string.off));
        for (int i = 0; i < flashLabels.length; i++) {
            if (getString(flashLabels[i]).equals(storedFlashMode)) {
                flashIndex = i;
            }
        }
        // Example: a stored value equal to getString(R.string.on) sets flashIndex to 2 and
        // highlights the "on" button.
        flashButtons.get(flashIndex).setBackgroundResource(R.drawable.button_dialog_select);

        hdrOnButton = (Button) parent.findViewById(R.id.bt_hdr_on);
        hdrOffButton = (Button) parent.findViewById(R.id.bt_hdr_off);
        hdrOnButton.setOnClickListener(CameraSettingsDialog.this);
        hdrOffButton.setOnClickListener(CameraSettingsDialog.this);
        hdrButtons.add(hdrOnButton);
        hdrButtons.add(hdrOffButton);
        // Only the exact string "hdr" selects the on button; a missing key defaults to "auto" and
        // highlights off.
        String hdrMode = preferences.getString("scene_mode", "auto");
        if (hdrMode.equals("hdr")) {
            hdrOnButton.setBackgroundResource(R.drawable.button_dialog_select);
        } else {
            hdrOffButton.setBackgroundResource(R.drawable.button_dialog_select);
        }

        griddingOnButton = (Button) parent.findViewById(R.id.bt_gridding_on);
        griddingOffButton = (Button) parent.findViewById(R.id.bt_gridding_off);
        griddingOnButton.setOnClickListener(CameraSettingsDialog.this);
        griddingOffButton.setOnClickListener(CameraSettingsDialog.this);
        griddingButtons.add(griddingOnButton);
        griddingButtons.add(griddingOffButton);
        // For the grid, face and HDR groups the "on" button is at index 0 and "off" at index 1.
        boolean griddingMode = preferences.getBoolean("gridding_status", false);
        if (griddingMode) {
            griddingOnButton.setBackgroundResource(R.drawable.button_dialog_select);
        } else {
            griddingOffButton.setBackgroundResource(R.drawable.button_dialog_select);
        }

        faceOnButton = (Button) parent.findViewById(R.id.bt_face_on);
        faceOffButton = (Button) parent.findViewById(R.id.bt_face_off);
        faceOnButton.setOnClickListener(CameraSettingsDialog.this);
        faceOffButton.setOnClickListener(CameraSettingsDialog.this);
        faceButtons.add(faceOnButton);
        faceButtons.add(faceOffButton);
        boolean faceDetect = preferences.getBoolean("face_detect", false);
        if (faceDetect) {
            faceOnButton.setBackgroundResource(R.drawable.button_dialog_select);
        } else {
            faceOffButton.setBackgroundResource(R.drawable.button_dialog_select);
        }

        delay1sButton = (Button) parent.findViewById(R.id.bt_delay_1s);
        delay2sButton = (Button) parent.findViewById(R.id.bt_delay_2s);
        delay4sButton = (Button) parent.findViewById(R.id.bt_delay_4s);
        delay1sButton.setOnClickListener(CameraSettingsDialog.this);
        delay2sButton.setOnClickListener(CameraSettingsDialog.this);
        delay4sButton.setOnClickListener(CameraSettingsDialog.this);
        delayButtons.add(delay1sButton);
        delayButtons.add(delay2sButton);
        delayButtons.add(delay4sButton);
        // Values above 2 are turned into a list index by integer division by 3, so 3 gives 1 and 6
        // gives 2; 0 to 2 are used as they are.
        int delay = preferences.getInt("delay_time", 0);
        if (delay > 2) {
            delay = delay / 3;
        }
        delayButtons.get(delay).setBackgroundResource(R.drawable.button_dialog_select);
    }

    /**
     * Resets every delay button to the normal background before highlighting one, so exactly one
     * stays selected, then passes the index (0 for 1s, 1 for 2s, 2 for 4s) to the listener.
     */
    private void selectDelay(int selection) {
        for (Button button : delayButtons) {
            button.setBackgroundResource(R.drawable.button_dialog);
        }
        delayButtons.get(selection).setBackgroundResource(R.drawable.button_dialog_select);
        listener.setDelay(selection);
    }

    /**
     * Index 0 is the on button, so the listener gets true only for it.
     */
    private void selectFace(int selection) {
        for (Button button : faceButtons) {
            button.setBackgroundResource(R.drawable.button_dialog);
        }
        faceButtons.get(selection).setBackgroundResource(R.drawable.button_dialog_select);
        listener.setFaceDetect(selection == 0);
    }

    /**
     * Passes the raw index on, so the listener sees 0 for on and 1 for off.
     */
    private void selectGridding(int selection) {
        for (Button button : griddingButtons) {
            button.setBackgroundResource(R.drawable.button_dialog);
        }
        griddingButtons.get(selection).setBackgroundResource(R.drawable.button_dialog_select);
        listener.setGriddingMode(selection);
    }

    /**
     * Writes the same "scene_mode" key that bindViews reads, so the choice is highlighted again
     * the next time the dialog opens.
     */
    private void selectHdr(int selection) {
        for (Button button : hdrButtons) {
            button.setBackgroundResource(R.drawable.button_dialog);
        }
        hdrButtons.get(selection).setBackgroundResource(R.drawable.button_dialog_select);
        if (selection == 0) {
            preferences.edit().putString("scene_mode", "hdr").apply();
            CameraSettings.applySceneMode("hdr");
        } else {
            preferences.edit().putString("scene_mode", "auto").apply();
            CameraSettings.applySceneMode("auto");
        }
    }

    /**
     * Stores the localized label string rather than the index; bindViews finds the index again by
     * comparing against the same strings. Example: selection 2 stores getString(R.string.on).
     */
    private void selectFlash(int selection) {
        for (Button button : flashButtons) {
            button.setBackgroundResource(R.drawable.button_dialog);
        }
        flashButtons.get(selection).setBackgroundResource(R.drawable.button_dialog_select);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("flash_mode", getString(flashLabels[selection]));
        editor.apply();
        com.seu.magicfilter.a.a_2.a(selection);
    }

    /**
     * 初始化偏好设置与按钮列表
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The lists must exist before onCreateDialog() calls bindViews, which appends to them.
        flashButtons = new ArrayList<>();
        hdrButtons = new ArrayList<>();
        griddingButtons = new ArrayList<>();
        faceButtons = new ArrayList<>();
        delayButtons = new ArrayList<>();
        // The static activity field is replaced every time a new dialog is created.
        activity = getActivity();
    }

    /**
     * Dialog生命周期函数
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The angle is in degrees, as View.setRotation expects; 0 leaves the layout unrotated.
        int orientation = getArguments().getInt("angle");
        // 绑定布局
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.LoadDialogStyle);
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_camera, null);
        if (orientation != 0) {
            dialogView.setRotation(orientation);
        }
        // The object returned by getActivity() must implement SettingsListener, or this cast throws
        // ClassCastException.
        listener = (SettingsListener) getActivity();
        // The listener gets the view before bindViews runs, so it sees the layout before the saved
        // choices are highlighted.
        listener.onViewCreated(dialogView);
        bindViews(dialogView);

        dialogView.findViewById(R.id.iv_close).setOnClickListener(this);
        builder.setView(dialogView);
        //创建Dialog
        Dialog dialog = builder.create();
        // The dialog is shown before its window attributes are changed; the size and animation are
        // applied afterwards by setAttributes.
        dialog.show();
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams wl = window.getAttributes();
        // Width and height use the same value, so the window is a square 56 dp smaller than
        // ScreenUtils.getScreenSize().
        wl.width = ScreenUtils.getScreenSize() - DensityUtils.dpToPx(getActivity(), 56.0F);
        wl.height = ScreenUtils.getScreenSize() - DensityUtils.dpToPx(getActivity(), 56.0F);
        window.setWindowAnimations(R.style.dialogWindowAnim);
        window.setAttributes(wl);
        return dialog;
    }

    /**
     * View控件单击事件
     */
    @Override
    public void onClick(View v) {
        // Only the close icon dismisses the dialog; every settings button leaves it open so
        // several groups can be changed in one visit.
        switch (v.getId()) {
            case R.id.iv_close:
                getDialog().dismiss();
                break;
            case R.id.bt_flash_on:
                selectFlash(2);
                break;
            case R.id.bt_flash_off:
                selectFlash(1);
                break;
            case R.id.bt_flash_auto:
                selectFlash(0);
                break;
            case R.id.bt_hdr_on:
                selectHdr(0);
                break;
            case R.id.bt_hdr_off:
                selectHdr(1);
                break;
            case R.id.bt_gridding_on:
                selectGridding(0);
                break;
            case R.id.bt_gridding_off:
                selectGridding(1);
                break;
            case R.id.bt_face_on:
                selectFace(0);
                break;
            case R.id.bt_face_off:
                selectFace(1);
                break;
            case R.id.bt_delay_1s:
                selectDelay(0);
                break;
            case R.id.bt_delay_2s:
                selectDelay(1);
                break;
            case R.id.bt_delay_4s:
                selectDelay(2);
                break;
        }
    }

    /**
     * Implemented by the object getActivity() returns; onCreateDialog() casts to it.
     */
    public interface SettingsListener {
        void setFaceDetect(boolean enable);

        void setGriddingMode(int mode);

        /**
         * Receives the list index 0, 1 or 2, not a number of seconds.
         */
        void setDelay(int delay);

        /**
         * Called once from onCreateDialog with the inflated, already rotated layout.
         */
        void onViewCreated(View view);
    }
}
