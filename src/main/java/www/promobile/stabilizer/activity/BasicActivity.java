/*
 * Keeps the last known availability in a field. The field is seeded in onCreate and updated by a
 * receiver registered for connectivity broadcasts until onDestroy. Subclasses override onNetChange
 * to react.
 */
package www.promobile.stabilizer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import utils.network.NetWorkUtil;

/**
 * Base activity that watches connectivity while it exists and tells the subclass through
 * onNetChange each time the network comes or goes.
 */
public class BasicActivity extends AppCompatActivity {
    /**
     * The last state that was read or reported. Each broadcast is compared with it, so repeated
     * broadcasts of the same state are ignored.
     */
    private boolean mNetAvailable;

    private BroadcastReceiver mNetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a change is reported, so the sticky broadcast on registering passes silently.
            boolean available = NetWorkUtil.isNetworkAvailable(context);
            if (available != mNetAvailable) {
                mNetAvailable = available;
                onNetChange(available);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Seeding the field before registering gives the first broadcast a current value to be
        // compared against.
        mNetAvailable = NetWorkUtil.isNetworkAvailable(this);
        registerReceiver(mNetReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register in onCreate; unregistering a receiver that is not registered
        // throws.
        unregisterReceiver(mNetReceiver);
        super.onDestroy();
    }

    /**
     * Called on the main thread with the new state only when it differs from the last one. Empty
     * by default.
     */
    public void onNetChange(boolean isNetAvailable) {
    }
}
