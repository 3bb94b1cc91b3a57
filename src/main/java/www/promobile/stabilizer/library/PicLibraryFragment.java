/*
 * Shows the image files of the camera directory in a grid, opens the picture viewer on a tap, and
 * deletes pictures either one at a time through a long-press overlay or several at once through a
 * menu-driven select mode. The fragment owns the path list, the selection list, a cached file
 * count and the select-mode flag. The inner adapter reads all of these on every bind, while menu
 * handlers and cell listeners change them and then call notifyDataSetChanged to redraw. onResume
 * reloads the paths when the list is empty or the image count on disk no longer matches the cached
 * count. The options menu is attached only while this page is visible, and it shows either
 * multi-select or delete depending on whether anything is selected.
 */
package www.promobile.stabilizer.library;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.StoreHouseHeader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import utils.common.MediaFileHelper;
import utils.display.DensityUtils;

import www.promobile.stabilizer.R;
import www.promobile.stabilizer.activity.PlayPictureActivity;
import www.promobile.stabilizer.version.MediaFiles;

/**
 * Manage picture files
 **/

public class PicLibraryFragment extends Fragment {

    /**
     * Image paths in grid order; once onResume reloads, this field refers to MediaFiles.photoPaths
     * rather than the list created here.
     */
    private List<String> picPaths = new ArrayList<String>();
    /**
     * Paths ticked in select mode; a non-empty list makes onPrepareOptionsMenu show delete in
     * place of multi-select.
     */
    private List<String> selectedPaths = new ArrayList<String>();
    private PicAdapter adapter = new PicAdapter();
    private GridView gridView;

    /**
     * Image count on disk at the last reload, lowered by one for each path removed here, so
     * onResume can tell when files changed outside this screen.
     */
    private int picCount;
    /**
     * When true, every cell shows its checkbox; set by the multi-select item and cleared by delete
     * or cancel.
     */
    private boolean selectMode;

    /**
     * Static so a title can be read from string resources without creating the fragment.
     */
    public static CharSequence getTitle(Context context) {
        return context.getText(R.string.library_pic_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so the root's layout params are not resolved against the
        // container.
        View view = inflater.inflate(R.layout.fragment_pic, null);
        gridView = (GridView) view.findViewById(R.id.grid_view_pic);
        gridView.setAdapter(adapter);

        // Only the grid position is passed, so the viewer must index the same ordered picture list
        // to show the tapped image.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (position >= 0) {
                    Intent gridIntent = new Intent(getActivity(), PlayPictureActivity.class);
                    gridIntent.putExtra("position", position);
                    getActivity().startActivity(gridIntent);
                }
            }
        });


        // Returning true consumes the long press, so the tap listener does not also open the
        // viewer.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (position >= 0) {
                    view.findViewById(R.id.pic_item).setVisibility(View.GONE);
                    view.findViewById(R.id.delete_item).setVisibility(View.VISIBLE);
                }
                return true;
            }
        });


        // Pull-to-refresh frame with an animated text header; the header padding is converted from
        // dp to pixels.
        final PtrFrameLayout frameLayout = (PtrFrameLayout) view.findViewById(R.id.store_house_ptr_frame);
        final StoreHouseHeader header = new StoreHouseHeader(getContext());
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setPadding(0, DensityUtils.dpToPx(getActivity(), 15), 0, DensityUtils.dpToPx(getActivity(), 10));
        header.initWithString("JUST FLY");

        // The header stays at least 1000 ms while loading and takes 2500 ms to close.
        frameLayout.setLoadingMinTime(1000);
        frameLayout.setDurationToCloseHeader(2500);
        frameLayout.setHeaderView(header);
        frameLayout.addPtrUIHandler(header);
        // Plays one refresh animation about 100 ms after the view is built.
        frameLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                frameLayout.autoRefresh(false);
            }
        }, 100);
        // A pull starts a refresh only when the grid is at its top; the refresh loads nothing and
        // just closes the header after 1000 ms.
        frameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                frame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        frame.refreshComplete();
                    }
                }, 1000);
            }
        });
        return view;
    }


    // options interface

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Rerun after each checkbox click through supportInvalidateOptionsMenu, so the visible
        // item follows the selection size.
        if (selectedPaths.size() > 0) {
            menu.findItem(R.id.multi_select).setVisible(false);
            menu.findItem(R.id.delete_select).setVisible(true);
        } else {
            menu.findItem(R.id.multi_select).setVisible(true);
            menu.findItem(R.id.delete_select).setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // media_setting must contain the multi_select, delete_select and cancel items that the
        // methods below look up.
        inflater.inflate(R.menu.media_setting, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every id, handled or not.
        switch (item.getItemId()) {
            case R.id.multi_select:
                selectMode = true;
                adapter.notifyDataSetChanged();
                break;

            case R.id.delete_select:
                // A missing file is skipped, but its path still leaves the list and the count.
                // Example: with 3 selected and 1 already gone, 2 files are deleted, and both
                // picPaths and picCount drop by 3.
                for (String file : selectedPaths) {
                    File checkFile = new File(file);
                    if (checkFile.exists()) {
                        MediaFileHelper.getInstance(getActivity()).deleteFile(file);
                    }
                    picPaths.remove(file);
                    picCount--;
                }
                // Selection and mode are reset before the redraw, so every checkbox comes back
                // hidden and unchecked.
                selectedPaths.clear();
                Toast.makeText(getActivity(), "file deleted!", Toast.LENGTH_SHORT).show();
                selectMode = false;
                adapter.notifyDataSetChanged();
                break;

            // Leaves every file in place and only drops the selection and the checkboxes.
            case R.id.cancel:
                selectedPaths.clear();
                selectMode = false;
                adapter.notifyDataSetChanged();
                break;
        }

        return true;
    }


    @Override
    public void setUserVisibleHint(boolean visible) {
        // The menu follows this visibility hint, so only the page on screen contributes its items.
        super.setUserVisibleHint(visible);
        if (visible) {
            setHasOptionsMenu(true);
        } else {
            setHasOptionsMenu(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the page on screen adds its menu items; a page resumed beside it stays silent.
        setHasOptionsMenu(getUserVisibleHint());

        // Example: if picCount is 10 and the directory now holds 12 images, the list is reloaded.
        // A deletion made here lowers picCount to match the disk, so it does not force a reload.
        if (picPaths.size() == 0 || picCount != MediaFiles.countImages(MediaFiles.getMagicCameraDirectory())) {
            picPaths.clear();
            // refreshPhotos rebuilds MediaFiles.photoPaths, which is then adopted as this
            // fragment's list.
            MediaFiles.refreshPhotos();
            picPaths = MediaFiles.photoPaths;
            picCount = MediaFiles.countImages(MediaFiles.getMagicCameraDirectory());
            // Setting the adapter again makes the grid rebuild every cell from the new list.
            gridView.setAdapter(adapter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        setHasOptionsMenu(false);
    }

    /**
     * Binds each path to a cell by reading the fragment's fields directly, so any change to them
     * needs notifyDataSetChanged.
     */
    public class PicAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return picPaths.size();
        }


        @Override
        public Object getItem(int i) {
            return picPaths.get(i);
        }


        @Override
        public long getItemId(int i) {
            // The id is the position, so ids shift when an earlier item is removed.
            return i;
        }


        @Override
        public View getView(final int position, View view, ViewGroup group) {

            final PicViewHolder holder;
            // A cell is inflated once and then recycled, and its child views are cached in a
            // holder stored as the view's tag.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(group.getContext());
                view = inflater.inflate(R.layout.gridview_item_pic, group, false);
                holder = new PicViewHolder();
                holder.imageView = (ImageView) view.findViewById(R.id.grid_imageview);
                holder.nameView = (TextView) view.findViewById(R.id.grid_name);
                holder.deleteButton = (Button) view.findViewById(R.id.delete);
                holder.deleteLayout = (LinearLayout) view.findViewById(R.id.delete_item);
                holder.checkBox = (CheckBox) view.findViewById(R.id.cb_select);

                view.setTag(holder);
            } else {
                holder = (PicViewHolder) view.getTag();
            }

            // A recycled view may still show the delete overlay a long press gave the item it held.
            view.findViewById(R.id.pic_item).setVisibility(View.VISIBLE);
            holder.deleteLayout.setVisibility(View.GONE);
            // State is set on every bind, because a recycled cell keeps the checkbox state of the
            // item it showed before.
            if (selectMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }
            if (selectedPaths.contains(picPaths.get(position))) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            // Replaced on each bind, so the listener toggles the path at this cell's current
            // position.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedPaths.contains(picPaths.get(position))) {
                        selectedPaths.remove(picPaths.get(position));
                    } else {
                        selectedPaths.add(picPaths.get(position));
                    }

                    getActivity().supportInvalidateOptionsMenu();
                }
            });

            // Glide loads the thumbnail from the local path, given as a file URI.
            Glide.with(getActivity()).load("file://" + picPaths.get(position)).into(holder.imageView);
            // Captured so the listeners below can restore this cell's normal look.
            final View finalView = view;
            // The toast and the deletion happen only if the file exists, but the path is removed
            // and the count lowered in either case.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    File checkFile = new File(picPaths.get(position));
                    if (checkFile.exists()) {
                        Toast.makeText(getActivity(), "file deleted!", Toast.LENGTH_SHORT).show();
                        MediaFileHelper.getInstance(getActivity()).deleteFile(picPaths.get(position));
                    }
                    picPaths.remove(position);
                    picCount--;
                    adapter.notifyDataSetChanged();

                    // The cell is about to show the item that moves into this position, so its
                    // overlay is hidden again.
                    finalView.findViewById(R.id.pic_item).setVisibility(View.VISIBLE);
                    finalView.findViewById(R.id.delete_item).setVisibility(View.GONE);
                }
            });


            // Tapping the overlay outside its delete button closes it without deleting anything.
            holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finalView.findViewById(R.id.pic_item).setVisibility(View.VISIBLE);
                    finalView.findViewById(R.id.delete_item).setVisibility(View.GONE);
                }
            });

            return view;
        }


        class PicViewHolder {
            ImageView imageView;
            TextView nameView;
            Button deleteButton;
            LinearLayout deleteLayout;
            CheckBox checkBox;
        }
    }
}
