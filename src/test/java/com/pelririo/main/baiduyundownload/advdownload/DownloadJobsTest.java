/*
 * Drives the download feature end to end under Robolectric against the test servers. It covers
 * AdvDownloadService taking add, pause, resume, delete and resume-all intents, the notification
 * that opens ManagerActivity, both tabs of DownloadCenterActivity, and FileDownloader resuming
 * from a saved ChunkTable. Before each test the demo account is signed in through TestSupport,
 * which also restarts the servers on fresh data, external storage is marked mounted and downloads
 * off Wi-Fi are allowed. DownloadingTaskStore is the shared record the tests poll for task state.
 * Files are found by listing a drive folder and results are checked against the md5 the drive
 * reports.
 */
package com.pelririo.main.baiduyundownload.advdownload;

import org.junit.Rule;
import org.junit.rules.TestRule;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.TestSupport;
import com.pelririo.main.baiduyundownload.advdownload.background.AdvDownloadService;
import com.pelririo.main.baiduyundownload.advdownload.background.ManagerActivity;
import com.pelririo.main.baiduyundownload.advdownload.manager.DownloadCenterActivity;
import com.pelririo.main.baiduyundownload.advdownload.manager.adapter.DownloadTask;
import com.pelririo.main.baiduyundownload.advdownload.manager.adapter.DownloadingTaskStore;
import com.pelririo.main.baiduyundownload.advdownload.transfer.ChunkTable;
import com.pelririo.main.baiduyundownload.advdownload.transfer.DownloadConfig;
import com.pelririo.main.baiduyundownload.advdownload.transfer.RequestFactory;
import com.pelririo.main.baiduyundownload.commen.HttpRequest;
import com.pelririo.main.baiduyundownload.home.model.CloudFile;
import com.pelririo.main.baiduyundownload.home.model.UserAccount;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

/** Jobs B1-B4 against the stand-in drive, and the rules the segmented downloader rests on. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    /**
     * After each test, cancels requests still running and drops queued main-thread work, so a
     * download from one test does not report into the next.
     */
    @Rule
    public final TestRule settle = TestSupport.settleAfter();

    private Application app;
    private UserAccount account;
    private DownloadingTaskStore store;
    /**
     * Only its user agent is read here, for the link lookup, and the downloader receives the same
     * config.
     */
    private final DownloadConfig config = new DownloadConfig("");

    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        // Signing in also restarts the test servers, with new data for each new application, so
        // each test starts from the drive's initial files.
        account = TestSupport.signIn(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new AppSettings(app).setDownloadWithoutWifiAllowed(true);
        // Reads the same persisted task list the service writes, which lets the tests poll it for
        // task state.
        store = new DownloadingTaskStore(app);
    }

    private CloudFile cloudFile(String dir, String name) throws Exception {
        // Lists up to 100 entries of the folder with the signed-in cookie; the folder path is
        // URL-encoded so names outside ASCII survive the query string.
        JSONArray list = new HttpRequest("https://pan.baidu.com/api/list?num=100&dir=" + URLEncoder.encode(dir, "UTF-8"))
                .addHeader("Cookie", account.getCookie()).fetchJson().getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("server_filename").equals(name))
                return new CloudFile(list.getJSONObject(i));
        }
        // A name not found fails the test at once, with the name as message.
        throw new AssertionError(name);
    }

    private static String md5(File file) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Hex-encodes each digest byte as two lowercase digits, the form compared with the drive's
        // md5 below.
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())))
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Runs the work the click posted before the test reads any result.
        ShadowLooper.idleMainLooper();
    }

    private static RecyclerView list(android.app.Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static void clickRow(RecyclerView list, int position) {
        // RecyclerView creates view holders only on layout, and findViewHolderForAdapterPosition
        // returns null for rows not laid out, so the list is measured and laid out at 480 by 2000
        // pixels first.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** B1: add, pause, resume; the file lands in the download folder under its final name, byte for byte. */
    @Test
    public void serviceDownloadsPausesAndResumes() throws Exception {
        CloudFile file = cloudFile("/photos", "sunset.png");
        long id = file.getFsId();
        // Start ids grow 1, 2, 3, 4 on the same service instance, as successive commands would.
        ServiceController<AdvDownloadService> service = Robolectric.buildService(AdvDownloadService.class,
                AdvDownloadService.buildAddIntent(app, file, false)).create().startCommand(0, 1);
        // links resolved, chunks running: the task's notification opens the task detail
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the task's fs_id cast to int; await polls until the service has
        // posted it, that is once links are resolved.
        Notification n = TestSupport.await(() -> shadowOf(nm).getNotification((int) id));
        assertEquals(ManagerActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        service.withIntent(AdvDownloadService.buildPausedIntent(app, id)).startCommand(0, 2);
        // The pause is waited for through the store rather than taken as done when the command
        // returns.
        TestSupport.await(() -> store.getTask(id).isStopped());
        service.withIntent(AdvDownloadService.buildResumeIntent(app, id)).startCommand(0, 3);
        // The lambda yields null until the file is complete, which await treats as not yet.
        File done = TestSupport.await(() -> file.isDownloaded(app) ? file.getLocalFile(app, false) : null);
        // Final name: base, underscore, first five md5 characters, then .png.
        assertEquals("sunset_" + file.getMd5().substring(0, 5) + ".png", done.getName());
        assertEquals(file.getMd5(), md5(done));
        // The .tmp file the chunks were written into no longer exists once the download completes.
        assertFalse(file.getLocalFile(app, true).exists());
        // A finished task leaves the store, so the null checked below shows the repeated add
        // created no new task.
        TestSupport.await(() -> store.getTask(id) == null);
        // a file already downloaded is not queued again
        service.withIntent(AdvDownloadService.buildAddIntent(app, file, false)).startCommand(0, 4);
        assertTrue(ShadowToast.showedToast("sunset.png已下载!"));
        assertNull(store.getTask(id));
    }

    /** B4 from a failed task: its notification opens the detail, which shows progress and toggles. */
    @Test
    public void failedTaskNotificationOpensTheDetail() throws Exception {
        CloudFile real = cloudFile("/photos", "lake.png");
        // the drive answers the last range with fewer bytes than asked: the task fails, it does not spin
        JSONObject json = new JSONObject(real.toString());
        // The copy keeps the real path and fs_id, so links resolve to the real file while the
        // expected size is 4096 bytes larger.
        json.put("size", real.getSize() + 4096);
        CloudFile file = new CloudFile(json);
        long id = file.getFsId();
        Robolectric.buildService(AdvDownloadService.class, AdvDownloadService.buildAddIntent(app, file, false)).create().startCommand(0, 1);
        TestSupport.await(() -> store.getTask(id).getStatus() == 3);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification((int) id);
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).contains("下载出错次数过多"));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        ManagerActivity detail = Robolectric.buildActivity(ManagerActivity.class, open).setup().get();
        assertEquals("lake.png", ((TextView) detail.findViewById(R.id.manager_name)).getText().toString());
        assertEquals("下载失败", ((TextView) detail.findViewById(R.id.manager_status)).getText().toString());
        int progress = ((ProgressBar) detail.findViewById(R.id.manager_progress_bar)).getProgress();
        // The bytes fetched before the short range still count, so progress stops strictly between
        // 0 and 100.
        assertTrue(progress > 0 && progress < 100);
        TextView toggle = detail.findViewById(R.id.manager_resume);
        // The toggle starts the service with a resume action for this fs_id and changes its own
        // label at once, without waiting for the service.
        toggle.performClick();
        Intent resume = shadowOf(app).getNextStartedService();
        assertEquals("resume", resume.getStringExtra("action"));
        assertEquals(id, resume.getLongExtra("fs_id", 0));
        assertEquals("点击暂停下载", toggle.getText().toString());
        // A second click flips it back and sends a paused action.
        toggle.performClick();
        assertEquals("paused", shadowOf(app).getNextStartedService().getStringExtra("action"));
    }

    /** B2: the "下载中" tab lists tasks, deletes the selected one, resumes all, opens a task. */
    @Test
    public void downloadCentreListsDeletesAndResumesAll() throws Exception {
        CloudFile[] files = {cloudFile("/photos", "sunset.png"), cloudFile("/photos", "lake.png"), cloudFile("/", "notes.md")};
        // Tasks are saved straight into the store without starting the service, so the list shows
        // all three before any download runs.
        for (CloudFile f : files) store.saveTask(new DownloadTask(f, account.getUsername(), false));
        DownloadCenterActivity centre = Robolectric.buildActivity(DownloadCenterActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView rows = list(centre, R.id.downloading_recyclerview);
        assertEquals(3, rows.getAdapter().getItemCount());
        clickRow(rows, 0);
        assertEquals(DownloadCenterActivity.REQUEST_DOWNLOAD_DETAIL, shadowOf(centre).getNextStartedActivityForResult().requestCode);
        // select the third row and delete it
        shadowOf(centre).clickMenuItem(R.id.action_multi_select);
        clickRow(rows, 2);
        // In multi-select mode this button deletes the selected rows: the row leaves the list at
        // once and the service is started with the deleted fs_ids.
        centre.findViewById(R.id.downloading_pause_all).performClick();
        assertEquals(2, rows.getAdapter().getItemCount());
        Intent delete = shadowOf(app).getNextStartedService();
        assertArrayEquals(new long[]{files[2].getFsId()}, delete.getLongArrayExtra("fs_ids"));
        // The delete intent goes to a real service, which removes the task from the store; this
        // same instance takes the resume-all command later.
        ServiceController<AdvDownloadService> service = Robolectric.buildService(AdvDownloadService.class, delete).create().startCommand(0, 1);
        assertNull(store.getTask(files[2].getFsId()));
        // With multi-select off again, the same button sends pause-all, behind a confirmation
        // dialog.
        shadowOf(centre).clickMenuItem(R.id.action_multi_select);
        centre.findViewById(R.id.downloading_pause_all).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("pause_all", shadowOf(app).getNextStartedService().getStringExtra("action"));
        centre.findViewById(R.id.downloading_start_all).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent resumeAll = shadowOf(app).getNextStartedService();
        assertEquals("resume_all", resumeAll.getStringExtra("action"));
        // Resume-all restarts the two remaining tasks on the service that already ran the delete.
        service.withIntent(resumeAll).startCommand(0, 2);
        // both finish one after the other; rows leave the list and the "已下载" tab shows the files
        TestSupport.await(() -> rows.getAdapter().getItemCount() == 0 && files[0].isDownloaded(app) && files[1].isDownloaded(app));
        ((ViewPager) centre.findViewById(R.id.viewPager)).setCurrentItem(1);
        // Tab 1 holds the downloaded list, filled once that tab is shown.
        RecyclerView downloaded = list(centre, R.id.downloaded_recyclerview);
        // Only the two finished downloads appear; notes.md was deleted before it ran.
        TestSupport.await(() -> downloaded.getAdapter().getItemCount() == 2);
    }

    private static String rowName(RecyclerView rows, int position) {
        // Same forced layout as clickRow, so a holder exists for the position.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 2000);
        return ((TextView) rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.downloaded_filename)).getText().toString();
    }

    /**
     * Depth-first search of the view tree for the first ListView; returns null when there is none.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        // The instanceof check in the loop condition ends the loop at once for a view that is not
        // a group.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /** B3: the "已下载" tab lists finished files by clean name, sorts, opens, deletes and archives them. */
    @Test
    public void downloadedFilesSortOpenDeleteArchive() throws Exception {
        File dir = new AppSettings(app).getDownloadPath();
        // Named as finished downloads are named, with an underscore and five characters before the
        // extension; the list shows them without that part.
        File small = new File(dir, "small_abcde.txt"), big = new File(dir, "big_12345.txt");
        Files.write(small.toPath(), "new".getBytes());
        Files.write(big.toPath(), new byte[3000]);
        // A .tmp file is an unfinished download and is left out of the list, which is why two rows
        // are expected.
        Files.write(new File(dir, "part_0a0a0.txt.tmp").toPath(), new byte[10]);
        // Made older than small, which with the default order puts small.txt in row 0; the sort
        // option at index 2 then brings big.txt to the top.
        big.setLastModified(System.currentTimeMillis() - 100000);
        // The archive folder sits beside the download folder, one level up from it.
        File archive = new File(dir.getParentFile(), "归档");
        assertTrue(archive.mkdir());
        DownloadCenterActivity centre = Robolectric.buildActivity(DownloadCenterActivity.class).setup().get();
        ((ViewPager) centre.findViewById(R.id.viewPager)).setCurrentItem(1);
        RecyclerView rows = list(centre, R.id.downloaded_recyclerview);
        TestSupport.await(() -> rows.getAdapter().getItemCount() == 2);
        assertEquals("small.txt", rowName(rows, 0));
        centre.findViewById(R.id.downloaded_sort_container).performClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(2);
        TestSupport.await(() -> "big.txt".equals(rowName(rows, 0)));
        clickRow(rows, 0);
        // Opening a finished file fires an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(centre).getNextStartedActivity().getAction());
        // select the small one and delete it
        shadowOf(centre).clickMenuItem(R.id.action_multi_select);
        // After the sort, small.txt is row 1.
        clickRow(rows, 1);
        centre.findViewById(R.id.donwloaded_delete_select).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        TestSupport.await(() -> rows.getAdapter().getItemCount() == 1);
        assertFalse(small.exists());
        // archive the rest: up one folder, into 归档, under the clean name
        centre.findViewById(R.id.donwloaded_select_all).performClick();
        centre.findViewById(R.id.donwloaded_move).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The folder chooser's list is found by walking the dialog's views.
        ListView folders = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Item 0 takes the chooser one folder up; the loop then picks the archive entry by its
        // name.
        shadowOf(folders).performItemClick(0);
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            if (folders.getAdapter().getItem(i).equals("归档"))
                shadowOf(folders).performItemClick(i);
        }
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        TestSupport.await(() -> rows.getAdapter().getItemCount() == 0);
        // The archived file keeps all 3000 bytes and takes the name without the md5 part.
        assertEquals(3000, new File(archive, "big.txt").length());
        // A move, not a copy: the source is gone.
        assertFalse(big.exists());
    }

    @Test
    public void resumesFromTheSavedChunkOffsets() throws Exception {
        CloudFile file = cloudFile("/photos", "sunset.png");
        List<String> urls = LinkResolver.fetchDownloadUrls(app, file.getPath(), account.getUsername(), config.getUserAgent());
        // The test server offers three links for this file, so the chunk table below is built for
        // three links.
        assertEquals(3, urls.size());
        // Fetched with both range bounds -1, the body is taken as the whole file and serves as the
        // reference for the bytes written later.
        byte[] source = RequestFactory.openRange(urls.get(0), -1, -1, null, true, null).bytes();
        // paused earlier: the first 2000 bytes of chunk 0 are on disk (marked here), the rest is not
        DownloadTask task = new DownloadTask(file, account.getUsername(), false);
        ChunkTable table = new ChunkTable(file.getSize(), urls.size());
        // Acquiring unit 0 and adding 2000 bytes records progress as an earlier run would; the
        // table round-trips through its JSON form to load it the way a saved queue is loaded.
        table.acquireUnit(true, 0).addBytes(2000);
        task.setQueue(new ChunkTable(new JSONObject(table.toString())));
        File temp = file.getLocalFile(app, true);
        try (RandomAccessFile raf = new RandomAccessFile(temp, "rw")) {
            // The temp file is sized to the full length and its first 2000 bytes filled with X,
            // which no fetch writes, to prove those bytes are kept.
            raf.setLength(file.getSize());
            byte[] mark = new byte[2000];
            Arrays.fill(mark, (byte) 'X');
            raf.write(mark);
        }
        // Construction starts the workers; the test waits until none is alive.
        FileDownloader downloader = new FileDownloader(app, task, config, urls);
        TestSupport.await(() -> downloader.countAliveWorkers() == 0);
        assertTrue(downloader.getChunks().isComplete());
        // each byte counts once, however the chunks were split
        assertEquals(100, downloader.getProgress());
        byte[] got = Files.readAllBytes(temp.toPath());
        // the saved part was not fetched again, everything after it was
        assertEquals('X', got[0]);
        assertEquals('X', got[1999]);
        // Every byte from offset 2000 to the end matches the reference, whichever chunk wrote it.
        assertArrayEquals(Arrays.copyOfRange(source, 2000, source.length), Arrays.copyOfRange(got, 2000, got.length));
    }

    @Test
    public void aFileTheDriveCannotLinkFails() throws Exception {
        JSONObject json = new JSONObject(cloudFile("/photos", "lake.png").toString());
        // Same file record with a path the drive does not have, so the link lookup fails.
        json.put("path", "/photos/gone.png");
        CloudFile file = new CloudFile(json);
        Robolectric.buildService(AdvDownloadService.class, AdvDownloadService.buildAddIntent(app, file, false)).create().startCommand(0, 1);
        TestSupport.await(() -> store.getTask(file.getFsId()).getStatus() == 3);
        // The task fails before any chunk runs, and no temp file is left behind.
        assertFalse(file.getLocalFile(app, true).exists());
    }
}
