package com.pelririo.main.baiduyundownload;

import android.content.Context;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.pelririo.main.baiduyundownload.commen.BusPreferenceBase;
import com.pelririo.main.baiduyundownload.commen.HttpRequest;
import com.pelririo.main.baiduyundownload.commen.StringUtils;
import com.pelririo.main.baiduyundownload.home.model.UserAccount;
import com.pelririo.main.baiduyundownload.home.utils.ApiConnector;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import standin.StandIns;

/**
 * Test helpers: the stand-in servers on loopback, the integrity check put to "passed" (tests
 * alone may), the demo account signed in, and waiting for background answers.
 */
public final class TestSupport {

    private static File dataDir;
    private static Object application;

    private TestSupport() {
    }

    /**
     * Starts the stand-ins (once a test, on new data) and passes the integrity check for the next
     * minute. Call it first in a test: it also drops the preferences a former test's application
     * left behind.
     */
    public static void startServers() {
        try {
            Field preferences = BusPreferenceBase.class.getDeclaredField("preferences");
            preferences.setAccessible(true);
            preferences.set(null, null);
            // each test begins with new stand-in data and no files remembered by FileProvider
            if (RuntimeEnvironment.getApplication() != application) {
                application = RuntimeEnvironment.getApplication();
                StandIns.stop();
                dataDir = Files.createTempDirectory("standin").toFile();
                Field cache = FileProvider.class.getDeclaredField("sCache");
                cache.setAccessible(true);
                ((Map<?, ?>) cache.get(null)).clear();
            }
            StandIns.start(dataDir);
            Field flags = ApiConnector.class.getDeclaredField("tamperFlags");
            flags.setAccessible(true);
            flags.setInt(null, 0);
            Field time = ApiConnector.class.getDeclaredField("lastCheckTime");
            time.setAccessible(true);
            time.setLong(null, System.currentTimeMillis());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A rule for each test class: after a test, its requests still on their way are cancelled and
     * what their answers and image loads posted to the main thread is dropped, so nothing lands in
     * the next test.
     */
    public static TestRule settleAfter() {
        return new ExternalResource() {
            @Override
            protected void after() {
                Dispatcher dispatcher = HttpRequest.CLIENT.dispatcher();
                dispatcher.cancelAll();
                long end = System.currentTimeMillis() + 10000;
                while (dispatcher.runningCallsCount() > 0 && System.currentTimeMillis() < end) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                stopImageLoads();
                ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
            }
        };
    }

    /** Stops the image loader's pools and waits for the loads on their way to end. */
    private static void stopImageLoads() {
        ImageLoader loader = ImageLoader.getInstance();
        if (!loader.isInited()) return;
        loader.stop();
        try {
            Field engineField = ImageLoader.class.getDeclaredField("engine");
            engineField.setAccessible(true);
            Object engine = engineField.get(loader);
            for (String name : new String[]{"taskExecutor", "taskExecutorForCachedImages"}) {
                Field executor = engine.getClass().getDeclaredField(name);
                executor.setAccessible(true);
                ((ExecutorService) executor.get(engine)).awaitTermination(5, TimeUnit.SECONDS);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Signs the demo account in through the stand-in's sign-in page and saves it as current user. */
    public static UserAccount signIn(Context context) {
        return signIn(context, "demo", "demo123");
    }

    public static UserAccount signIn(Context context, String username, String password) {
        startServers();
        try {
            Field noFollow = HttpRequest.class.getDeclaredField("NO_FOLLOW"); // HttpRequest follows redirects itself
            noFollow.setAccessible(true);
            Request login = new Request.Builder().url("https://passport.baidu.com/v2/api/?login").tag(noFollow.get(null))
                    .post(new FormBody.Builder().add("username", username).add("password", password).build()).build();
            List<String> setCookies;
            try (Response response = HttpRequest.CLIENT.newCall(login).execute()) {
                setCookies = response.headers("Set-Cookie");
            }
            // the cookies are split by domain as the sign-in screen splits them
            String panCookie = LoginActivity.cookiesFor(setCookies, "pan.baidu.com");
            Request home = new Request.Builder().url("https://pan.baidu.com/disk/home").header("Cookie", panCookie).build();
            String html;
            try (Response response = HttpRequest.CLIENT.newCall(home).execute()) {
                html = response.body().string();
            }
            JSONObject context2 = new JSONObject(StringUtils.substringBetween(html, "var context=", ";yunData"));
            UserAccount account = new UserAccount(context2.getString("username"), context2.getString("bdstoken"),
                    panCookie, LoginActivity.cookiesFor(setCookies, "baidu.com"), context2.getString("photo"), context2.getString("uk"));
            new AppSettings(context).setCurrentUser(account);
            return account;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds (background answers arrive), at most 30 s. */
    public static <T> T await(Callable<T> condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            ShadowLooper.idleMainLooper();
            try {
                T value = condition.call();
                if (value != null && !Boolean.FALSE.equals(value)) {
                    return value;
                }
            } catch (Exception ignored) {
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
