/*
 * Robolectric tests of how share links, share passwords and clipboard share commands are resolved,
 * and how the save screen handles deep links, folder taps, invalid shares and the owner's own
 * share. Most tests have alice create a share through the base class's aliceShares, which switches
 * the signed-in user to alice and back to demo. They then resolve the link with resolve, open
 * ShareSaveFileActivity with the result and wait for list rows through await. The signed-in user
 * is shared global state, so whoever was signed in last decides whether the screen is viewed by
 * demo or by the owner.
 */
package com.pelririo.main.baiduyundownload.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.ShareLinkUtils;
import com.pelririo.main.baiduyundownload.home.model.CloudFile;
import com.pelririo.main.baiduyundownload.home.model.ShareInfo;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
import com.pelririo.main.baiduyundownload.share.person.PersonCenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Link parsing, passwords and the error paths of the share screens. */
@RunWith(RobolectricTestRunner.class)
public class ShareRulesTest extends ShareTestBase {

    /** resolveShareLink's answer: the ShareInfo, or the error text. */
    Object resolve(String text) {
        // The callback stores either the ShareInfo or the error text in one reference, and await
        // polls it while idling the main looper so the answer can arrive.
        AtomicReference<Object> got = new AtomicReference<>();
        LinkResolver.resolveShareLink(host, text, new LinkResolver.PairCallback<String, ShareInfo>() {
            public void onResult(String pwd, ShareInfo info) {
                // The password argument is dropped here; tests read it back through
                // ShareInfo.hasPassword instead.
                got.set(info);
            }

            public void onError(String msg) {
                got.set(msg);
            }
        });
        // The result is an Object, so a caller either compares it with an error text or casts it
        // to ShareInfo, and a cast of an error string fails the test with a ClassCastException.
        return await(got::get);
    }

    @Test
    public void wrongPasswordIsRefusedRightOneOpens() {
        // alice shares /私密/旅行计划.md with 1 as the days argument and the password q9w8, and demo is
        // signed in again afterwards.
        String link = aliceShares("/私密", "旅行计划.md", 1, "q9w8");
        // The text imitates a pasted share message, with the link after 链接: and the password after
        // 密码:, and a wrong four-character password yields the error text.
        assertEquals("密码错误", resolve("链接: " + link + " 密码: zzzz"));
        // The cast succeeding shows that the two-character code does not turn into a password
        // error; the link still resolves.
        assertFalse(((ShareInfo) resolve("链接: " + link + " 密码:q9")).hasPassword()); // too short: no password
        // No space after 链接: still parses, and the right password gives a ShareInfo that the save
        // screen can list.
        ShareInfo info = (ShareInfo) resolve("链接:" + link + " 密码:q9w8");
        ShareSaveFileActivity s = open(ShareSaveFileActivity.class, ShareSaveFileActivity.launch(app, info));
        await(() -> row(s.findViewById(R.id.share_save_recycler_view), R.id.home_item_name, "旅行计划.md"));
    }

    @Test
    public void deepLinksOpenTheSaveScreenAndNeedBothIds() {
        // Both schemes must be routed by the manifest to the save screen; if either is not,
        // resolveActivity returns null and the next line fails with a NullPointerException.
        for (String scheme : new String[]{"baiduyun", "yundownload"}) {
            ResolveInfo r = app.getPackageManager().resolveActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://share/?shareid=1&uk=2")), 0);
            assertEquals(ShareSaveFileActivity.class.getName(), r.activityInfo.name);
        }
        // A public folder shared with 0 days and no password gives the shareid and uk that the
        // deep link below carries.
        ShareInfo info = (ShareInfo) resolve(aliceShares("/", "公开资料", 0, ""));
        ShareSaveFileActivity s = open(ShareSaveFileActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("baiduyun://share/?shareid=" + info.getShareId() + "&uk=" + info.getUk())));
        RecyclerView list = s.findViewById(R.id.share_save_recycler_view);
        // Tapping the folder row must open it, and its file only appears once the folder's listing
        // has loaded.
        await(() -> row(list, R.id.home_item_name, "公开资料")).findViewById(R.id.home_item_container).performClick();
        await(() -> row(list, R.id.home_item_name, "Android开发入门.txt"));

        // A deep link with uk but without shareid makes the screen finish at once and show a
        // toast.
        ShareSaveFileActivity bad = open(ShareSaveFileActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("baiduyun://share/?uk=" + info.getUk())));
        assertTrue(bad.isFinishing());
        assertEquals("传入参数有误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void secondFolderTappedWhileTheFirstLoadsIsListed() {
        // Two of alice's root folders go into one share link, so the save screen lists both at its
        // top level.
        as("alice");
        List<CloudFile> dirs = Arrays.asList(file(host, "/", "公开资料"), file(host, "/", "风景"));
        // The explicit type argument fixes T for result, whose only parameter is the lambda.
        String link = ShareRulesTest.<LinkResolver.ShareLinkInfo>result(cb -> LinkResolver.createShareLink(host, dirs, 0, null, cb)).getShortUrl();
        as("demo");
        ShareSaveFileActivity s = open(ShareSaveFileActivity.class, ShareSaveFileActivity.launch(app, (ShareInfo) resolve(link)));
        RecyclerView list = s.findViewById(R.id.share_save_recycler_view);
        View pub = await(() -> row(list, R.id.home_item_name, "公开资料"));
        View scenery = row(list, R.id.home_item_name, "风景");
        pub.findViewById(R.id.home_item_container).performClick();
        // The second tap comes before the first folder's listing has arrived, so two loads are in
        // flight at once.
        scenery.findViewById(R.id.home_item_container).performClick(); // 公开资料 is still loading
        await(() -> row(list, R.id.home_item_name, "山谷日落.png"));
        // A further 500 ms of looper time gives the first folder's late answer room to arrive, so
        // the next check would see it if it replaced the list.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // The later tap must win: nothing from 公开资料 may appear over the 风景 listing.
        assertNull(row(list, R.id.home_item_name, "Android开发入门.txt"));
    }

    @Test
    public void invalidShareClosesOrAsksAndForwardsToThePersonCentre() {
        // Share id 99 is not a share of alice's, so with default settings the screen just closes.
        ShareSaveFileActivity s = open(ShareSaveFileActivity.class, ShareSaveFileActivity.launch(app, "99", aliceUk, null, null, true));
        await(s::isFinishing);

        // Setting the invalid-share action to 0 makes the screen ask instead of closing.
        new AppSettings(app).setActionWhileInvalidShare(0);
        AtomicReference<ShareSaveFileActivity> opened = new AtomicReference<>();
        // The dialog appears while the activity is being built, so the open call runs inside
        // dialogAfter and hands the activity out through the reference.
        AlertDialog d = dialogAfter(() -> opened.set(open(ShareSaveFileActivity.class,
                ShareSaveFileActivity.launch(app, "99", aliceUk, null, null, true))));
        ShareSaveFileActivity ask = opened.get();
        assertTrue(message(d).endsWith("是否前往查看分享人的个人名片?"));
        yes(d);
        Intent next = shadowOf(ask).getNextStartedActivity();
        assertEquals(PersonCenterActivity.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_FORWARD_RESULT means a result meant for this screen goes to its caller,
        // and the screen finishes right after starting the person centre.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(ask.isFinishing());
    }

    @Test
    public void ownShareSelectsAllButIsNotSaved() {
        // The link is made while alice is signed in, and signing her in again afterwards makes the
        // viewer the share's owner.
        ShareInfo info = (ShareInfo) resolve(aliceShares("/风景", "山谷日落.png", 0, ""));
        as("alice");
        ShareSaveFileActivity s = open(ShareSaveFileActivity.class, ShareSaveFileActivity.launch(app, info));
        RecyclerView list = s.findViewById(R.id.share_save_recycler_view);
        await(() -> row(list, R.id.home_item_name, "山谷日落.png"));
        // Submitting with nothing selected asks whether to select all.
        AlertDialog all = dialogAfter(() -> s.findViewById(R.id.share_save_submit).performClick());
        assertEquals("未选中任何文件，是否要执行全选", message(all));
        yes(all);
        // The second submit, now with everything selected, is refused with a toast, and the screen
        // stays open.
        s.findViewById(R.id.share_save_submit).performClick();
        await(() -> "不能转存自己的分享哦~".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(s.isFinishing());
    }

    @Test
    public void clipboardTextsThatAreNoLinkOrCodeAreIgnored() {
        // A link on another host is not taken as a Baidu share link.
        assertFalse(ShareLinkUtils.handleBaiduLink(host, "https://example.com/s/1abc"));
        // new String(new char[200]).replace turns 200 NUL characters into 200 x's, so the Baidu
        // link is followed by a long tail, and such text is refused.
        assertFalse(ShareLinkUtils.handleBaiduLink(host, "pan.baidu.com/s/1abc " + new String(new char[200]).replace('\0', 'x')));
        // A 山口令 text whose code part is xyz is not handled as a command.
        assertFalse(ShareLinkUtils.handleShareCommand(host, "#山口令#xyz长按"));
        // None of the three refused texts may have started any activity.
        assertNull(shadowOf(host).getNextStartedActivity());

        ShareLinkUtils.copyToClipboard(app, "#山口令#1A2B长按复制本消息");
        // A well-formed command read back from the clipboard is handled and starts the person
        // centre for result with the uk that the command maps to.
        assertTrue(ShareLinkUtils.handleShareCommand(host, ShareLinkUtils.readClipboard(app)));
        ShadowActivity.IntentForResult pc = started(host);
        assertEquals("6699", pc.intent.getStringExtra("uk"));
        // Handling the command empties the clipboard, so a later read finds no command.
        assertEquals("", ShareLinkUtils.readClipboard(app));
    }
}
