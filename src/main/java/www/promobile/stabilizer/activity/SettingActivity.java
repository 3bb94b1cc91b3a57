/*
 * Settings screen that shows the stored picture and video sizes for the current camera and opens
 * the resolution picker for either one. onCreate loads the sizes from default shared preferences
 * and shows them. Each picker is started with request code 1 and given the current size string,
 * and when any result for that code comes back the sizes are read and shown again. Device info
 * opens the upgrade screen only while DeviceManageService reports a connection.
 */
package www.promobile.stabilizer.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seu.magicfilter.a.a_2;

import java.util.ArrayList;
import java.util.List;

import utils.common.ToastUtils;

import www.promobile.stabilizer.R;
import www.promobile.stabilizer.services.DeviceManageService;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener {
    private LinearLayout videoResoLayout, picResoLayout, panoResoLayout, deviceInfoLayout;
    private TextView videoResoText, picResoText;
    /**
     * Last loaded sizes, passed to the picker as its "size" extra. They start as null and keep
     * their old value when no preference is stored.
     */
    String picSize = null;
    String videoSize = null;
    private SharedPreferences prefs;

    private void showSizes(List<String> sizes) {
        // Index 0 holds the picture size and index 1 the video size, matching loadSizes.
        this.picResoText.setText(sizes.get(0));
        this.videoResoText.setText(sizes.get(1));
    }

    private void initViews() {
        this.videoResoLayout = (LinearLayout) this.findViewById(R.id.ll_vid_reso);
        this.videoResoLayout.setOnClickListener(this);
        this.picResoLayout = (LinearLayout) this.findViewById(R.id.ll_pic_reso);
        this.picResoLayout.setOnClickListener(this);
        this.panoResoLayout = (LinearLayout) this.findViewById(R.id.ll_pano_reso);
        this.panoResoLayout.setOnClickListener(this);
        this.deviceInfoLayout = (LinearLayout) this.findViewById(R.id.ll_device_info);
        this.deviceInfoLayout.setOnClickListener(this);
        this.videoResoText = (TextView) this.findViewById(R.id.tv_vid_reso);
        this.picResoText = (TextView) this.findViewById(R.id.tv_pic_reso);
    }

    // Returns [picture size, video size] for the current camera.
    private List<String> loadSizes() {
        List<String> sizes = new ArrayList<>();
        if (this.isFrontCamera()) {
            // The front or rear keys are chosen the same way ResolutionActivity saves them, so a
            // saved choice is read back here.
            if (this.prefs.getString("front_picture_size", null) != null) {
                picSize = this.prefs.getString("front_picture_size", null);
            }
            if (this.prefs.getString("front_video_size", null) != null) {
                videoSize = this.prefs.getString("front_video_size", null);
            }
        } else {
            if (this.prefs.getString("back_picture_size", null) != null) {
                picSize = this.prefs.getString("back_picture_size", null);
            }
            if (this.prefs.getString("back_video_size", null) != null) {
                videoSize = this.prefs.getString("back_video_size", null);
            }
        }
        sizes.add(picSize);
        sizes.add(videoSize);
        return sizes;
    }

    private boolean isFrontCamera() {
        return a_2.a != Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code is checked, so the sizes are reloaded even when the picker closes
        // without a choice.
        if (requestCode == 1) {
            this.showSizes(this.loadSizes());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.initViews();
        this.showSizes(this.loadSizes());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_vid_reso:
                Intent vPickIntent = new Intent(this, ResolutionActivity.class);
                // Type 0 makes the picker list video sizes and store them under the video key.
                vPickIntent.putExtra("type", 0);
                vPickIntent.putExtra("size", videoSize);
                startActivityForResult(vPickIntent, 1);
                break;
            case R.id.ll_pic_reso:
                Intent cPickIntent = new Intent(this, ResolutionActivity.class);
                cPickIntent.putExtra("type", 1);
                cPickIntent.putExtra("size", picSize);
                startActivityForResult(cPickIntent, 1);
                break;
            case R.id.ll_device_info:
                // Upgrade screen only while connected; otherwise a short message is shown.
                if (DeviceManageService.isConnected()) {
                    startActivity(new Intent(this, UpgradeActivity.class));
                } else {
                    ToastUtils.showToast(this, R.string.device_not_connect);
                }
                break;
        }
    }

}
