/*
 * Runs the sign-in on two threads. onClick checks the form, marks the screen busy and posts the
 * credentials. The passport's answer arrives on an HTTP worker thread, where its cookies are
 * checked and split by domain before loadAccount reads the drive's home page. Work that touches
 * settings or views is sent back to the UI thread. Every failure ends in showError, the only place
 * the busy state is cleared; success finishes the screen instead.
 */
package com.pelririo.main.baiduyundownload;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.commen.HttpRequest;
import com.pelririo.main.baiduyundownload.commen.StringUtils;
import com.pelririo.main.baiduyundownload.home.FallbackActivity;
import com.pelririo.main.baiduyundownload.home.model.UserAccount;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.List;

import okhttp3.Response;

/**
 * Signs a Baidu account in: the form is posted to the passport, its session cookies are kept, and
 * the drive's home page gives the name, bdstoken, uk and avatar. The account is saved as current
 * user with its quota, and the result's "flag" makes the file list reload.
 */
public class LoginActivity extends BaseActivity {
    private static final String LOGIN_URL = "https://passport.baidu.com/v2/api/?login";
    /**
     * Used twice: as the form's u value, the page the passport is asked to return to, and as the
     * page whose inline script holds the account data.
     */
    private static final String HOME_URL = "https://pan.baidu.com/disk/home";

    private EditText usernameInput;
    private EditText passwordInput;
    private TextView submitButton;
    private View progressBar;

    public static Intent launch(Context context, int type) {
        return new Intent(context, LoginActivity.class).putExtra("type", type);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setSupportActionBar((Toolbar) findViewById(R.id.toolBar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("登录百度帐号");
        usernameInput = findViewById(R.id.login_username);
        passwordInput = findViewById(R.id.login_password);
        submitButton = findViewById(R.id.login_submit);
        progressBar = findViewById(R.id.login_progress);
    }

    public void onClick(View v) {
        if (v.getId() != R.id.login_submit) return;
        // Only the user name is trimmed; the password is sent exactly as typed, spaces included.
        String username = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (username.equals("") || password.equals("")) {
            Toast.makeText(this, "请输入帐号和密码", Toast.LENGTH_SHORT).show();
            return;
        }
        // Disables the submit button so a second request cannot start while this one is pending;
        // only showError clears it again.
        setBusy(true);
        try {
            // URLEncoder.encode declares an exception for an unsupported charset, which the outer
            // catch turns into a toast.
            String form = "username=" + URLEncoder.encode(username, "UTF-8") + "&password="
                    + URLEncoder.encode(password, "UTF-8") + "&u=" + URLEncoder.encode(HOME_URL, "UTF-8");
            // Redirects must not be followed: a successful login answers with a redirect that
            // carries the session cookies, and following it would replace that response with the
            // next page, so the check below would always fail.
            new HttpRequest(LOGIN_URL, form).setFollowRedirects(false).execute(new HttpRequest.ResponseCallback() {
                @Override
                public void onResponse(Response response) {
                    List<String> setCookies = response.headers("Set-Cookie");
                    String panCookie = cookiesFor(setCookies, "pan.baidu.com");
                    // Success needs both a redirect and a BDUSS cookie scoped to the drive's host;
                    // a plain page means the passport refused the login and may explain why in its
                    // markup.
                    if (!response.isRedirect() || !panCookie.contains("BDUSS=")) {
                        String error = "";
                        try {
                            // Any exception while reading the body keeps error empty, which
                            // selects the generic message.
                            error = StringUtils.substringBetween(response.body().string(), "pass-generalError\">", "</p>");
                        } catch (Exception ignored) {
                        }
                        onFailure(0, error.equals("") ? "登录失败" : error);
                        return;
                    }
                    // The drive-host cookies go with drive requests; the wider baidu.com set is
                    // stored alongside them in the account.
                    loadAccount(panCookie, cookiesFor(setCookies, "baidu.com"));
                }

                @Override
                public void onFailure(int code, String msg) {
                    showError(msg);
                }
            });
        } catch (Exception e) {
            showError(e.getMessage());
        }
    }

    /** The drive's home page carries the signed-in user's data as "var context={...};". */
    private void loadAccount(final String panCookie, final String baiduCookie) {
        new HttpRequest(HOME_URL).addHeader("Cookie", panCookie).execute(new HttpRequest.TextCallback() {
            @Override
            public void onResponse(String html) {
                try {
                    // username and bdstoken are required, so getString throws when either is
                    // missing and the catch below reports a parse error; photo and uk fall back to
                    // empty strings.
                    JSONObject context = new JSONObject(StringUtils.substringBetween(html, "var context=", ";yunData"));
                    final UserAccount account = new UserAccount(context.getString("username"),
                            context.getString("bdstoken"), panCookie, baiduCookie,
                            context.optString("photo"), context.optString("uk"));
                    // This callback runs on an HTTP worker thread; saving the user and starting
                    // the quota refresh are moved to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AppSettings(LoginActivity.this).setCurrentUser(account);
                            // The drawer and the accounts list show the quota stored with the account.
                            LinkResolver.refreshQuota(LoginActivity.this, new LinkResolver.ResultCallback<UserAccount>() {
                                @Override
                                public void onSuccess(UserAccount result) {
                                    // A failed quota refresh still ends in sign-in, since the
                                    // account was saved before the refresh started.
                                    signedIn();
                                }

                                @Override
                                public void onError(String msg) {
                                    signedIn();
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    showError("网络解析异常");
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                showError(msg);
            }
        });
    }

    private void signedIn() {
        Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
        setResult(Activity.RESULT_OK, new Intent().putExtra("flag", FallbackActivity.getFlagChangeUser()));
        finish();
    }

    /** "k=v; k2=v2" of the cookies set for this host or a domain above it. */
    static String cookiesFor(List<String> setCookies, String host) {
        StringBuilder cookie = new StringBuilder();
        for (String line : setCookies) {
            String[] parts = line.split(";");
            // A cookie with no Domain attribute is credited to the passport host that set it, so
            // it matches neither pan.baidu.com nor baidu.com.
            String domain = "passport.baidu.com";
            for (String part : parts) {
                String attr = part.trim();
                if (attr.toLowerCase().startsWith("domain=")) {
                    // Strips the seven characters of "domain=" and a leading dot, so
                    // "Domain=.baidu.com" gives "baidu.com".
                    domain = attr.substring(7).replaceFirst("^\\.", "");
                }
            }
            // With host pan.baidu.com, domain baidu.com matches through the ".baidu.com" suffix;
            // cookies dated to 1970 are deletions and are left out.
            if ((host.equals(domain) || host.endsWith("." + domain)) && !line.contains("expires=Thu, 01-Jan-1970")) {
                // Only the first part, name=value, is kept; entries are joined with "; " as a
                // Cookie header expects.
                cookie.append(cookie.length() == 0 ? "" : "; ").append(parts[0].trim());
            }
        }
        return cookie.toString();
    }

    /**
     * Callers include network callbacks, so the views are touched only on the UI thread; the form
     * is enabled again before the message shows.
     */
    private void showError(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setBusy(false);
                Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setBusy(boolean busy) {
        submitButton.setEnabled(!busy);
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
    }
}
