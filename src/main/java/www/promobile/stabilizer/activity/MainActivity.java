/*
 * Keeps the tabs and the pager in step both ways. A tab click jumps the pager and lights only that
 * tab, while dragging the pager fades the icons of the two pages it sits between. All five pages
 * stay alive once created. The service is bound in onCreate and unbound in onDestroy; the
 * connection callbacks do nothing, so the binding only keeps the auto-created service running
 * while the activity lives.
 */
package www.promobile.stabilizer.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import www.promobile.stabilizer.R;
import www.promobile.stabilizer.adapter.MenuAdapter;
import www.promobile.stabilizer.fragment.DeviceFragment;
import www.promobile.stabilizer.library.PicLibraryFragment;
import www.promobile.stabilizer.library.VideoLibraryFragment;
import www.promobile.stabilizer.services.DeviceManageService;
import www.promobile.stabilizer.settings.SettingFragment;
import www.promobile.stabilizer.view.ChangeColorIconWithTextView;
import www.promobile.stabilizer.view.PageChangeListener;

/**
 * The launcher: a toolbar, one pager of the Device, Photos, Videos, Gimbal and Me pages, and a
 * tab per page whose colour follows the pager. It binds DeviceManageService for as long as it
 * lives.
 */
public class MainActivity extends AppCompatActivity implements DeviceFragment.PositionChangeListener,
        PageChangeListener, View.OnClickListener {

    /**
     * Order matters: index i is both the tab view and the page that getItem(i) returns.
     */
    private static final int[] TAB_IDS = {R.id.tab_device, R.id.tab_photo, R.id.tab_video, R.id.tab_setting, R.id.tab_me};
    /**
     * Filled in onCreate from TAB_IDS, in the same order.
     */
    private final ChangeColorIconWithTextView[] tabs = new ChangeColorIconWithTextView[TAB_IDS.length];
    private ViewPager viewPager;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        bindService(new Intent(this, DeviceManageService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // A limit of length - 1, here 4, keeps every page's fragment alive once created, so
        // switching tabs never rebuilds a page.
        viewPager.setOffscreenPageLimit(TAB_IDS.length - 1);
        // FragmentPagerAdapter calls getItem only the first time a page is needed; after that the
        // fragment manager reuses the instance it holds.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new DeviceFragment();
                    case 1:
                        return new PicLibraryFragment();
                    case 2:
                        return new VideoLibraryFragment();
                    case 3:
                        return new SettingFragment();
                    // Reached only for position 4, the last tab.
                    default:
                        return new MenuFragment();
                }
            }

            @Override
            public int getCount() {
                return TAB_IDS.length;
            }
        });
        viewPager.addOnPageChangeListener(this);
        for (int i = 0; i < TAB_IDS.length; i++) {
            tabs[i] = (ChangeColorIconWithTextView) findViewById(TAB_IDS[i]);
            tabs[i].setOnClickListener(this);
        }
        // Lights the first tab to match the pager's initial page 0.
        tabs[0].setIconAlpha(1.0f);
    }

    @Override
    protected void onDestroy() {
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < TAB_IDS.length; i++) {
            // Every tab is set, so the clicked one ends at 1 and all the others at 0, whatever a
            // drag left behind.
            tabs[i].setIconAlpha(TAB_IDS[i] == v.getId() ? 1.0f : 0f);
            if (TAB_IDS[i] == v.getId()) {
                // false jumps straight to the page without the sliding animation.
                viewPager.setCurrentItem(i, false);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the page to the left of the drag, and positionOffset is how far the drag has
        // moved toward the next page. At offset 0 nothing changes, which also keeps position + 1
        // in range on the last page. Example: offset 0.3 between pages 1 and 2 sets tab 1 to 0.7
        // and tab 2 to 0.3.
        if (positionOffset > 0) {
            tabs[position].setIconAlpha(1 - positionOffset);
            tabs[position + 1].setIconAlpha(positionOffset);
        }
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPositionChanged(int newPosition) {
    }

    /**
     * The Me page: the menu list of MenuAdapter.
     */
    public static class MenuFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The list is built in code, with no layout file, and uses the activity as its
            // context.
            RecyclerView list = new RecyclerView(getActivity());
            list.setLayoutManager(new LinearLayoutManager(getActivity()));
            list.setAdapter(new MenuAdapter(getActivity()));
            return list;
        }
    }
}
