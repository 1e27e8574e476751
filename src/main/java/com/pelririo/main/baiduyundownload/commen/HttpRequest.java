/*
 * Each request object collects a URL, an optional body and headers through chained setters, and
 * newCall turns them into one OkHttp call on the shared client. execute sends it asynchronously
 * and hands the response to a Callback subclass, which decides how to read it; fetchJson sends it
 * on the calling thread instead. The client's interceptor follows redirects itself, up to 20 hops,
 * and passes every hop through redirect, which can send it to the host:port named by a system
 * property. The static helpers report the active network type.
 */
package com.pelririo.main.baiduyundownload.commen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One HTTP request, sent with the shared OkHttp client. A form body ("k=v&...") makes it a POST;
 * the answer goes to one of the nested callbacks, on a background thread.
 */
public class HttpRequest {

    /**
     * Sent with every request unless a caller sets its own User-Agent, which replaces it.
     */
    public static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/50.0.2661.102 Safari/537.36";

    /**
     * The one setting that points every host the code names at another address (host:port), a
     * stand-in server on this machine: http://HOST/path becomes http://address/HOST/path. Unset,
     * requests go where the code sends them.
     */
    public static final String STANDIN_ADDRESS = "standin.address";

    /** Tags a request whose redirects are not followed. */
    private static final Object NO_FOLLOW = new Object();

    /**
     * Redirects are followed here rather than by OkHttp, so that each Location, resolved against the
     * host the code named, goes through the setting again.
     */
    public static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .addInterceptor(chain -> {
                Request request = chain.request();
                Response response = chain.proceed(redirect(request));
                // At most 20 further hops; a request tagged NO_FOLLOW gets its first response
                // back, redirect included.
                for (int i = 0; i < 20 && response.isRedirect() && request.tag() != NO_FOLLOW; i++) {
                    // Resolved against the URL before rewriting, so a relative Location stays on
                    // the named host; an unparsable one ends the loop and returns the redirect as
                    // it is.
                    HttpUrl next = request.url().resolve(response.header("Location", ""));
                    if (next == null) {
                        break;
                    }
                    Request.Builder builder = request.newBuilder().url(next);
                    // 307 and 308 keep the method and body; any other redirect is repeated as a
                    // GET, so a POST answered with 302 becomes a GET without its form.
                    if (response.code() != 307 && response.code() != 308) {
                        builder.get();
                    }
                    // Closing the previous response releases its connection before the next hop is
                    // sent.
                    response.close();
                    request = builder.build();
                    response = chain.proceed(redirect(request));
                }
                return response;
            })
            .build();

    private static Request redirect(Request request) {
        String address = System.getProperty(STANDIN_ADDRESS);
        HttpUrl url = request.url();
        // Unset, empty, or already pointing at that host:port, the request goes through unchanged,
        // so a Location that names the address itself is not rewritten twice.
        if (address == null || address.isEmpty() || address.equals(url.host() + ":" + url.port())) {
            return request;
        }
        HttpUrl target = HttpUrl.parse("http://" + address + "/" + url.host() + url.encodedPath()
                + (url.encodedQuery() == null ? "" : "?" + url.encodedQuery()));
        return request.newBuilder().url(target).build();
    }

    private final String url;
    private String body;
    private boolean post;
    private boolean followRedirects = true;
    private final HashMap<String, String> headers = new HashMap<String, String>();

    public HttpRequest(String url) {
        this(url, null);
    }

    public HttpRequest(String url, String body) {
        this.url = url;
        this.body = body;
        // A body makes the request a POST unless get() is called later.
        this.post = body != null;
        headers.put("User-Agent", DEFAULT_USER_AGENT);
    }

    public HttpRequest addHeader(String name, String value) {
        // A null value is ignored, leaving any earlier value for that header in place.
        if (value != null) {
            headers.put(name, value);
        }
        return this;
    }

    public HttpRequest header(String name, String value) {
        return addHeader(name, value);
    }

    public HttpRequest setHeaders(HashMap<String, String> values) {
        if (values != null) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                addHeader(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    public HttpRequest setPost() {
        post = true;
        return this;
    }

    /** A GET; a form body given to the constructor goes into the query. */
    public HttpRequest get() {
        post = false;
        return this;
    }

    public HttpRequest setJson() {
        headers.put("Accept", "application/json, text/javascript, */*; q=0.01");
        headers.put("X-Requested-With", "XMLHttpRequest");
        return this;
    }

    public HttpRequest setCache(boolean cache) {
        if (!cache) {
            headers.put("Cache-Control", "no-cache");
        }
        return this;
    }

    public HttpRequest setFollowRedirects(boolean follow) {
        followRedirects = follow;
        return this;
    }

    private Call newCall() {
        String target = url;
        // A GET's body is added to the query: url "a?x=1" with body "y=2" gives "a?x=1&y=2".
        if (!post && body != null && !body.isEmpty()) {
            target += (url.contains("?") ? "&" : "?") + body;
        }
        Request.Builder builder = new Request.Builder().url(target);
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            builder.header(entry.getKey(), entry.getValue());
        }
        if (post) {
            // setPost without a body sends an empty form.
            builder.post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=UTF-8"), body == null ? "" : body));
        }
        if (!followRedirects) {
            // The interceptor compares the tag by identity, so only this object disables
            // following.
            builder.tag(NO_FOLLOW);
        }
        return CLIENT.newCall(builder.build());
    }

    /** Sends the request off the calling thread. */
    public void send(Callback callback) {
        execute(callback);
    }

    /**
     * The callback runs on an OkHttp thread. Transport failures arrive as code -1 and exceptions
     * thrown while handling as -2; the response is closed as soon as handle returns, so its body
     * must be read inside the callback.
     */
    public void execute(final Callback callback) {
        newCall().enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(-1, "网络错误:" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    callback.handle(response);
                } catch (Exception e) {
                    callback.onError(-2, "数据错误:" + e.getMessage());
                } finally {
                    response.close();
                }
            }
        });
    }

    /** Sends the request on the calling thread and returns the answer as JSON. */
    public JSONObject fetchJson() throws DataException {
        // try-with-resources closes the response on every path; a non-2xx status throws with that
        // code before the body is read.
        try (Response response = newCall().execute()) {
            if (!response.isSuccessful()) {
                throw new DataException(response.code(), "请求失败:" + response.code());
            }
            return new JSONObject(response.body().string());
        } catch (IOException e) {
            throw new DataException("网络错误:" + e.getMessage());
        } catch (JSONException e) {
            throw new DataException("数据错误:" + e.getMessage());
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isWifi(Context context) {
        return isWifiConnected(context);
    }

    public static boolean isMobileNetwork(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service or no active network yields null, which every check reads as not
        // connected.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /** Receives the answer; every kind reports failures through onFailure. */
    public static abstract class Callback {
        /**
         * Package-private, so code outside this package cannot implement it and must extend one of
         * the nested kinds below.
         */
        abstract void handle(Response response) throws Exception;

        public void onError(int code, String msg) {
            onFailure(code, msg);
        }

        /**
         * Does nothing by default, so a caller that overrides neither method drops errors
         * silently.
         */
        public void onFailure(int code, String msg) {
        }
    }

    /** The answer as JSON; callers override onResponse or onSuccess. */
    public static class HttpCallback extends Callback {
        @Override
        void handle(Response response) throws Exception {
            if (!response.isSuccessful()) {
                onError(response.code(), "请求失败:" + response.code());
                return;
            }
            JSONObject json = new JSONObject(response.body().string());
            // Both hooks get the same object, onResponse first.
            onResponse(json);
            onSuccess(json);
        }

        public void onResponse(JSONObject response) {
        }

        public void onSuccess(JSONObject result) {
        }
    }

    /** The answer as text; a redirect that is not followed arrives as its status line and body. */
    public static class TextCallback extends Callback {
        @Override
        void handle(Response response) throws Exception {
            String text;
            if (response.isRedirect()) {
                // A redirect the client did not follow becomes its code and reason, e.g. "302
                // Found", then a newline and its body.
                text = response.code() + " " + response.message() + "\n" + response.body().string();
            } else if (response.isSuccessful()) {
                text = response.body().string();
            } else {
                onError(response.code(), "请求失败:" + response.code());
                return;
            }
            onResponse(text);
            onSuccess(text);
        }

        public void onResponse(String response) {
        }

        public void onSuccess(String result) {
        }
    }

    /** The raw answer, with its headers. */
    public static abstract class ResponseCallback extends Callback {
        @Override
        void handle(Response response) throws Exception {
            onResponse(response);
        }

        public abstract void onResponse(Response response);
    }

    public static abstract class BitmapCallback extends Callback {
        @Override
        void handle(Response response) throws Exception {
            // A failed status and a body that does not decode as an image both end in the same
            // error, carrying the response's code.
            Bitmap bitmap = response.isSuccessful() ? BitmapFactory.decodeStream(response.body().byteStream()) : null;
            if (bitmap == null) {
                onError(response.code(), "图片加载失败");
                return;
            }
            onResponse(bitmap);
        }

        public abstract void onResponse(Bitmap bitmap);
    }
}
