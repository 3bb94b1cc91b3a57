/*
 * Displays the activity_version layout and sets its tv_version text view to the R.string.version
 * resource; the activity does nothing else.
 */
package www.promobile.stabilizer.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import www.promobile.stabilizer.R;

public class VersionActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_version);
        TextView v = (TextView) findViewById(R.id.tv_version);
        v.setText(R.string.version);
    }
}
