/*
 * Drives the Photos and Videos tabs of MainActivity through a MediaRun, which creates photo and
 * video files in its folder, starts the activity and switches tabs. Tests read the grids' adapters
 * and visible children and act through the toolbar menu, calling idle after each menu action so
 * its effects show. They check order, multi-select delete, a folder that cannot be made, and that
 * a long-pressed tile's delete button does not come back on a recycled view.
 */
package www.promobile.stabilizer.library;

import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import www.promobile.stabilizer.MediaRun;
import www.promobile.stabilizer.R;
import www.promobile.stabilizer.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static www.promobile.stabilizer.GimbalLink.idle;

/**
 * The Photos and Videos pages of MainActivity and their menu.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryPagesTest {

    /**
     * Closed after each test by tearDown.
     */
    private final MediaRun run = new MediaRun();

    @After
    public void tearDown() {
        run.close();
    }

    /** The one item with that id in the toolbar's menu; null when there is none. */
    private MenuItem menuItem(int id) {
        Menu menu = ((Toolbar) run.main.get().findViewById(R.id.toolbar)).getMenu();
        MenuItem found = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == id) {
                // A second match fails the test instead of returning either item.
                assertNull("the menu holds the item twice", found);
                found = menu.getItem(i);
            }
        }
        return found;
    }

    private void menu(int id) {
        ((Toolbar) run.main.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        // Runs the work the action posted before the test reads the result.
        idle();
    }

    private static View checkBox(GridView grid, int position) {
        // getChildAt indexes visible children, so the position must be on screen.
        return grid.getChildAt(position).findViewById(R.id.cb_select);
    }

    @Test
    public void photosPageListsNewestFirstAndMultiSelectDeletesTheChosen() throws Exception {
        String first = run.photo("20240501 120001");
        String second = run.photo("20240501 120004");
        String third = run.photo("20240501 120007");
        // A video too, so the Photos page must list only the three photos.
        run.video("20240501 120009");
        MainActivity main = run.startMain();
        // Before the Photos tab is chosen the menu has no multi_select item.
        assertNull(menuItem(R.id.multi_select));

        run.tab(R.id.tab_photo);
        GridView photos = (GridView) main.findViewById(R.id.grid_view_pic);
        assertEquals(3, photos.getAdapter().getCount());
        // The last photo made is listed first, the first made last.
        assertEquals(third, photos.getAdapter().getItem(0));
        assertEquals(second, photos.getAdapter().getItem(1));
        assertEquals(first, photos.getAdapter().getItem(2));
        assertTrue(menuItem(R.id.multi_select).isVisible());
        // delete_select stays hidden until multi-select is on.
        assertFalse(menuItem(R.id.delete_select).isVisible());

        menu(R.id.multi_select);
        assertEquals(View.VISIBLE, checkBox(photos, 0).getVisibility());
        // Selects items 0 and 2, the newest and the oldest photo.
        checkBox(photos, 0).performClick();
        checkBox(photos, 2).performClick();
        idle();
        // While items are selected, multi_select is hidden.
        assertFalse(menuItem(R.id.multi_select).isVisible());
        menu(R.id.delete_select);
        assertFalse(new File(third).exists());
        assertFalse(new File(first).exists());
        assertTrue(new File(second).exists());
        assertEquals(1, photos.getAdapter().getCount());
        assertEquals(second, photos.getAdapter().getItem(0));
        // After the delete the page leaves multi-select, so the remaining tile's check box is
        // hidden.
        assertEquals(View.GONE, checkBox(photos, 0).getVisibility());

        // On the Videos page the one menu is the Videos page's own.
        run.tab(R.id.tab_video);
        GridView videos = (GridView) main.findViewById(R.id.grid_view_video);
        assertEquals(1, videos.getAdapter().getCount());
        // The Videos page's multi_select shows check boxes on the video grid and leaves the photo
        // grid alone.
        menu(R.id.multi_select);
        assertEquals(View.VISIBLE, checkBox(videos, 0).getVisibility());
        assertEquals(View.GONE, checkBox(photos, 0).getVisibility());
    }

    @Test
    public void firstLaunchWithoutTheFolderDoesNotCrashAndListsOnceStorageIsThere() throws Exception {
        // Before storage access the folder can be neither found nor made; here the pictures folder
        // leads into /proc, where no folder can be made.
        File pictures = run.folder.getParentFile();
        // Deletes the folder and then its parent, which must be empty, so a link can take the
        // parent's place.
        assertTrue(run.folder.delete() && pictures.delete());
        Files.createSymbolicLink(pictures.toPath(), Paths.get("/proc"));
        MainActivity main = run.startMain();
        run.tab(R.id.tab_photo);
        GridView photos = (GridView) main.findViewById(R.id.grid_view_pic);
        // With no folder the page shows an empty grid instead of crashing.
        assertEquals(0, photos.getAdapter().getCount());

        // Removing the link and making the folder stand for storage becoming available.
        assertTrue(pictures.delete() && run.folder.mkdirs());
        String photo = run.photo("20240501 120001");
        // Pausing and resuming the activity is what makes the page list again.
        run.main.pause().resume();
        idle();
        assertEquals(1, photos.getAdapter().getCount());
        assertEquals(photo, photos.getAdapter().getItem(0));
    }

    /**
     * Long-presses the first tile of a page, then scrolls the grid on by two rows, so that the
     * tile's view is used again for a later item: then no tile on screen offers delete.
     */
    private void longPressTheFirstTileAndScroll(int tab, int grid) {
        run.startMain();
        run.tab(tab);
        GridView tiles = (GridView) run.main.get().findViewById(grid);
        View first = tiles.getChildAt(0);
        // As the grid calls it once a press on the tile lasts (time does not run on in this run).
        tiles.getOnItemLongClickListener().onItemLongClick(tiles, first, 0, tiles.getItemIdAtPosition(0));
        // The long-pressed tile shows its delete button.
        assertEquals(View.VISIBLE, first.findViewById(R.id.delete_item).getVisibility());

        // Scrolling by two tile heights moves the grid on by at least one row, so tile views get
        // reused.
        tiles.scrollListBy(2 * first.getHeight());
        assertTrue(tiles.getFirstVisiblePosition() > 0);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            assertEquals(View.GONE, tiles.getChildAt(i).findViewById(R.id.delete_item).getVisibility());
        }
    }

    @Test
    public void aPhotoTileLongPressedAndScrolledAwayLeavesNoDeleteOnAnother() throws Exception {
        // Eighteen photos, one per second, which the test needs to fill more than the screen so
        // the grid can scroll.
        for (int second = 10; second < 28; second++) {
            run.photo("20240501 1200" + second);
        }
        longPressTheFirstTileAndScroll(R.id.tab_photo, R.id.grid_view_pic);
    }

    @Test
    public void aVideoTileLongPressedAndScrolledAwayLeavesNoDeleteOnAnother() throws Exception {
        // Eighteen videos, one per second, which the test needs to fill more than the screen so
        // the grid can scroll.
        for (int second = 10; second < 28; second++) {
            run.video("20240501 1200" + second);
        }
        longPressTheFirstTileAndScroll(R.id.tab_video, R.id.grid_view_video);
    }
}
