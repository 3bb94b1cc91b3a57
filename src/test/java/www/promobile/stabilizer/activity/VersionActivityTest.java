/*
 * Builds the version screen through create, start and resume with Robolectric.setupActivity, and
 * checks that its tv_version view shows the version string resource unchanged.
 */
package www.promobile.stabilizer.activity;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import www.promobile.stabilizer.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class VersionActivityTest {

    @Test
    public void showsTheVersion() {
        VersionActivity activity = Robolectric.setupActivity(VersionActivity.class);
        TextView version = (TextView) activity.findViewById(R.id.tv_version);
        assertEquals(activity.getString(R.string.version), version.getText().toString());
    }
}
