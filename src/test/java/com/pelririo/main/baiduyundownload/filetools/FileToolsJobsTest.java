/*
 * Runs the file tools end to end. Each test builds screens with Robolectric and taps their views
 * and dialogs. It then checks the drive's state through LinkResolver calls made on a plain host
 * activity. Test folders and task names carry a per-instance tag, so runs against the same server
 * do not collide. The helpers turn LinkResolver's callbacks into blocking calls with
 * TestSupport.await, and row forces a layout pass so a RecyclerView's current rows can be searched
 * by their text. setUp signs in before any screen is built or any LinkResolver call is made.
 */
package com.pelririo.main.baiduyundownload.filetools;

import org.junit.rules.TestRule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.TestSupport;
import com.pelririo.main.baiduyundownload.commen.filechoose.FileChooseActivity;
import com.pelririo.main.baiduyundownload.home.model.CloudFile;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
import com.pelririo.main.baiduyundownload.picture.PicViewerActivity;
import com.pelririo.main.baiduyundownload.picture.ZoomImageView;
import com.pelririo.main.baiduyundownload.recycler.RecycledFile;
import com.pelririo.main.baiduyundownload.recycler.RecyclerActivity;
import com.pelririo.main.baiduyundownload.rename.ReNameActivity;
import com.pelririo.main.baiduyundownload.rename.ReNameExecActivity;
import com.pelririo.main.baiduyundownload.torrent.TaskManagerActivity;
import com.pelririo.main.baiduyundownload.torrent.TorrentActivity;
import com.pelririo.main.baiduyundownload.torrent.TorrentTask;
import com.pelririo.main.baiduyundownload.ui.DeleteFilesActivity;
import com.pelririo.main.baiduyundownload.ui.ReNameChildActivity;
import com.pelririo.main.baiduyundownload.ui.ReNameImportActivity;
import com.pelririo.main.baiduyundownload.ui.SimpleImageActivity;
import com.pelririo.main.baiduyundownload.unzip.UnzipActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Jobs C1-C8, driven through the screens against the stand-in drive. */
@RunWith(RobolectricTestRunner.class)
public class FileToolsJobsTest {
    @Rule
    public final TestRule settle = TestSupport.settleAfter();

    /**
     * Gives c7 a fresh local folder tree, which JUnit removes after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private Activity host;
    /**
     * Suffix for test folder and task names, below 1,000,000; it differs per test because JUnit
     * builds a new instance for each test.
     */
    private final String tag = "" + System.nanoTime() % 1000000;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestSupport.signIn(app);
        // A plain started activity, used only as the context for the helpers' LinkResolver calls.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    // ---- C1 recycle bin: list, restore, delete for good ----
    @Test
    public void c1RecycleBin() {
        String dir = "/c1-" + tag;
        // mkdirs creates these in order, so the parent exists before its two children.
        mkdirs(dir, dir + "/keep", dir + "/gone");
        // Deleting the listing of dir sends both keep and gone to the recycle bin, which leaves
        // dir empty.
        delete(files(dir));

        RecyclerActivity bin = Robolectric.buildActivity(RecyclerActivity.class).setup().get();
        RecyclerView list = bin.findViewById(R.id.recycler_recycler_view);
        // Waits until the bin's list has bound a row showing keep.
        View keep = TestSupport.await(() -> row(list, "keep", R.id.recycler_bin_filename));
        keep.findViewById(R.id.recycler_bin_restore).performClick();
        // Restore reports back through the activity's result code, so that is what the test waits
        // on.
        TestSupport.await(() -> shadowOf(bin).getResultCode() == Activity.RESULT_OK);
        assertTrue(names(dir).contains("keep"));

        // Deletes gone for good; the row vanishing is the sign that the bin was updated.
        TestSupport.await(() -> row(list, "gone", R.id.recycler_bin_filename)).findViewById(R.id.recycler_bin_delete).performClick();
        TestSupport.await(() -> row(list, "gone", R.id.recycler_bin_filename) == null);
        List<String> binPaths = new ArrayList<>();
        // Reads the bin afresh from the server: restore took keep out of it and deletion took out
        // gone.
        for (RecycledFile f : recycled()) binPaths.add(f.getPath());
        assertFalse(binPaths.contains(dir + "/gone"));
        assertFalse(binPaths.contains(dir + "/keep"));
        assertEquals(Arrays.asList("keep"), names(dir));
    }

    // ---- C2 batch rename with two rules, preview then submit; the import screen's name list ----
    @Test
    public void c2BatchRename() throws Exception {
        String dir = "/c2-" + tag;
        mkdirs(dir, dir + "/ab1", dir + "/ab2");
        // The screen is launched with the folder's files as JSON.
        Activity rename = Robolectric.buildActivity(ReNameActivity.class,
                ReNameActivity.launch(app, json(files(dir)))).setup().get();
        ((EditText) rename.findViewById(R.id.rename_replace_origin)).setText("ab");
        ((EditText) rename.findViewById(R.id.rename_replace_dest)).setText("cd");
        ((EditText) rename.findViewById(R.id.rename_add_before)).setText("P_");
        // Opens the preview for a result and saves the typed rule to AppSettings, as the prefix
        // check shows.
        rename.findViewById(R.id.rename_exec_entry).performClick();
        Intent exec = shadowOf(rename).getNextStartedActivityForResult().intent;
        assertEquals("P_", new AppSettings(app).getRenameFilter().getPrefix());

        ReNameExecActivity preview = Robolectric.buildActivity(ReNameExecActivity.class, exec).setup().get();
        RecyclerView rows = preview.findViewById(R.id.rename_exec_recyclerview);
        // Replacing ab with cd and then adding P_ turns ab1 into P_cd1 in the preview.
        assertEquals("P_cd1", text(row(rows, "ab1", R.id.rename_item_rename_origin), R.id.rename_item_rename_dest));
        assertEquals("P_cd2", text(row(rows, "ab2", R.id.rename_item_rename_origin), R.id.rename_item_rename_dest));
        preview.findViewById(R.id.rename_exec_submit).performClick();
        TestSupport.await(preview::isFinishing);
        // The preview finishes with flag 4 in its result intent, the same value the delete screen
        // returns in c8.
        assertEquals(4, shadowOf(preview).getResultIntent().getIntExtra("flag", 0));
        assertEquals(Arrays.asList("P_cd1", "P_cd2"), names(dir));

        // names typed one a line; ":" is replaced after the user agrees
        Activity imp = Robolectric.buildActivity(ReNameImportActivity.class,
                ReNameImportActivity.launch(app, json(files(dir)))).setup().get();
        ((EditText) imp.findViewById(R.id.rename_import_edt)).setText("first\nsecond:2\n");
        // Typed names go to the files in listing order, which is by name: P_cd1 gets first and
        // P_cd2 gets second:2.
        imp.findViewById(R.id.rename_import_submit).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        ReNameExecActivity exec2 = Robolectric.buildActivity(ReNameExecActivity.class,
                shadowOf(imp).getNextStartedActivityForResult().intent).setup().get();
        exec2.findViewById(R.id.rename_exec_submit).performClick();
        TestSupport.await(exec2::isFinishing);
        // The plain colon came back as a full-width one.
        assertEquals(Arrays.asList("first", "second：2"), names(dir));

        // the child-file screen opens with files and closes without
        assertFalse(Robolectric.buildActivity(ReNameChildActivity.class, ReNameChildActivity.launch(app, files(dir))).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(ReNameChildActivity.class, ReNameChildActivity.launch(app, new ArrayList<CloudFile>())).setup().get().isFinishing());
    }

    // C2: a row's remove button tapped twice before the next layout drops just that row
    @Test
    public void c2RenameRowRemovedByADoubleTap() throws Exception {
        String dir = "/c2r-" + tag;
        mkdirs(dir, dir + "/ab1", dir + "/ab2");
        ReNameExecActivity preview = Robolectric.buildActivity(ReNameExecActivity.class,
                ReNameExecActivity.launch(app, json(files(dir)), new AppSettings(app).getRenameFilter())).setup().get();
        RecyclerView rows = preview.findViewById(R.id.rename_exec_recyclerview);
        // Both taps hit the same view; the count of 1 shows the second tap removed nothing more.
        View remove = row(rows, "ab1", R.id.rename_item_rename_origin).findViewById(R.id.rename_item_remove);
        remove.performClick();
        remove.performClick(); // no layout in between
        assertEquals(1, rows.getAdapter().getItemCount());
    }

    // ---- C3 archive: browse by folder, extract one entry and the whole archive ----
    @Test
    public void c3Archive() {
        // archive.zip is looked up in the drive's root folder.
        Activity unzip = Robolectric.buildActivity(UnzipActivity.class, UnzipActivity.launch(app, file("/", "archive.zip"))).setup().get();
        RecyclerView list = unzip.findViewById(R.id.unzip_recycler_view);
        // Tapping the docs row's container opens that folder inside the archive.
        TestSupport.await(() -> row(list, "docs", R.id.unzip_filename)).findViewById(R.id.unzip_root_container).performClick();
        View a = TestSupport.await(() -> row(list, "a.txt", R.id.unzip_filename));
        assertNotNull(row(list, "b.txt", R.id.unzip_filename));
        assertNotNull(row(list, "...返回上级目录", R.id.unzip_filename));
        a.findViewById(R.id.unzip_item_unzip_btn).performClick();
        // Extraction ends with a toast of fixed text, which is the signal to wait for.
        TestSupport.await(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        // A single entry lands in a fixed folder at the drive root.
        assertTrue(names("/百度云解压").contains("a.txt"));

        // Clears the last toast so the next wait cannot match the toast left by the single
        // extraction.
        ShadowToast.reset();
        unzip.findViewById(R.id.unzip_submit).performClick();
        TestSupport.await(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        String whole = null;
        // The whole archive goes into a folder whose name starts with archive; the test does not
        // fix the rest of the name, so it takes the last match.
        for (String n : names("/百度云解压")) if (n.startsWith("archive")) whole = n;
        assertNotNull(whole);
        // The extracted root holds the docs folder and readme.txt, in name order.
        assertEquals(Arrays.asList("docs", "readme.txt"), names("/百度云解压/" + whole));
    }

    // ---- C4 picture viewer: every image of the folder, paging, zoom; the single-image screen ----
    @Test
    public void c4PictureViewer() {
        CloudFile sunset = file("/photos", "sunset.png");
        // The viewer loads the folder's images; with two of them, sunset is shown at index 1 and
        // the label reads 2/2.
        PicViewerActivity viewer = Robolectric.buildActivity(PicViewerActivity.class, PicViewerActivity.launch(app, sunset)).setup().get();
        ViewPager pager = viewer.findViewById(R.id.pic_viewer_pager);
        TestSupport.await(() -> pager.getAdapter() != null);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        TextView label = viewer.findViewById(R.id.pic_viewer_progress_label);
        assertEquals("2/2页", label.getText().toString());

        viewer.previous(); // the first tap only hides the bars
        assertEquals(1, pager.getCurrentItem());
        viewer.previous();
        // The second tap moves to index 0, and the label follows to 1/2.
        TestSupport.await(() -> pager.getCurrentItem() == 0 && label.getText().toString().equals("1/2页"));

        // Picks the first page view that has a picture and has been laid out, since the touch
        // point below comes from its size.
        ZoomImageView image = TestSupport.await(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                ZoomImageView v = pager.getChildAt(i).findViewById(R.id.pic_item_thumb);
                if (v.getDrawable() != null && v.getWidth() > 0) return v;
            }
            return null;
        });
        float before = image.getScale();
        long t = SystemClock.uptimeMillis();
        float x = image.getWidth() / 2f, y = image.getHeight() / 2f;
        // Two down-up pairs at the centre, 150 ms apart, form a double tap.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));
        // The zoom animates, so the main looper is advanced 16 ms at a time, up to 100 steps or
        // 1.6 s, until the scale nears 2.
        for (int i = 0; i < 100 && image.getScale() < 1.99f; i++) ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
        // Accepting 1.99 allows for rounding at the end of the animation.
        assertTrue(before < 2 && image.getScale() >= 1.99f);

        SimpleImageActivity simple = Robolectric.buildActivity(SimpleImageActivity.class, SimpleImageActivity.launch(app, sunset)).setup().get();
        // The progress view going away marks the end of the load, after which the picture must be
        // set.
        TestSupport.await(() -> simple.findViewById(R.id.simple_image_progress).getVisibility() == View.GONE);
        assertNotNull(((ZoomImageView) simple.findViewById(R.id.simple_image_iv)).getDrawable());
    }

    // ---- C5 torrent: choose files and a folder, add the offline task; the drive gets the chosen file ----
    @Test
    public void c5TorrentToOffline() {
        String dir = "/c5-" + tag;
        mkdirs(dir);
        // The torrent file is read from the drive root and lists two entries.
        TorrentActivity torrent = Robolectric.buildActivity(TorrentActivity.class, TorrentActivity.launch(app, file("/", "samples.torrent"))).setup().get();
        RecyclerView list = torrent.findViewById(R.id.torrent_parse_recycler_view);
        TestSupport.await(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getItemCount());
        // Tapping sample-b leaves it out of the task, since only sample-a.txt arrives at the end.
        row(list, "sample-b.txt", R.id.torrent_item_name).performClick();

        torrent.findViewById(R.id.torrent_parse_path_container).performClick();
        // The path row starts a chooser for a result; the test checks its title extra and fakes
        // its answer with dir.
        Intent chooser = shadowOf(torrent).getNextStartedActivityForResult().intent;
        assertEquals("选择离线下载到", chooser.getStringExtra("title"));
        shadowOf(torrent).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("path", dir));
        assertEquals(dir, ((TextView) torrent.findViewById(R.id.torrent_parse_path_tv)).getText().toString());

        torrent.findViewById(R.id.torrent_parse_submit).performClick();
        // Waits until the confirming AlertDialog is showing before pressing its positive button.
        TestSupport.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Confirming closes the screen with RESULT_OK.
        assertTrue(torrent.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(torrent).getResultCode());
        // The task result shows up in a samples folder under dir only after some time, so the test
        // polls for it.
        TestSupport.await(() -> names(dir).contains("samples") && names(dir + "/samples").contains("sample-a.txt"));
        assertEquals(Arrays.asList("sample-a.txt"), names(dir + "/samples"));
    }

    // ---- C6 offline tasks: a URL task from the clipboard, listed, cancelled, deleted ----
    @Test
    public void c6OfflineTasks() {
        // The tag makes the URL unique per run, so its task name can be found in the list.
        String url = "http://pan.baidu.com/c6-" + tag + ".bin";
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", url));
        TaskManagerActivity tasks = Robolectric.buildActivity(TaskManagerActivity.class).setup().get();
        tasks.onOptionsItemSelected(new RoboMenuItem(R.id.action_cloud_add));
        // The add dialog fills its text field from the clipboard.
        EditText input = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        assertEquals(url, input.getText().toString());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Success shows as a dialog whose text starts with the success message; find looks for it
        // among the newest dialog's views.
        TestSupport.await(() -> ((TextView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, "添加离线任务成功")) != null);

        // A new screen loads the task list afresh, so the added task shows up.
        TaskManagerActivity again = Robolectric.buildActivity(TaskManagerActivity.class).setup().get();
        RecyclerView list = again.findViewById(R.id.task_manager_recycler_view);
        String name = "c6-" + tag + ".bin";
        View row = TestSupport.await(() -> row(list, name, R.id.task_item_name));
        // A new task starts out downloading, so its action button cancels it.
        assertTrue(text(row, R.id.task_item_status).startsWith("下载中"));
        row.findViewById(R.id.task_item_action).performClick();
        TestSupport.await(() -> text(row(list, name, R.id.task_item_name), R.id.task_item_status).startsWith("已取消"));
        View cancelled = row(list, name, R.id.task_item_name);
        // Once the task is cancelled, the same button turns into delete.
        assertEquals("删除", text(cancelled, R.id.task_item_action));
        cancelled.findViewById(R.id.task_item_action).performClick();
        TestSupport.await(() -> row(list, name, R.id.task_item_name) == null);
        // C6: the action of the row just removed does nothing
        int shown = list.getAdapter().getItemCount();
        // cancelled still refers to the view bound before the row was removed.
        cancelled.findViewById(R.id.task_item_action).performClick();
        assertEquals(shown, list.getAdapter().getItemCount());
        AtomicReference<List<TorrentTask>> left = new AtomicReference<>();
        LinkResolver.listOfflineTasks(host, callback(left));
        // Asks the server directly: no task may still carry the name.
        for (TorrentTask t : TestSupport.await(left::get)) assertFalse(name.equals(t.getTaskName()));
    }

    // ---- C7 download folder chooser: a writable folder is set; a folder gone meanwhile falls back ----
    @Test
    public void c7DownloadFolderChooser() throws Exception {
        File root = tmp.newFolder("sd");
        File sub = new File(root, "movies");
        // Creates sd/movies and sd/Android; the fallback path checked at the end lies under the
        // Android folder.
        assertTrue(sub.mkdirs() && new File(root, "Android").mkdirs());
        FileChooseActivity chooser = Robolectric.buildActivity(FileChooseActivity.class,
                FileChooseActivity.launch(app, "选择存储位置", root.getPath(), true)).setup().get();
        assertEquals("选择存储位置", chooser.getSupportActionBar().getTitle()); // the title given stays
        RecyclerView list = chooser.findViewById(R.id.file_choose_recycler_view);
        // Tapping movies enters it, and the current-path label shows its absolute path.
        row(list, "movies", R.id.file_choose_item_name).performClick();
        assertEquals("选择:" + sub.getAbsolutePath(), text(chooser.getWindow().getDecorView(), R.id.file_choose_current_path));
        chooser.findViewById(R.id.file_choose_submit).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // Submitting stores the chosen folder in AppSettings as the download path.
        assertEquals(sub.getAbsolutePath(), new AppSettings(app).getDownloadPath().getAbsolutePath());

        FileChooseActivity again = Robolectric.buildActivity(FileChooseActivity.class,
                FileChooseActivity.launch(app, "选择存储位置", sub.getPath(), true)).setup().get();
        assertTrue(sub.delete()); // the card's folder went away after it was chosen
        // Submit now finds the folder gone and asks in a dialog, and agreeing sets the fallback.
        again.findViewById(R.id.file_choose_submit).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The fallback is a folder under root/Android/data, named by the package.
        File fallback = new File(root, "Android/data/" + app.getPackageName() + "/下载");
        assertEquals(fallback.getAbsolutePath(), new AppSettings(app).getDownloadPath().getAbsolutePath());
        assertTrue(again.isFinishing());
    }

    // ---- C8 delete files: choose among the given files, confirm, the others stay ----
    @Test
    public void c8DeleteFiles() {
        String dir = "/c8-" + tag;
        mkdirs(dir, dir + "/a", dir + "/b", dir + "/c");
        DeleteFilesActivity screen = Robolectric.buildActivity(DeleteFilesActivity.class,
                DeleteFilesActivity.launch(app, "删除文件", files(dir))).setup().get();
        assertEquals("删除文件", screen.getSupportActionBar().getTitle());
        View bar = screen.getWindow().getDecorView();
        // Every given file starts selected, so the label counts all three.
        assertEquals("删除3个文件", text(bar, R.id.delete_files_bottom_select_count));
        // Tapping c deselects it, so the count drops to 2.
        row(screen.findViewById(R.id.delete_files_recycler_view), "c", R.id.delete_files_item_name).performClick();
        assertEquals("删除2个文件", text(bar, R.id.delete_files_bottom_select_count));
        assertEquals("全选", text(bar, R.id.delete_files_bottom_select_all_tv));
        screen.findViewById(R.id.delete_files_bottom_exec).performClick();
        // After confirmation the screen finishes with flag 4, and the drive then holds only c.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        TestSupport.await(screen::isFinishing);
        assertEquals(4, shadowOf(screen).getResultIntent().getIntExtra("flag", 0));
        assertEquals(Arrays.asList("c"), names(dir));
    }

    // C8: opened with no files, select-all and delete do nothing
    @Test
    public void c8DeleteFilesWithNothingGiven() {
        DeleteFilesActivity screen = Robolectric.buildActivity(DeleteFilesActivity.class,
                DeleteFilesActivity.launch(app, "删除文件", new ArrayList<CloudFile>())).setup().get();
        screen.findViewById(R.id.delete_files_bottom_select_all).performClick();
        screen.findViewById(R.id.delete_files_bottom_exec).performClick();
        // The screen stays open, since there is nothing to delete.
        assertFalse(screen.isFinishing());
    }

    // ---- helpers: the drive through the program's own LinkResolver, rows of a list ----

    private <T> LinkResolver.ResultCallback<T> callback(AtomicReference<T> into) {
        // Stores a success result in into for a waiting caller; an error becomes an AssertionError
        // carrying the server's message, thrown on whichever thread runs the callback.
        return new LinkResolver.ResultCallback<T>() {
            @Override
            public void onSuccess(T result) {
                into.set(result);
            }

            @Override
            public void onError(String msg) {
                throw new AssertionError(msg);
            }
        };
    }

    /**
     * Creates each folder and waits for it before the next, so a parent passed first exists before
     * its children.
     */
    private void mkdirs(String... paths) {
        for (String p : paths) {
            AtomicReference<Boolean> done = new AtomicReference<>();
            LinkResolver.createFolder(host, p, new LinkResolver.ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    done.set(true);
                }

                @Override
                public void onError(String msg) {
                    throw new AssertionError(msg);
                }
            });
            TestSupport.await(done::get);
        }
    }

    /**
     * Deletes the files on the drive; the wait ends when a non-null result arrives.
     */
    private void delete(List<CloudFile> files) {
        AtomicReference<Context> done = new AtomicReference<>();
        LinkResolver.deleteFiles(host, files, callback(done));
        TestSupport.await(done::get);
    }

    /**
     * Reads only the first page of the recycle bin.
     */
    private List<RecycledFile> recycled() {
        AtomicReference<List<RecycledFile>> out = new AtomicReference<>();
        LinkResolver.loadRecycleBin(host, 1, callback(out));
        return TestSupport.await(out::get);
    }

    /**
     * Lists the first page of dir sorted by name; every list assertion here relies on that name
     * order.
     */
    private List<CloudFile> files(String dir) {
        AtomicReference<List<CloudFile>> out = new AtomicReference<>();
        LinkResolver.loadDirectoryPage(host, 1, dir, "name", false, false, new LinkResolver.FileListCallback() {
            @Override
            public void onFilePage(long timeStamp, List<CloudFile> files) {
                out.set(files);
            }

            @Override
            public void onFailure(boolean shouldLogin, String msg) {
                throw new AssertionError(msg);
            }
        });
        return TestSupport.await(out::get);
    }

    /**
     * Display names, in the name order given by files.
     */
    private List<String> names(String dir) {
        List<String> names = new ArrayList<>();
        for (CloudFile f : files(dir)) names.add(f.getDisplayName());
        return names;
    }

    /**
     * Returns the file called name in dir; when it is missing, the AssertionError names both.
     */
    private CloudFile file(String dir, String name) {
        for (CloudFile f : files(dir)) if (f.getDisplayName().equals(name)) return f;
        throw new AssertionError(name + " not in " + dir);
    }

    /**
     * Parses each CloudFile's toString, which must be a JSON object, into the array that the
     * launch methods take.
     */
    private static JSONArray json(List<CloudFile> files) throws Exception {
        JSONArray a = new JSONArray();
        for (CloudFile f : files) a.put(new JSONObject(f.toString()));
        return a;
    }

    /** The row whose text view shows the text, after a layout pass; null if none. */
    private static View row(RecyclerView list, String text, int textId) {
        // Lays the list out at 480 by 4000 pixels so that pending adapter changes are bound to
        // child views; only rows that fit in that height can be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView tv = child.findViewById(textId);
            if (tv != null && tv.getText().toString().equals(text)) return child;
        }
        return null;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Presses a button of the newest AlertDialog, then runs the main looper's pending tasks so the
     * button's effects are in place before the next assertion.
     */
    private static void clickDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The same search with no text check.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        return find(root, type, null);
    }

    /** The first view of the type (whose text starts with prefix, when given) under root. */
    private static <T extends View> T find(View root, Class<T> type, String prefix) {
        // With a prefix the match is cast to TextView, so a prefix should be passed only with a
        // TextView type; the search goes depth-first, parent before children.
        if (type.isInstance(root) && (prefix == null || ((TextView) root).getText().toString().startsWith(prefix))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T hit = find(((ViewGroup) root).getChildAt(i), type, prefix);
                if (hit != null) return hit;
            }
        }
        return null;
    }
}
