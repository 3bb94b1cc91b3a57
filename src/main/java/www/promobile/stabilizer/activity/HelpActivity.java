/*
 * Shows the static help layout and nothing more; it reads no extras and returns no result.
 */
package www.promobile.stabilizer.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import www.promobile.stabilizer.R;

public class HelpActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
