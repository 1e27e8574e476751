/*
 * Base class for the sharing tests: before each test it signs in alice and then demo, keeps both
 * uk values and builds a bare host activity for calls that need an Activity. Asynchronous
 * LinkResolver calls are turned into plain return values by storing the callback's answer in an
 * AtomicReference and polling it with await, which advances the main looper on each poll so posted
 * callbacks and UI work run. The signed-in account is global: as() switches it and marks the list
 * refresh time, and aliceShares always returns with demo signed in again. The row, dialog,
 * activity and EditText helpers find views and results that only exist after the looper has run.
 */
package com.pelririo.main.baiduyundownload.share;

import org.junit.Rule;
import org.junit.rules.TestRule;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.TestSupport;
import com.pelririo.main.baiduyundownload.home.FallbackActivity;
import com.pelririo.main.baiduyundownload.home.model.CloudFile;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** Shared by the sharing tests: demo signed in, alice's uk, a host screen, waiting helpers. */
@org.robolectric.annotation.Config(qualifiers = "w400dp-h3000dp") // every row of the lists is laid out
abstract class ShareTestBase {
    @Rule
    public final TestRule settle = TestSupport.settleAfter();

    static final String GROUP_LINK = "https://pan.baidu.com/mbox/homepage?short=villagegroup";
    Application app;
    AppCompatActivity host;
    /**
     * Both values are filled in by signIn, so tests can address either user's shares.
     */
    String demoUk, aliceUk;

    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        // alice is signed in first and demo last, so each test starts as demo.
        aliceUk = as("alice").getUk();
        demoUk = as("demo").getUk();
        // A plain AppCompatActivity built through setup is enough as the Activity argument for
        // resolver calls and share-link handling.
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    // ---- helpers ----

    com.pelririo.main.baiduyundownload.home.model.UserAccount as(String user) {
        // Each test account's password is its name followed by 123.
        com.pelririo.main.baiduyundownload.home.model.UserAccount a = TestSupport.signIn(app, user, user + "123");
        new AppSettings(app).updateListRefreshTime(); // cached lists belong to the former user
        return a;
    }

    static <T> T await(Callable<T> condition) {
        return TestSupport.await(() -> {
            // Each poll first runs 20 ms of main-looper time, so Handler posts and UI callbacks
            // queued by the code under test get to run between checks.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return condition.call();
        });
    }

    /** Runs a LinkResolver call and waits for its answer; an error fails the test. */
    @SuppressWarnings("unchecked")
    static <T> T result(Consumer<LinkResolver.ResultCallback<T>> call) {
        // Wrapping the value in an array keeps the reference non-null even when success carries
        // null, as a Void result does, so the wait still ends.
        AtomicReference<Object[]> got = new AtomicReference<>();
        call.accept(new LinkResolver.ResultCallback<T>() {
            public void onSuccess(T t) {
                got.set(new Object[]{t});
            }

            public void onError(String msg) {
                // The error is stored rather than thrown inside the callback and is rethrown on
                // the caller's thread below, where it fails the test.
                got.set(new Object[]{new AssertionError(msg)});
            }
        });
        Object o = await(got::get)[0];
        if (o instanceof AssertionError) throw (AssertionError) o;
        return (T) o;
    }

    static CloudFile file(Activity a, String dir, String name) {
        AtomicReference<List<CloudFile>> got = new AtomicReference<>();
        LinkResolver.loadDirectory(a, 1, dir, new LinkResolver.FileListCallback() {
            public void onFilePage(long t, List<CloudFile> files) {
                got.set(files);
            }

            // A failure stores an empty list so the wait ends and the lookup below returns null.
            public void onFailure(boolean shouldLogin, String msg) {
                got.set(Collections.emptyList());
            }
        });
        // The first file whose display name equals name is returned, and null if none matches.
        for (CloudFile f : await(got::get)) if (name.equals(f.getDisplayName())) return f;
        return null;
    }

    /** A new folder of the signed-in user, for saves that must not meet earlier copies. */
    String newFolder() {
        // nanoTime modulo 1000000 gives up to six digits, for example 1234567890123 becomes 890123
        // and the folder /转存890123.
        String dir = "/转存" + System.nanoTime() % 1000000;
        ShareJobsTest.<Void>result(cb -> LinkResolver.createFolder(host, dir, cb));
        return dir;
    }

    /** alice shares one of her files, as My files does with CreateShareActivity's answer. */
    String aliceShares(String dir, String name, int days, String pwd) {
        // alice must be signed in both for file() to list her folder and for the link to be
        // created under her account.
        as("alice");
        CloudFile f = file(host, dir, name);
        String link = ShareJobsTest.<LinkResolver.ShareLinkInfo>result(cb ->
                LinkResolver.createShareLink(host, Collections.singletonList(f), days, pwd, cb)).getShortUrl();
        // Switching back to demo leaves the link to be opened by a user other than the owner.
        as("demo");
        return link;
    }

    /**
     * Only rows that are laid out as children of the list are searched, so a row scrolled out of
     * view is not found; the tall screen qualifier on the class keeps every row laid out.
     */
    static View row(RecyclerView list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(textId);
            if (t != null && text.equals(t.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    /** Does the action and waits for the dialog it shows. */
    static AlertDialog dialogAfter(Runnable action) {
        // The dialog shown before the action is remembered, so an older dialog still on record is
        // never taken as the new one.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        return await(() -> {
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            // The wait goes on until a different dialog exists and is showing.
            return d != before && d != null && d.isShowing() ? (AlertDialog) d : null;
        });
    }

    /** Presses the dialog's positive button; its listener runs from the main looper. */
    static void yes(AlertDialog d) {
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String message(AlertDialog d) {
        // AlertDialog shows its message in the framework view android.R.id.message.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static ShadowActivity.IntentForResult started(Activity a) {
        // Robolectric removes each started intent from its queue when it is read, so every call
        // returns the next one.
        return await(() -> shadowOf(a).getNextStartedActivityForResult());
    }

    static <A extends Activity> A open(Class<A> type, Intent intent) {
        // setup runs the activity through creation, start and resume, so onCreate work such as
        // reading the intent has happened when it returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static EditText edit(View v) {
        if (v instanceof EditText) return (EditText) v;
        // The search is depth-first and returns the first EditText found, or null when v is a view
        // that is neither an EditText nor a group.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = edit(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /** The main screen as the signed-in user sees it after the start. */
    FallbackActivity mainScreen() {
        // Storage permissions, the install permission and the first-launch record are set before
        // the activity is built, because setup runs its start-up code at once.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        new AppSettings(app).recordFirstLaunchAlert();
        return Robolectric.buildActivity(FallbackActivity.class, FallbackActivity.launch(app)).setup().visible().get();
    }
}
