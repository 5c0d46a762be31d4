/*
 * Drives the library screen under Robolectric against real files in mounted external storage.
 * setUp empties the pictures and files folders and saves a user. Each test writes its files,
 * builds the activity and waits for lists that load in the background. Helpers open the files tab
 * by clicking the second tab, force a 480 by 800 layout so the list creates and recycles rows as
 * on screen, and read view text by id.
 */
package net.ralrivel.alioth.module.datumbase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import net.ralrivel.alioth.R;
import net.ralrivel.alioth.entity.User;
import net.ralrivel.alioth.TestHost;
import net.ralrivel.alioth.global.Configs;
import net.ralrivel.alioth.global.UserManager;
import net.ralrivel.lib.utils.GsonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** The library screen: tabs, manage/select all/delete, empty folders, opening a file. */
@RunWith(RobolectricTestRunner.class)
public class DatumbaseActivityTest {
    private File files;
    private File images;

    @Before
    public void setUp() throws Exception {
        // Must run before Configs is read, because the paths below come from the storage folder
        // TestHost keeps for the whole run.
        TestHost.storage();
        files = new File(Configs.DATABASE_LOCAL_FILES_SAVE_PATH);
        images = new File(Configs.DATABASE_LOCAL_IMAGES_SAVE_PATH);
        for (File dir : new File[]{files, images}) {
            dir.mkdirs();
            // The storage folder is shared across tests, so files left by an earlier test are
            // removed.
            for (File f : dir.listFiles()) f.delete();
        }
        // Role 2 applies to every test; studentsDoNotSeeSelectAll switches to 1 before it builds
        // the activity.
        saveUser(2);
    }

    private static void saveUser(int roleCode) {
        // Builds a user whose only set field is roleCode, e.g. {"roleCode":2}.
        UserManager.getInstance().saveUser(GsonUtils.fromJson("{\"roleCode\":" + roleCode + "}", User.class));
    }

    private static File write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    /** The lists are read on a background thread and posted to the main looper. */
    private static void await(Callable<Boolean> done) throws Exception {
        // Up to 300 rounds of a 10 ms sleep and a looper idle, about three seconds in all. A final
        // check then fails the test if the condition still does not hold.
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    private static ListView openFilesTab(DatumbaseActivity a) throws Exception {
        // Child 0 of the indicator view is its TabIndicatorView, added first in its constructor;
        // child 1 of that row is the second tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) a.findViewById(R.id.datumbase_fragment_viewPagerIndicatorView)).getChildAt(0);
        assertEquals("文件", ((TextView) tabs.getChildAt(1)).getText().toString());
        // The click goes through TabIndicatorView.onClick to the pager, which brings up the files
        // page.
        tabs.getChildAt(1).performClick();
        final ListView lv = (ListView) a.findViewById(R.id.datumbase_file_lv);
        await(() -> lv.getAdapter() != null);
        return lv;
    }

    /** Lays the screen out again, as a frame does; the list then recycles its rows. */
    private static void layOut(DatumbaseActivity a) {
        View root = a.getWindow().getDecorView();
        // Exact 480 by 800 specs make the list create only the rows that fit in that height.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void listsPicturesAndFilesOnTheirTabs() throws Exception {
        write(images, "a.png", "x");
        write(images, "b.jpg", "x");
        write(files, "report.pdf", "12345");
        write(files, "notes.docx", "1");
        write(files, "list.txt", "1");
        write(files, "empty.txt", "");
        DatumbaseActivity a = Robolectric.buildActivity(DatumbaseActivity.class).setup().get();
        assertEquals("资料库", text(a.getWindow().getDecorView(), R.id.base_header_title));
        assertEquals("管理", text(a.getWindow().getDecorView(), R.id.base_header_right_btn));
        final android.widget.GridView grid = (android.widget.GridView) a.findViewById(R.id.datumbase_database_choose_photo_gridView);
        await(() -> grid.getAdapter() != null);
        // Both pictures are listed even though their bytes are not real images.
        assertEquals(2, grid.getAdapter().getCount());

        ListView lv = openFilesTab(a);
        // Four files were written but three are expected: the zero-byte empty.txt is left out.
        assertEquals(3, lv.getAdapter().getCount());
        // Found by absolute path, so the test does not rely on the list's order.
        int row = ((DatumbaseFileAdapter) lv.getAdapter()).getList().indexOf(new File(files, "report.pdf").getAbsolutePath());
        View item = lv.getAdapter().getView(row, null, lv);
        assertEquals("report.pdf", text(item, R.id.file_name_txt));
        // report.pdf holds five bytes, shown as "5B".
        assertEquals("5B", text(item, R.id.memoty_txt));

        a.findViewById(R.id.base_header_back_btn).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void selectAllAndDeleteRemovesTheFiles() throws Exception {
        for (int i = 0; i < 30; i++) write(files, i + ".pdf", "data");
        DatumbaseActivity a = Robolectric.buildActivity(DatumbaseActivity.class).setup().get();
        ListView lv = openFilesTab(a);
        layOut(a);
        // Only part of the 30 rows exist after layout, so later checks cover rows created after
        // select all.
        assertTrue(lv.getChildCount() > 0 && lv.getChildCount() < 30);
        a.findViewById(R.id.base_header_right_btn).performClick();
        layOut(a);
        View selectAll = a.findViewById(R.id.file_send_to_notice_lin_two);
        assertEquals(View.VISIBLE, selectAll.getVisibility());
        selectAll.performClick();
        layOut(a);
        // Scrolling to the last row makes the list build or recycle rows after select all was
        // tapped.
        lv.setSelection(29);
        layOut(a);
        assertEquals(29, lv.getLastVisiblePosition());
        // The delete label counts all 30 files, not only the rows on screen.
        assertEquals("删除(30)", text(a.getWindow().getDecorView(), R.id.delete_file_txt));

        a.findViewById(R.id.delete_file_lin).performClick();
        // Confirms in the dialog that the delete button opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_btn).performClick();
        assertEquals(0, files.listFiles().length);
        assertEquals(0, lv.getAdapter().getCount());
        // Once the folder is empty, the empty text shows and the header button stops taking
        // clicks.
        assertEquals(View.VISIBLE, a.findViewById(R.id.file_pause_none_tv).getVisibility());
        assertFalse(a.findViewById(R.id.base_header_right_btn).isClickable());
        assertEquals("删除成功", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }

    @Test
    public void selectAllOnThePicturesTabDeletesThePictures() throws Exception {
        write(images, "a.png", "x");
        write(images, "b.jpg", "x");
        DatumbaseActivity a = Robolectric.buildActivity(DatumbaseActivity.class).setup().get();
        final android.widget.GridView grid = (android.widget.GridView) a.findViewById(R.id.datumbase_database_choose_photo_gridView);
        await(() -> grid.getAdapter() != null);
        a.findViewById(R.id.base_header_right_btn).performClick();
        a.findViewById(R.id.file_send_to_notice_lin_two).performClick();
        // With two pictures, select all on the pictures tab makes the label count 2.
        assertEquals("删除(2)", text(a.getWindow().getDecorView(), R.id.delete_file_txt));
        a.findViewById(R.id.delete_file_lin).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_btn).performClick();
        assertEquals(0, images.listFiles().length);
    }

    @Test
    public void emptyFolderShowsItsTextAndDisablesTheHeaderButton() throws Exception {
        final DatumbaseActivity a = Robolectric.buildActivity(DatumbaseActivity.class).setup().get();
        // setUp left both folders empty, so the pictures page shows its empty text once loading
        // finishes.
        await(() -> a.findViewById(R.id.pause_no_picture_txt).getVisibility() == View.VISIBLE);
        assertFalse(a.findViewById(R.id.base_header_right_btn).isClickable());
    }

    @Test
    public void studentsDoNotSeeSelectAll() {
        saveUser(1);
        DatumbaseActivity a = Robolectric.buildActivity(DatumbaseActivity.class).setup().get();
        // Read right after setup with no waiting.
        assertEquals(View.GONE, a.findViewById(R.id.file_send_to_notice_lin_two).getVisibility());
    }

    @Test
    public void tapOnFileOpensItInAViewer() throws Exception {
        File pdf = write(files, "report.pdf", "%PDF");
        DatumbaseActivity a = Robolectric.buildActivity(DatumbaseActivity.class).setup().get();
        ListView lv = openFilesTab(a);
        // Only one file exists, so row 0 is report.pdf; the click goes to the row's parent view.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.parent).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(FileFormatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(pdf.getAbsolutePath(), open.getStringExtra("filepath"));

        // Only create runs: the test expects the viewer intent started and the activity finishing
        // within onCreate.
        FileFormatActivity f = Robolectric.buildActivity(FileFormatActivity.class, open).create().get();
        Intent view = shadowOf(f).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals(f.getFileProviderAuthority(), view.getData().getAuthority());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(f.isFinishing());

        // no app can view it: a toast instead
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, Robolectric's startActivity throws ActivityNotFoundException
        // when nothing resolves the view intent, and FileFormatActivity is expected to toast and
        // finish.
        assertTrue(Robolectric.buildActivity(FileFormatActivity.class, open).create().get().isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.library_no_viewer), ShadowToast.getTextOfLatestToast());
    }
}
