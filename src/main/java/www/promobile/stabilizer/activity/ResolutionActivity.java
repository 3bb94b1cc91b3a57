/*
 * Lists the camera resolutions for one type, marks the size passed in, and saves the one the user
 * taps. onCreate reads the "type" and "size" extras and then builds the list. A tap saves the
 * choice under a preference key chosen by camera (front or rear) and type, sets result 1, and
 * closes the screen. The heading text names the camera and the type.
 */
package www.promobile.stabilizer.activity;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.seu.magicfilter.a.a_2;
import com.seu.magicfilter.e.d;

import java.util.List;

import www.promobile.stabilizer.R;
import www.promobile.stabilizer.adapter.ResolutionAdapter;

public class ResolutionActivity extends AppCompatActivity {
    private ListView resoList;
    /**
     * The size passed in by the caller, matched against the list to find the row to mark.
     */
    private d currentSize;
    private int selectedIndex;
    private List<d> resolutions;
    private ResolutionAdapter adapter;
    private d selectedSize;
    private int type;
    private TextView descText;
    private SharedPreferences prefs;

    private void setupList(int type) {
        this.resoList = (ListView) this.findViewById(R.id.lv_reso);
        this.adapter = new ResolutionAdapter(this, type);
        // Type 0 takes its list from j(); any other type, including the default -1, takes it from
        // i().
        if (type == 0) {
            this.resolutions = a_2.j();
        } else {
            this.resolutions = a_2.i();
        }
        // The last entry equal to currentSize is marked; with no match the index stays 0.
        for (int i = 0; i < this.resolutions.size(); i++) {
            if (this.resolutions.get(i).equals(currentSize)) {
                this.selectedIndex = i;
            }
        }
        this.adapter.setSelectedIndex(this.selectedIndex);
        this.resoList.setAdapter(this.adapter);
        this.resoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                ResolutionActivity.this.adapter.setSelectedIndex(position);
                ResolutionActivity.this.adapter.notifyDataSetChanged();
                ResolutionActivity.this.selectedSize = ResolutionActivity.this.resolutions.get(position);
                ResolutionActivity.this.saveSize();
                // The caller reloads on its request code, and result 1 is set only on this path.
                ResolutionActivity.this.setResult(1);
                ResolutionActivity.this.finish();
            }
        });
        this.descText = (TextView) this.findViewById(R.id.tv_desc);
        String typeDesc = null;
        String cameraDesc = null;
        if (type == 0) {
            typeDesc = this.getString(R.string.video_resolution);
        } else {
            typeDesc = this.getString(R.string.picture_resolution);
        }
        if (this.isFrontCamera()) {
            cameraDesc = this.getString(R.string.Front);
        } else {
            cameraDesc = this.getString(R.string.Rear);
        }
        // Camera label followed by type label, with nothing between them.
        this.descText.setText(String.format("%s%s", cameraDesc, typeDesc));
    }

    // Stores the chosen size as "WIDTHxHEIGHT" for the current camera and type (1 = picture).
    private void saveSize() {
        SharedPreferences.Editor editor = prefs.edit();
        String sizeStr = this.selectedSize.a() + "x" + this.selectedSize.b();
        if (this.isFrontCamera()) {
            // Only type 1 goes to the picture keys here, so type 0 and -1 are both stored as video
            // sizes.
            if (this.type == 1) {
                editor.putString("front_picture_size", sizeStr);
                editor.apply();
            } else {
                editor.putString("front_video_size", sizeStr);
                editor.apply();
            }
        } else {
            if (type == 1) {
                editor.putString("back_picture_size", sizeStr);
                editor.apply();
            } else {
                editor.putString("back_video_size", sizeStr);
                editor.apply();
            }
        }
    }

    private boolean isFrontCamera() {
        // Any facing other than back counts as front.
        return a_2.a != Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_resolution);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // -1 when the extra is missing.
        this.type = this.getIntent().getIntExtra("type", -1);
        String currentSizeStr = this.getIntent().getStringExtra("size");
        // The "size" extra must have the form "<n>x<n>"; for example "1920x1080" splits into 1920
        // and 1080.
        String[] ss = currentSizeStr.split("x");
        this.currentSize = new d(Integer.parseInt(ss[0]), Integer.parseInt(ss[1]));
        this.setupList(type);
    }


}
