/*
 * Drives the video selection screen: its grid of media rows read from MediaStore, its drawer of
 * fixed filter entries followed by user galleries, its sort spinner, and each row's popup menu for
 * gallery, delete and rename. setUp creates three files and gives each a different date_added, so
 * that sort orders can be told apart. The grid loads behind a progress dialog, so every helper
 * that changes the list calls awaitLoad before the list is read. The chosen drawer entry and the
 * galleries survive into fresh screens, as the later start calls show.
 */
package video.format.converter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import app.player.library.MediaItem;
import com.video.converter.util.AlwaysSpinMe;
import mp.format.video.converter.pro.R;
import mp.format.video.converter.pro.TestMedia;
import mp.format.video.converter.pro.host.MediaHost;

@RunWith(RobolectricTestRunner.class)
public class SelectVideoActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File a;
    private File b;
    private File c;

    /** b.mp4 (2 s, 320x240, added an hour ago), a.mp4 (1 s, 160x120), c.mp3 (1 s, added two days ago). */
    @Before
    public void setUp() {
        MediaHost.install(RuntimeEnvironment.getApplication());
        File dir = tmp.getRoot();
        b = TestMedia.video(dir, "b.mp4", 2, 320, 240);
        a = TestMedia.video(dir, "a.mp4", 1, 160, 120);
        c = TestMedia.audio(dir, "c.mp3", 1);
        // date_added is in seconds, so milliseconds are divided by 1000. a is now, b is 3600 s
        // earlier and c is 172800 s (two days) earlier.
        long now = System.currentTimeMillis() / 1000;
        for (File f : new File[]{b, a, c}) {
            MediaHost.register(f);
            ContentValues added = new ContentValues();
            added.put("date_added", f == b ? now - 3600 : f == c ? now - 2 * 86400 : now);
            // Only rows whose _data equals the file's path are changed.
            RuntimeEnvironment.getApplication().getContentResolver().update(MediaStore.Files.getContentUri("external"),
                    added, "_data=?", new String[]{f.getPath()});
        }
    }

    static SelectVideoActivity start() {
        SelectVideoActivity activity = Robolectric.buildActivity(SelectVideoActivity.class).setup().get();
        awaitLoad();
        return activity;
    }

    /** Runs the main looper until the grid's load (shown by its progress dialog) is done. */
    static void awaitLoad() {
        // The dialog is taken once before waiting; if none is showing, the loop is skipped.
        Dialog progress = ShadowDialog.getLatestDialog();
        // At most 1000 rounds with 10 ms sleeps, about ten seconds in all, give the background
        // load time to post its result to the main looper.
        for (int i = 0; i < 1000 && progress != null && progress.isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last idle runs anything that the final dismissal queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("grid loaded", progress != null && progress.isShowing());
    }

    static List<String> grid(SelectVideoActivity activity) {
        GridView grid = activity.findViewById(R.id.VideogridView);
        List<String> names = new ArrayList<>();
        // A grid with no adapter yet yields an empty list.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            names.add(((MediaItem) grid.getAdapter().getItem(i)).title);
        }
        return names;
    }

    static List<String> drawer(SelectVideoActivity activity) {
        ListView menu = activity.findViewById(R.id.lv_menu_list);
        List<String> names = new ArrayList<>();
        // The first four drawer rows are the fixed entries, so only gallery names from position 4
        // on are collected.
        for (int i = 4; i < menu.getCount(); i++) {
            names.add((String) menu.getItemAtPosition(i));
        }
        return names;
    }

    static void selectEntry(SelectVideoActivity activity, int index) {
        ((ListView) activity.findViewById(R.id.lv_menu_list)).performItemClick(null, index, index);
        awaitLoad();
    }

    /** Presses a drawer button (they act on touch down). */
    static void press(SelectVideoActivity activity, int id) {
        // Only ACTION_DOWN is sent, and the idle then runs whatever the press posted.
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a grid row's menu (its button's id is the row's position) and picks an item; returns the item's title. */
    static String rowMenu(SelectVideoActivity activity, int row, int item) {
        // Idling first lets the grid lay out its children, which getChildAt needs.
        shadowOf(Looper.getMainLooper()).idle();
        ((GridView) activity.findViewById(R.id.VideogridView)).getChildAt(row).findViewById(row).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
        return popup.getMenu().findItem(item).getTitle().toString();
    }

    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the latest dialog's field and presses its OK; returns the dialog. */
    static Dialog enter(int field, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null text leaves the field alone, so callers pass 0 as the field for dialogs that need
        // no typing.
        if (text != null) {
            ((TextView) dialog.findViewById(field)).setText(text);
        }
        dialog.findViewById(R.id.btn_okay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void drawerEntriesSortAndTapOpenTheCutScreen() {
        SelectVideoActivity activity = start();
        // At first all three files show, in name order.
        assertEquals(Arrays.asList("a.mp4", "b.mp4", "c.mp3"), grid(activity));
        // Entry 1 keeps only the videos and entry 2 only the audio; entry 3 shows the two videos
        // here as well.
        selectEntry(activity, 1);
        assertEquals(Arrays.asList("a.mp4", "b.mp4"), grid(activity));
        selectEntry(activity, 2);
        assertEquals(Arrays.asList("c.mp3"), grid(activity));
        selectEntry(activity, 3);
        assertEquals(Arrays.asList("a.mp4", "b.mp4"), grid(activity));
        // A fresh screen reopens on the last chosen entry, with the play-all button hidden.
        SelectVideoActivity again = start();
        assertEquals(Arrays.asList("a.mp4", "b.mp4"), grid(again));
        assertEquals(View.INVISIBLE, again.findViewById(R.id.btnPlayAll).getVisibility());

        selectEntry(activity, 0);
        AlwaysSpinMe sort = activity.findViewById(R.id.sp_sort);
        // Each spinner position is selected twice in a row through i / 2, and the second pick must
        // reverse the first pick's order. Position 0 sorts by name, and position 1 puts c, whose
        // date_added is oldest, first and then last.
        String[][] orders = {{"a.mp4", "b.mp4", "c.mp3"}, {"c.mp3", "b.mp4", "a.mp4"}, {"c.mp3", "b.mp4", "a.mp4"},
                {"a.mp4", "b.mp4", "c.mp3"}, {"c.mp3", "a.mp4", "b.mp4"}, {"b.mp4", "a.mp4", "c.mp3"}};
        for (int i = 0; i < 6; i++) {
            sort.setSelection(i / 2);
            awaitLoad();
            assertEquals(Arrays.asList(orders[i]), grid(activity));
        }

        shadowOf(Looper.getMainLooper()).idle();
        // After the last order (b, a, c), child 1 is a.mp4.
        View row = ((GridView) activity.findViewById(R.id.VideogridView)).getChildAt(1);
        assertEquals("a.mp4", ((TextView) row.findViewById(R.id.file_name)).getText().toString());
        assertEquals("160x120", ((TextView) row.findViewById(R.id.vid_resolution)).getText().toString());
        assertEquals("00:01.000", ((TextView) row.findViewById(R.id.vid_duration)).getText().toString());
        assertEquals(String.format("%.2fkB", a.length() / 1024.0), ((TextView) row.findViewById(R.id.vid_size)).getText().toString());
        // Tapping the row must open the cut screen with that row's path and resolution.
        row.performClick();
        Intent cut = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoCutActivity.class.getName(), cut.getComponent().getClassName());
        assertEquals(a.getPath(), cut.getStringExtra("videofilename"));
        assertEquals("160x120", cut.getStringExtra("videoresolution"));
    }

    @Test
    public void galleriesAreMadeFilledRenamedAndDeleted() {
        SelectVideoActivity activity = start();
        // Pressing OK in the gallery dialog with nothing typed leaves the drawer with one gallery,
        // My Selection.
        assertEquals("Add to Gallery", rowMenu(activity, 0, R.id.itm_gallery));
        enter(0, null);
        assertEquals(Arrays.asList("My Selection"), drawer(activity));

        press(activity, R.id.btn_add);
        // An empty name keeps the dialog open and shows a toast.
        assertTrue(enter(R.id.tv_name, "").isShowing());
        assertEquals("Please enter a name.", ShadowToast.getTextOfLatestToast());
        enter(R.id.tv_name, "Trips");
        assertEquals(Arrays.asList("My Selection", "Trips"), drawer(activity));

        // Row 2 is c.mp3, and position 1 of the dialog's list (Trips) is chosen before OK. Row 1,
        // b.mp4, then goes to the dialog's default choice.
        rowMenu(activity, 2, R.id.itm_gallery);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_galleries)).performItemClick(null, 1, 1);
        enter(0, null);
        rowMenu(activity, 1, R.id.itm_gallery);
        enter(0, null);
        // Drawer position 4 is the first gallery. It holds a and b, and the header names it.
        selectEntry(activity, 4);
        assertEquals(Arrays.asList("a.mp4", "b.mp4"), grid(activity));
        assertEquals("Select Video - My Selection", ((TextView) activity.findViewById(R.id.tv_header)).getText().toString());
        // Inside a gallery the same menu item removes the row from it, and the file itself must
        // survive.
        assertEquals("Remove from Gallery", rowMenu(activity, 0, R.id.itm_gallery));
        confirm();
        assertEquals(Arrays.asList("b.mp4"), grid(activity));
        assertTrue(a.exists());

        // Position 5 is Trips, which holds only c.mp3; the rename dialog starts out with the
        // current name.
        selectEntry(activity, 5);
        assertEquals(Arrays.asList("c.mp3"), grid(activity));
        press(activity, R.id.btn_rename);
        assertEquals("Trips", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_name)).getText().toString());
        enter(R.id.tv_name, "Holidays");

        // A fresh screen must show the renamed gallery and reopen on it.
        SelectVideoActivity again = start();
        assertEquals(Arrays.asList("My Selection", "Holidays"), drawer(again));
        assertEquals(Arrays.asList("c.mp3"), grid(again));
        selectEntry(again, 4);
        assertEquals(Arrays.asList("b.mp4"), grid(again));
        // Deleting My Selection asks for confirmation, giving its count of one video. Afterwards
        // the drawer drops it, the grid falls back to all files, and another fresh screen confirms
        // the removal.
        press(again, R.id.btn_delete);
        assertEquals("Remove the gallery \"My Selection\" with its 1 videos?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        awaitLoad();
        assertEquals(Arrays.asList("Holidays"), drawer(again));
        assertEquals(Arrays.asList("a.mp4", "b.mp4", "c.mp3"), grid(again));
        assertEquals(Arrays.asList("Holidays"), drawer(start()));
    }

    static int mediaRows(File file) {
        // try-with-resources closes the cursor. The count is the number of MediaStore rows whose
        // _data is this path.
        try (Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Files.getContentUri("external"), null, "_data=?", new String[]{file.getPath()}, null)) {
            return rows.getCount();
        }
    }

    @Test
    public void rowMenuDeletesAndRenamesFiles() {
        SelectVideoActivity activity = start();
        // Row 0 is a.mp4. Confirming the delete removes the file and its media row, and drops it
        // from the grid.
        assertEquals("Delete", rowMenu(activity, 0, R.id.itm_delete));
        assertEquals("Delete " + a.getPath() + "?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        assertFalse(a.exists());
        assertEquals(0, mediaRows(a));
        assertEquals(Arrays.asList("b.mp4", "c.mp3"), grid(activity));

        // Row 1 is now c.mp3, and the rename field starts with its name.
        rowMenu(activity, 1, R.id.itm_rename);
        assertEquals("c.mp3", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.et_target_name)).getText().toString());
        // Renaming to a name already taken closes the dialog and shows a toast.
        assertFalse(enter(R.id.et_target_name, "b.mp4").isShowing());
        assertEquals("A file with this name already exists.", ShadowToast.getTextOfLatestToast());
        // Renaming b.mp4 to its own name must keep the file.
        rowMenu(activity, 0, R.id.itm_rename);
        enter(R.id.et_target_name, "b.mp4");
        assertTrue(b.exists());
        // A real rename moves both the file and its media row to z.mp4, and updates the list and
        // the visible row.
        rowMenu(activity, 0, R.id.itm_rename);
        enter(R.id.et_target_name, "z.mp4");
        File z = new File(b.getParent(), "z.mp4");
        assertTrue(z.exists() && !b.exists());
        assertEquals(Arrays.asList(0, 1), Arrays.asList(mediaRows(b), mediaRows(z)));
        assertEquals(Arrays.asList("z.mp4", "c.mp3"), grid(activity));
        assertEquals("z.mp4", ((TextView) ((GridView) activity.findViewById(R.id.VideogridView)).getChildAt(0)
                .findViewById(R.id.file_name)).getText().toString());

        // a path that can't be deleted (here a folder that is not empty) keeps its row and media row
        assertTrue(c.delete() && c.mkdir() && new File(c, "part").mkdir());
        rowMenu(activity, 1, R.id.itm_delete);
        confirm();
        assertEquals(Arrays.asList("z.mp4", "c.mp3"), grid(activity));
        assertEquals(1, mediaRows(c));
        // Entry 1, videos only, lists just z.mp4.
        selectEntry(activity, 1);
        assertEquals(Arrays.asList("z.mp4"), grid(activity));
    }
}
