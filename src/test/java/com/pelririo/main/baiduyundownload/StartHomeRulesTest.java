/*
 * Checks single rules of the start and home code under Robolectric. These are the error-code texts
 * of ApiConnector, the account list in AppSettings, how LoginActivity.cookiesFor picks Set-Cookie
 * values for a host, and how FallbackActivity refuses a start without a fresh launch intent or
 * holds its tabs behind a permission dialog. It also covers how UpgradeHandler installs a
 * downloaded APK or records the failure, and the local file name CloudFile derives. setUp restarts
 * the test servers before each test, and the settle rule clears leftover requests and main-thread
 * work after each one, so no test sees another's state.
 */
package com.pelririo.main.baiduyundownload;

import org.junit.Rule;
import org.junit.rules.TestRule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;

import com.pelririo.main.baiduyundownload.appdownload.AppUpdateCache;
import com.pelririo.main.baiduyundownload.appdownload.DownloadService;
import com.pelririo.main.baiduyundownload.appdownload.UpgradeHandler;
import com.pelririo.main.baiduyundownload.home.FallbackActivity;
import com.pelririo.main.baiduyundownload.home.model.CloudFile;
import com.pelririo.main.baiduyundownload.home.model.UserAccount;
import com.pelririo.main.baiduyundownload.home.utils.ApiConnector;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

/** Rules of the start and home slice: error texts, the account store, cookies, the signed start, upgrades. */
@RunWith(RobolectricTestRunner.class)
public class StartHomeRulesTest {
    /**
     * Runs after every test; without it, answers to requests still in flight could be posted onto
     * the main looper of the next test.
     */
    @Rule
    public final TestRule settle = TestSupport.settleAfter();

    private Application app;

    @Before
    public void setUp() {
        // Must come first: it drops the static preferences cached for an earlier test's
        // application and marks the integrity check as just passed.
        TestSupport.startServers();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void errorCodesGiveTheirTexts() {
        assertEquals("访问密码错误", ApiConnector.getErrorMessage(-9));
        // the later text for a code replaces the earlier one
        assertEquals("登录过期或保存文件数超限", ApiConnector.getErrorMessage(3));
        // A code with no mapped text yields a fixed prefix followed by the number itself, so 999
        // gives a text ending in 999.
        assertEquals("错误码:999", ApiConnector.getErrorMessage(999));
    }

    @Test
    public void accountStoreKeepsTheCurrentUserAndRemovesOthers() {
        AppSettings settings = new AppSettings(app);
        // setCurrentUser both adds the account to the stored list and makes it current, so after
        // two distinct usernames the list holds two entries.
        settings.setCurrentUser(new UserAccount("alice", "t1", "c1", "b1", "a1", "1"));
        assertEquals(1, settings.getAllUsers().size());
        settings.setCurrentUser(new UserAccount("demo", "t2", "c2", "b2", "a2", "2"));
        assertEquals(2, settings.getAllUsers().size());
        // A null name asks for the current user, which is demo, the last one set.
        assertEquals("demo", settings.findUser(null).getUsername());
        settings.removeUser("alice");
        // A user who is not current is removed for good.
        assertNull(settings.findUser("alice"));
        // the current user is put back by the next read
        settings.removeUser("demo");
        assertEquals("demo", settings.findUser("demo").getUsername());
    }

    @Test
    public void signInKeepsTheCookiesOfEachHost() {
        // Five Set-Cookie headers: two for the parent domain, one for the passport host, one for
        // the drive host, and one already expired.
        java.util.List<String> setCookies = Arrays.asList("BAIDUID=X:FG=1; path=/; domain=.baidu.com",
                "BDUSS=u; path=/; domain=.baidu.com; HttpOnly", "PTOKEN=p; path=/; domain=passport.baidu.com",
                "STOKEN=s; path=/; domain=pan.baidu.com", "OLD=deleted; expires=Thu, 01-Jan-1970 00:00:01 GMT; domain=.baidu.com");
        // For the drive host the result keeps, in header order and joined by "; ", the cookies
        // whose domain is the parent domain or that host. The passport-host cookie and the expired
        // OLD one are dropped, and attributes such as path and HttpOnly are stripped.
        assertEquals("BAIDUID=X:FG=1; BDUSS=u; STOKEN=s", LoginActivity.cookiesFor(setCookies, "pan.baidu.com"));
        // Asking for the bare parent domain keeps only the two parent-domain cookies, so a cookie
        // set for a subdomain does not reach the wider host.
        assertEquals("BAIDUID=X:FG=1; BDUSS=u", LoginActivity.cookiesFor(setCookies, "baidu.com"));
    }

    @Test
    public void mainScreenRefusesAnUnsignedStart() {
        // A plain intent without the extras that launch adds is refused: the activity finishes
        // during setup and shows the exception toast.
        FallbackActivity plain = Robolectric.buildActivity(FallbackActivity.class, new Intent(app, FallbackActivity.class)).setup().get();
        assertTrue(plain.isFinishing());
        assertEquals("程序抛出异常", ShadowToast.getTextOfLatestToast());
        // launch builds the intent that is accepted; its timestamp is in seconds, and overwriting
        // it with one 90000 s (25 hours) old makes it stale, so this start is refused too.
        Intent stale = FallbackActivity.launch(app).putExtra("timestamp", System.currentTimeMillis() / 1000 - 90000);
        assertTrue(Robolectric.buildActivity(FallbackActivity.class, stale).setup().get().isFinishing());
    }

    @Test
    public void permissionGateHoldsTheTabsBack() {
        // The launch intent passes the start check, but no permissions are granted in this test,
        // so the permission dialog comes up first.
        FallbackActivity main = Robolectric.buildActivity(FallbackActivity.class, FallbackActivity.launch(app)).setup().get();
        android.widget.TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle);
        assertEquals("必备权限授权", title.getText().toString());
        // The tab pager has no adapter until that dialog is answered, so no tab is built yet.
        assertNull(((ViewPager) main.findViewById(R.id.home_viewPager)).getAdapter());
    }

    /** FileProvider keeps the roots of the first test's folders in a static cache; each test has new ones. */
    private static void clearFileProviderRoots() throws Exception {
        // The field is private, so it is reached by reflection and emptied in place rather than
        // replaced.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void upgradeDownloadsAndInstallsOrRecordsTheFailure() throws Exception {
        // Cleared before and after the upgrade, so neither an earlier nor a later test leaves path
        // roots for this one or finds roots from it.
        clearFileProviderRoots();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The first download succeeds: the handler starts an install intent for the saved APK and
        // stores no extra JSON.
        new UpgradeHandler(app).handleIntent(DownloadService.newIntent(app, "http://203.0.113.10/files/search-helper.apk", "{\"link\":\"x\"}"));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // getAndClear returns the saved value and empties it; after a successful install nothing
        // was saved, so the result is the empty string.
        assertEquals("", new AppUpdateCache(app).getAndClearUpdateExtraJson());

        // A file the server does not have makes the download fail, and the handler then keeps both
        // the extra JSON and the package name.
        new UpgradeHandler(app).handleIntent(DownloadService.newIntent(app, "http://203.0.113.10/files/missing.apk", "{\"link\":\"x\"}"));
        assertEquals("{\"link\":\"x\"}", new AppUpdateCache(app).getAndClearUpdateExtraJson());
        // Fresh AppUpdateCache instances read these values, so the failure was persisted, not held
        // in the handler.
        assertEquals(app.getPackageName(), new AppUpdateCache(app).getAndClearErrorPackageName());
        clearFileProviderRoots();
    }

    @Test
    public void localFileNamesCarryTheMd5Prefix() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CloudFile file = new CloudFile(new JSONObject("{\"fs_id\":1,\"path\":\"/a/notes.md\",\"server_filename\":\"notes.md\","
                + "\"isdir\":0,\"size\":10,\"md5\":\"0123456789abcdef\",\"category\":4,\"server_mtime\":1}"));
        // The name is the base of the server name, an underscore, the first five md5 characters,
        // then the extension: notes.md with md5 0123456789abcdef gives notes_01234.md, and the
        // temporary form adds .tmp.
        assertEquals("notes_01234.md.tmp", file.getLocalFile(app, true).getName());
        assertEquals("notes_01234.md", file.getLocalFile(app, false).getName());
    }
}
