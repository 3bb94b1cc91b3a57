/*
 * Shows photos in a full-screen pager that can zoom and share or delete the current photo.
 * onCreate builds one PhotoView per path up front, and the adapter returns those prebuilt views.
 * Returning POSITION_NONE makes notifyDataSetChanged rebuild the pages after a deletion. Share and
 * delete both read the pager's current item, and delete removes from the path list and view list
 * together to keep them aligned.
 */
package www.promobile.stabilizer.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import utils.common.MediaFileHelper;

import www.promobile.stabilizer.R;
import www.promobile.stabilizer.version.MediaFiles;
import www.promobile.stabilizer.view.PhotoView;

@SuppressLint("WrongConstant")
public class PlayPictureActivity extends AppCompatActivity
        implements View.OnClickListener {
    /**
     * The same list object as MediaFiles.photoPaths, not a copy, so deletions here also shrink
     * that shared list.
     */
    private List<String> picturePaths;
    /**
     * Parallel to picturePaths: index i holds the view loaded from path i.
     */
    private List<ImageView> pageViews = new ArrayList<>();
    /**
     * Read from the "position" intent extra, which defaults to 0.
     */
    private int startPosition;
    private ViewPager viewPager;
    private ImageView shareItem;
    private ImageView deleteItem;
    private PagerAdapter pagerAdapter;

    /**
     * Must run after setContentView, since it looks the buttons up in the inflated layout.
     */
    private void initButtons(){
        shareItem = (ImageView) findViewById(R.id.share_item);
        shareItem.setOnClickListener(this);
        deleteItem = (ImageView) findViewById(R.id.delete_item);
        deleteItem.setOnClickListener(this);
    }

    private void sharePicture(){
        // The path comes from the pager's current item on each call, so it always follows the page
        // on screen.
        int index = viewPager.getCurrentItem();
        String currentPath = picturePaths.get(index);
        final OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        oks.setTitle("SAMPLECAM");
        oks.setTitleUrl("http://www.samplecam.example");
        oks.setText("SAMPLECAM: make your life more wonderful!");
        oks.setImagePath(currentPath);
        oks.setUrl("http://www.samplecam.example");
        oks.setSite("SAMPLECAM");
        oks.setSiteUrl("http://www.samplecam.example");
        oks.show(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.share_item:
                sharePicture();
                break;
            case R.id.delete_item:
                new AlertDialog.Builder(PlayPictureActivity.this)
                        .setMessage(R.string.delete_this_photo)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The existence check only guards deleting the file; the list
                                // entries are removed either way.
                                if (new File(picturePaths.get(viewPager.getCurrentItem())).exists()) {
                                    MediaFileHelper.getInstance(PlayPictureActivity.this).deleteFile(picturePaths.get(viewPager.getCurrentItem()));
                                    Toast.makeText(PlayPictureActivity.this, R.string.delete_success, Toast.LENGTH_SHORT).show();
                                }
                                // Both removals read the same current item, since the adapter
                                // isn't notified until afterwards. For example, with four photos
                                // on page 1, both lists lose index 1 and keep three aligned
                                // entries.
                                picturePaths.remove(viewPager.getCurrentItem());
                                pageViews.remove(viewPager.getCurrentItem());
                                // When the last photo is gone the screen closes instead of showing
                                // an empty pager.
                                if (pageViews.size() > 0) {
                                    pagerAdapter.notifyDataSetChanged();
                                } else{
                                    finish();
                                    return;
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_pic);
        startPosition = getIntent().getIntExtra("position", 0);
        viewPager = (ViewPager) findViewById(R.id.vp_preview);
        // Shares the list with MediaFiles instead of copying it, so every removal in the delete
        // handler shows up there as well.
        picturePaths = MediaFiles.photoPaths;

        for (int i = 0; i < picturePaths.size(); i++) {

            // Each page is a PhotoView prepared with initView and loadSettings before Glide loads
            // the image into it.
            PhotoView view = new PhotoView(this);
            view.initView();
            view.loadSettings();
            Glide.with(this)
                    .load(picturePaths.get(i))
                    .into(view);

            pageViews.add(view);
        }
        pagerAdapter = new PagerAdapter() {
            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes the pager drop and recreate all pages on
                // notifyDataSetChanged, so deleted pages disappear.
                return POSITION_NONE;
            }

            @Override
            public int getCount() {
                // Counts the views; the delete handler keeps this equal to the number of paths.
                return pageViews.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pageViews.get(position));
                return pageViews.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The pager passes the old position after a deletion, so the page object itself is
                // removed rather than the list entry at that index.
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        };

        viewPager.setAdapter(pagerAdapter);

        // A negative extra is ignored and the pager stays on its first page.
        if (startPosition >= 0) {
            viewPager.setCurrentItem(startPosition);
        }
        // The buttons are wired last, once the pager and adapter exist for share and delete to
        // use.
        initButtons();
    }
}
