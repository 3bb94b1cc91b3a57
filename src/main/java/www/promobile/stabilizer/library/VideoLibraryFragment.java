/*
 * Lists the camera directory's video files in a grid, starts the video player on a tap, and
 * removes videos either singly through a long-press overlay or in bulk through a select mode
 * driven by the options menu. The fragment keeps the path list, the selection, a cached video
 * count and the select-mode flag. The inner adapter reads these on each bind, and menu handlers
 * and cell listeners update them and then redraw through notifyDataSetChanged. onResume reloads
 * the list when it is empty or when the count on disk differs from the cached count. The menu is
 * attached only while the page is visible, and its items switch between multi-select and delete as
 * the selection fills or empties.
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
import www.promobile.stabilizer.activity.PlayVideoActivity;
import www.promobile.stabilizer.version.MediaFiles;

/**
 * Manage video files
 **/

public class VideoLibraryFragment extends Fragment {
    /**
     * When true, each cell shows a checkbox; the multi-select item sets it, and delete or cancel
     * clears it.
     */
    private boolean selectMode;
    /**
     * Video paths in grid order; after a reload in onResume this field refers to
     * MediaFiles.videoPaths.
     */
    private List<String> videoPaths = new ArrayList<String>();
    /**
     * Video count on disk at the last reload, lowered here for each removed path so onResume can
     * detect outside changes.
     */
    private int videoCount;
    /**
     * Paths ticked in select mode; when non-empty, the menu offers delete instead of multi-select.
     */
    private List<String> selectedPaths = new ArrayList<String>();
    private VideoAdapter adapter = new VideoAdapter();
    private GridView gridView;

    /**
     * Static so a title can be read from string resources without an instance.
     */
    public static CharSequence getTitle(Context context) {
        return context.getText(R.string.library_video_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout params are not resolved against the
        // container.
        View view = inflater.inflate(R.layout.fragment_video, null);
        gridView = (GridView) view.findViewById(R.id.grid_view_video);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (position >= 0) {
                    Intent intent = new Intent(getActivity(), PlayVideoActivity.class);
                    // Passes the file path itself, so the player does not depend on list order.
                    intent.putExtra("path", videoPaths.get(position));
                    startActivity(intent);
                }
            }
        });

        // The long press is consumed, so the tap listener does not also start the player.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (position >= 0) {
                    view.findViewById(R.id.vid_item).setVisibility(View.GONE);
                    view.findViewById(R.id.delete_item).setVisibility(View.VISIBLE);
                }
                return true;
            }
        });

        // Pull-to-refresh frame with an animated text header; its top padding is 15 raw pixels,
        // while the bottom padding is converted from dp.
        final PtrFrameLayout ptrFrameLayout = (PtrFrameLayout) view.findViewById(R.id.material_style_ptr_frame);
        final StoreHouseHeader header = new StoreHouseHeader(getContext());
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setPadding(0, 15, 0, DensityUtils.dpToPx(getActivity(), 10));
        header.initWithString("Y-O-U-C-A-N");
        // The header stays at least 1000 ms while loading and closes over 2500 ms.
        ptrFrameLayout.setLoadingMinTime(1000);
        ptrFrameLayout.setDurationToCloseHeader(2500);
        ptrFrameLayout.setHeaderView(header);
        ptrFrameLayout.addPtrUIHandler(header);
        // A refresh is allowed only when the grid is scrolled to the top.
        ptrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {

                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                frame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // After 1000 ms, the grid is redrawn from the current list and the header
                        // closes; nothing is reloaded from disk.
                        adapter.notifyDataSetChanged();
                        frame.refreshComplete();
                    }
                }, 1000);
            }
        });
        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Rerun after each checkbox click through supportInvalidateOptionsMenu, so the item shown
        // tracks whether the selection is empty.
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
        // media_setting must define the multi_select, delete_select and cancel ids used here and
        // in the handlers.
        inflater.inflate(R.menu.media_setting, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reports every item as handled, including ids with no case.
        switch (item.getItemId()) {
            case R.id.multi_select:
                selectMode = true;
                adapter.notifyDataSetChanged();
                break;

            case R.id.delete_select:
                // A file already gone is not deleted, but its path still leaves the list and the
                // count. Example: with 4 selected, videoPaths and videoCount both drop by 4.
                for (String file : selectedPaths) {
                    File checkFile = new File(file);
                    if (checkFile.exists()) {
                        MediaFileHelper.getInstance(getActivity()).deleteFile(file);
                    }
                    videoPaths.remove(file);
                    videoCount--;
                }
                // Clearing the selection before the redraw brings every checkbox back hidden and
                // unchecked.
                selectedPaths.clear();
                Toast.makeText(getActivity(), "file deleted!", Toast.LENGTH_SHORT).show();
                selectMode = false;
                adapter.notifyDataSetChanged();
                break;

            // Drops the selection and the checkboxes without touching any file.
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
        // Only the page the user sees adds its items to the menu.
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

        // Example: if videoCount is 5 and the directory now counts 7 videos, the list is reloaded;
        // deletions made here keep both counts equal.
        if (videoPaths.size() == 0 || videoCount != MediaFiles.countVideos(MediaFiles.getMagicCameraDirectory())) {
            videoPaths.clear();
            // refreshVideos rebuilds MediaFiles.videoPaths, which this fragment then adopts.
            MediaFiles.refreshVideos();
            videoPaths = MediaFiles.videoPaths;
            videoCount = MediaFiles.countVideos(MediaFiles.getMagicCameraDirectory());
            // Setting the adapter again forces every cell to be rebuilt from the new list.
            gridView.setAdapter(adapter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        setHasOptionsMenu(false);
    }


    /**
     * Binds each video path to a cell by reading the fragment's fields directly, so every change
     * must be followed by notifyDataSetChanged.
     */
    public class VideoAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return videoPaths.size();
        }

        @Override
        public Object getItem(int i) {
            return videoPaths.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is the position, so it changes when an earlier video is removed.
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup group) {
            final VideoViewHolder holder;
            // Cells are inflated once and reused, and their child views are cached in a holder
            // stored as the view's tag.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(group.getContext());
                view = inflater.inflate(R.layout.gridview_item_video, group, false);
                holder = new VideoViewHolder();
                holder.nameView = (TextView) view.findViewById(R.id.grid_name);
                holder.imageView = (ImageView) view.findViewById(R.id.grid_videoview);
                holder.deleteButton = (Button) view.findViewById(R.id.delete);
                holder.deleteLayout = (LinearLayout) view.findViewById(R.id.delete_item);
                holder.checkBox = (CheckBox) view.findViewById(R.id.cb_select);
                view.setTag(holder);
            } else {
                holder = (VideoViewHolder) view.getTag();
            }

            // A recycled view may still show the delete overlay a long press gave the item it held.
            view.findViewById(R.id.vid_item).setVisibility(View.VISIBLE);
            holder.deleteLayout.setVisibility(View.GONE);
            // Both the visibility and the checked state are set on every bind, because a reused
            // cell still carries the previous item's checkbox state.
            if (selectMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }

            if (selectedPaths.contains(videoPaths.get(position))) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }

            // Replaced on each bind so it toggles the path now at this position; invalidating the
            // menu makes it show or hide delete.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedPaths.contains(videoPaths.get(position))) {
                        selectedPaths.remove(videoPaths.get(position));
                    } else {
                        selectedPaths.add(videoPaths.get(position));
                    }

                    getActivity().supportInvalidateOptionsMenu();
                }
            });

            // Glide builds the cell image from the local video path, given as a file URI.
            Glide.with(getActivity()).load("file://" + videoPaths.get(position)).into(holder.imageView);
            // Kept so the listeners can restore this cell's normal look.
            final View finalView = view;
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The toast and the file deletion happen only if the file exists, but the path
                    // and the count are lowered regardless.
                    File checkFile = new File(videoPaths.get(position));
                    if (checkFile.exists()) {
                        Toast.makeText(getActivity(), "file deleted!", Toast.LENGTH_SHORT).show();
                        MediaFileHelper.getInstance(getActivity()).deleteFile(videoPaths.get(position));
                    }
                    videoPaths.remove(position);
                    videoCount--;
                    adapter.notifyDataSetChanged();

                    // The cell will show whichever video moves into this position, so the overlay
                    // is hidden.
                    finalView.findViewById(R.id.vid_item).setVisibility(View.VISIBLE);
                    finalView.findViewById(R.id.delete_item).setVisibility(View.GONE);
                }
            });

            // A tap on the overlay outside its delete button closes it without deleting.
            holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finalView.findViewById(R.id.vid_item).setVisibility(View.VISIBLE);
                    finalView.findViewById(R.id.delete_item).setVisibility(View.GONE);
                }
            });

            return view;
        }
        class VideoViewHolder {
            ImageView imageView;
            TextView nameView;
            Button deleteButton;
            LinearLayout deleteLayout;
            CheckBox checkBox;
        }
    }
}
