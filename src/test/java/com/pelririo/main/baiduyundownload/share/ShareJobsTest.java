/*
 * End-to-end Robolectric jobs on the share features: saving shared links and friend messages,
 * creating and cancelling shares, picking files, groups, the person centre, the friends and groups
 * tabs, and the share menu. Each test drives screens through their views and uses helpers
 * inherited from ShareTestBase to open activities, wait for rows, answer dialogs and read files
 * back from the drive. Robolectric does not carry results between activities built separately, so
 * every test reads the started intent from the caller and hands the callee's result intent back
 * with receiveResult, as a real return would. Final checks read server state, such as a saved file
 * or a shrunken list on reopening, not just the screen.
 */
package com.pelririo.main.baiduyundownload.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.ShareLinkUtils;
import com.pelririo.main.baiduyundownload.commen.ShareMenuHelper;
import com.pelririo.main.baiduyundownload.dirchooser.BdFileDirChooserActivity;
import com.pelririo.main.baiduyundownload.home.FallbackActivity;
import com.pelririo.main.baiduyundownload.home.model.CloudFile;
import com.pelririo.main.baiduyundownload.home.model.ShareInfo;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
import com.pelririo.main.baiduyundownload.share.group.GroupCenterActivity;
import com.pelririo.main.baiduyundownload.share.group.model.GroupInfo;
import com.pelririo.main.baiduyundownload.share.history.MyShareHistoryActivity;
import com.pelririo.main.baiduyundownload.share.person.PersonCenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** Jobs D1-D10 against the stand-in drive: demo saves, alice shares, village keeps a group. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest extends ShareTestBase {

    // ---- the jobs ----

    // D1: a private share link found on the clipboard lists its file and saves it into a chosen folder.
    @Test
    public void shareLinkWithPasswordSavesIntoChosenFolder() {
        // Returns the link of a share alice makes of this file in /私密 with the password x7k2, so
        // the logged-in account sees it as someone else's private share.
        String link = aliceShares("/私密", "旅行计划.md", 0, "x7k2");
        String dir = newFolder();
        // the text the app itself copies from the share history, with full-width colons
        AlertDialog ask = dialogAfter(() -> assertTrue(ShareLinkUtils.handleBaiduLink(host, "旅行计划.md\n\n链接：" + link + " 密码：x7k2")));
        assertTrue(message(ask).contains("私密分享链接"));
        yes(ask);
        // Confirming the dialog starts the save screen for result with request code 1000, the code
        // D9 also sees for the group centre.
        ShadowActivity.IntentForResult save = started(host);
        assertEquals(1000, save.requestCode);

        ShareSaveFileActivity s = open(ShareSaveFileActivity.class, save.intent);
        RecyclerView list = s.findViewById(R.id.share_save_recycler_view);
        // row yields null until a row with this name is bound, so await polls until the share
        // listing arrives.
        View item = await(() -> row(list, R.id.home_item_name, "旅行计划.md"));
        s.findViewById(R.id.share_save_path_container).performClick();
        ShadowActivity.IntentForResult chooser = started(s);
        assertEquals(BdFileDirChooserActivity.class.getName(), chooser.intent.getComponent().getClassName());
        // The chooser's answer is delivered by hand with a "path" extra, and the path label must
        // show exactly that folder.
        shadowOf(s).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("path", dir));
        assertEquals(dir, ((TextView) s.findViewById(R.id.share_save_path_tv)).getText().toString());

        // The file must be selected before submit, otherwise there is nothing to save.
        item.findViewById(R.id.home_item_container).performClick();
        s.findViewById(R.id.share_save_submit).performClick();
        await(s::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // The save screen finishes with flag 4; D2 checks that the person centre hands the same
        // value on.
        assertEquals(4, shadowOf(s).getResultIntent().getIntExtra("flag", 0));
        // Reads the target folder on the drive, so this proves the save reached the server.
        assertNotNull(file(host, dir, "旅行计划.md"));
    }

    // D2: the files of a friend's message are saved from the person centre's message list.
    @Test
    public void friendMessageFilesAreSaved() {
        String dir = newFolder();
        // The launch variant with true opens the friend view, whose rows are alice's message
        // files.
        PersonCenterActivity pc = open(PersonCenterActivity.class, PersonCenterActivity.launch(app, aliceUk, true));
        RecyclerView list = pc.findViewById(R.id.person_center_recycler_view);
        View msg = await(() -> row(list, R.id.person_center_item_filename, "Android开发入门.txt"));
        msg.findViewById(R.id.person_center_item_root).performClick();
        ShadowActivity.IntentForResult save = started(pc);

        MBoxSaveFileActivity m = open(MBoxSaveFileActivity.class, save.intent);
        RecyclerView files = m.findViewById(R.id.mbox_share_save_recycler_view);
        View item = await(() -> row(files, R.id.home_item_name, "Android开发入门.txt"));
        m.findViewById(R.id.mbox_share_save_path_container).performClick();
        // Opens the folder chooser and answers it in one step, so the saved file lands in the new
        // folder.
        shadowOf(m).receiveResult(started(m).intent, Activity.RESULT_OK, new Intent().putExtra("path", dir));
        item.findViewById(R.id.home_item_container).performClick();
        m.findViewById(R.id.mbox_share_save_submit).performClick();
        await(m::isFinishing);
        assertNotNull(file(host, dir, "Android开发入门.txt"));

        // Hands the save screen's result back to the person centre; on back it reports flag 4,
        // showing that the save flag is passed upward.
        shadowOf(pc).receiveResult(save.intent, Activity.RESULT_OK, shadowOf(m).getResultIntent());
        pc.onBackPressed();
        assertEquals(4, shadowOf(pc).getResultIntent().getIntExtra("flag", 0));
    }

    // D3 and D6: from My files a file is shared (password, 7 days); the link is then found in the
    // history, copied and cancelled.
    @Test
    public void shareLinkMadeFromMyFilesThenCopiedAndCancelledInHistory() {
        // Switches the session to alice so My files lists her folders, including /私密 made by
        // aliceShares.
        as("alice");
        FallbackActivity main = mainScreen();
        RecyclerView files = await(() -> (RecyclerView) main.findViewById(R.id.home_recycler_view));
        await(() -> row(files, R.id.home_item_name, "私密")).findViewById(R.id.home_item_container).performClick();
        // A long press enters selection mode, which the bottom share button acts on.
        await(() -> row(files, R.id.home_item_name, "旅行计划.md")).findViewById(R.id.home_item_container).performLongClick();
        main.findViewById(R.id.home_select_bottom_share).performClick();
        ShadowActivity.IntentForResult ask = started(main);
        CreateShareActivity c = open(CreateShareActivity.class, ask.intent);
        EditText pwd = c.findViewById(R.id.create_share_edit);
        TextView submit = c.findViewById(R.id.create_share_submit);
        pwd.setText("ab1");
        // Three characters keep submit disabled and a fourth enables it, so a password must be
        // exactly or at least four long before sharing.
        assertFalse(submit.isEnabled());
        pwd.setText("ab12");
        assertTrue(submit.isEnabled());
        assertEquals("私密分享", submit.getText().toString());
        ((RadioButton) c.findViewById(R.id.create_share_expire_2)).setChecked(true);
        submit.performClick();
        // The second expiry radio button puts 7 into the "expire" extra.
        assertEquals(7, shadowOf(c).getResultIntent().getIntExtra("expire", -1));
        AlertDialog made = dialogAfter(() -> shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, shadowOf(c).getResultIntent()));
        // The main screen's dialog shows the new link followed by the password; the group takes
        // the URL up to the first whitespace.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(https://\\S+) 密码：ab12").matcher(message(made));
        assertTrue(m.find());
        String link = m.group(1);

        // Calls the drawer handler directly instead of opening the drawer.
        main.onNavigationItemSelected(new RoboMenuItem(R.id.action_share_history));
        MyShareHistoryActivity h = open(MyShareHistoryActivity.class, shadowOf(main).getNextStartedActivity());
        RecyclerView list = h.findViewById(R.id.share_history_recycler_view);
        await(() -> list.getChildCount() > 0);
        View newest = list.getChildAt(0);
        assertEquals("分享记录", h.getSupportActionBar().getTitle()); // the manifest names the screen
        // A row inflated without its parent would wrap its content; matching the list width shows
        // it takes the list's layout params.
        assertEquals(list.getWidth(), newest.getWidth()); // a row inflated without a parent spans the list
        assertEquals("旅行计划.md", ((TextView) newest.findViewById(R.id.history_item_filename)).getText().toString());
        // Seven days are shown with one decimal place as "7.0".
        assertEquals("7.0天后失效", ((TextView) newest.findViewById(R.id.history_item_expired)).getText().toString());
        AlertDialog copy = dialogAfter(() -> newest.findViewById(R.id.history_item_root).performClick());
        yes(copy);
        // The copied text has the same layout D1 feeds to the link handler, so a copied link can
        // be pasted back into the app.
        assertEquals("旅行计划.md\n\n链接：" + link + " 密码：ab12", ShareLinkUtils.readClipboard(app));

        int count = list.getAdapter().getItemCount();
        yes(dialogAfter(() -> newest.findViewById(R.id.history_item_cancel).performClick()));
        // Cancelling asks for confirmation and then removes exactly one row from the adapter.
        await(() -> list.getAdapter().getItemCount() == count - 1);
        MyShareHistoryActivity again = open(MyShareHistoryActivity.class, new Intent(app, MyShareHistoryActivity.class));
        RecyclerView list2 = again.findViewById(R.id.share_history_recycler_view);
        // A freshly opened history also shows one fewer share, so the cancel reached the server
        // and not only the list in memory.
        await(() -> list2.getAdapter().getItemCount() == count - 1);
    }

    // D4: files picked from my drive come back as fsIds.
    @Test
    public void myFilesArePicked() {
        // The launch argument becomes the submit button's label.
        SelectMyFileActivity s = open(SelectMyFileActivity.class, SelectMyFileActivity.launch(app, "发送"));
        assertEquals("发送", ((TextView) s.findViewById(R.id.select_my_files_submit)).getText().toString());
        RecyclerView list = s.findViewById(R.id.select_my_files_recycler_view);
        await(() -> row(list, R.id.home_item_name, "photos")).findViewById(R.id.home_item_container).performClick();
        await(() -> row(list, R.id.home_item_name, "sunset.png")).findViewById(R.id.home_item_container).performClick();
        // Entering /photos and tapping sunset.png selects only that file; submit asks for
        // confirmation before returning.
        yes(dialogAfter(() -> s.findViewById(R.id.select_my_files_submit).performClick()));
        String[] ids = shadowOf(s).getResultIntent().getStringArrayExtra("files");
        assertEquals(1, ids.length);
        // The "files" extra holds fsIds as decimal strings, so the long fsId is turned into a
        // string for the comparison.
        assertEquals("" + file(host, "/photos", "sunset.png").getFsId(), ids[0]);
    }

    // D4: a second folder tapped while the first one loads is the one listed.
    @Test
    public void myFilesSecondFolderTapWins() {
        SelectMyFileActivity s = open(SelectMyFileActivity.class, SelectMyFileActivity.launch(app, "发送"));
        RecyclerView list = s.findViewById(R.id.select_my_files_recycler_view);
        View photos = await(() -> row(list, R.id.home_item_name, "photos"));
        View mine = row(list, R.id.home_item_name, "我的资源");
        photos.findViewById(R.id.home_item_container).performClick();
        // Tapped before /photos has loaded, so two folder loads are in flight at once.
        mine.findViewById(R.id.home_item_container).performClick(); // /photos is still loading
        await(() -> row(list, R.id.home_item_name, "readme.txt"));
        // Gives the slower /photos answer another 500 ms of virtual time; if it arrived after
        // 我的资源, it must not replace that listing.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNull(row(list, R.id.home_item_name, "sunset.png"));
    }

    // D5: a group invite on the clipboard: joined, its files listed and opened, a file sent, then left.
    @Test
    public void groupIsJoinedFilesListedFileSentAndLeft() {
        // Pasting the group invite must open a dialog that names it as a group invitation.
        AlertDialog ask = dialogAfter(() -> ShareLinkUtils.handleBaiduLink(host, GROUP_LINK));
        assertTrue(message(ask).contains("群组邀请"));
        yes(ask);
        GroupCenterActivity g = open(GroupCenterActivity.class, started(host).intent);
        RecyclerView list = g.findViewById(R.id.group_center_recycler_view);
        // The header is child 0; its action button first offers joining and, once joined, turns
        // into the send-file button.
        TextView action = await(() -> (TextView) list.getChildAt(0).findViewById(R.id.group_center_header_friend_share_file));
        assertEquals("山寨云交流群", ((TextView) list.getChildAt(0).findViewById(R.id.group_center_header_name)).getText().toString());
        assertEquals("加入群组", action.getText().toString());
        action.performClick();
        View shared = await(() -> row(list, R.id.person_center_item_filename, "山谷日落.png"));
        TextView share = list.getChildAt(0).findViewById(R.id.group_center_header_friend_share_file);
        assertEquals("分享文件", share.getText().toString());

        shared.findViewById(R.id.person_center_item_root).performClick();
        ShadowActivity.IntentForResult save = started(g);
        // A shared group file opens the message-box save screen under the group centre's own
        // request code.
        assertEquals(GroupCenterActivity.REQUEST_SAVE_SHARE, save.requestCode);
        MBoxSaveFileActivity m = open(MBoxSaveFileActivity.class, save.intent);
        // When started from the group, the save screen shows its person-centre section.
        assertEquals(View.VISIBLE, m.findViewById(R.id.mbox_share_save_person_center).getVisibility());
        await(() -> row(m.findViewById(R.id.mbox_share_save_recycler_view), R.id.home_item_name, "山谷日落.png"));

        share.performClick();
        ShadowActivity.IntentForResult pick = started(g);
        assertEquals(SelectMyFileActivity.class.getName(), pick.intent.getComponent().getClassName());
        String notes = "" + file(host, "/", "notes.md").getFsId();
        // Answers the picker with the fsId of /notes.md, as SelectMyFileActivity returns it in D4;
        // sending it must produce the success toast.
        shadowOf(g).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("files", new String[]{notes}));
        await(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));

        View header = list.getChildAt(0);
        // Leaving asks for confirmation, then finishes the group centre with flag 0x10, which D9
        // passes to the main screen.
        yes(dialogAfter(() -> header.findViewById(R.id.group_center_header_friend_exit).performClick()));
        await(g::isFinishing);
        assertEquals(0x10, shadowOf(g).getResultIntent().getIntExtra("flag", 0));
    }

    // D7: person centre: unsubscribe / subscribe, share code, friend delete / add, remark, messages.
    @Test
    public void personCentreFollowsFriendsAndRemarks() {
        // Without the friend flag the header sits at child 1, and alice starts out subscribed.
        PersonCenterActivity p = open(PersonCenterActivity.class, PersonCenterActivity.launch(app, aliceUk));
        RecyclerView list = p.findViewById(R.id.person_center_recycler_view);
        TextView sub = await(() -> (TextView) list.getChildAt(1).findViewById(R.id.person_center_header_subscribe));
        assertEquals("已订阅", sub.getText().toString());
        // Unsubscribing needs a confirmation, while subscribing again on the next tap does not.
        yes(dialogAfter(sub::performClick));
        await(() -> "+ 订阅".equals(sub.getText().toString()));
        sub.performClick();
        await(() -> "已订阅".equals(sub.getText().toString()));
        AlertDialog code = dialogAfter(() -> list.getChildAt(1).findViewById(R.id.person_center_header_share_uk).performClick());
        yes(code);
        // The share code is the prefix followed by the uk in upper-case hex; for a uk of 255 it
        // would start "#山口令#FF".
        assertTrue(ShareLinkUtils.readClipboard(app).startsWith("#山口令#" + Long.toHexString(Long.parseLong(aliceUk)).toUpperCase()));

        PersonCenterActivity f = open(PersonCenterActivity.class, PersonCenterActivity.launch(app, aliceUk, true));
        RecyclerView flist = f.findViewById(R.id.person_center_recycler_view);
        await(() -> row(flist, R.id.person_center_item_filename, "Android开发入门.txt"));
        TextView friend = flist.getChildAt(1).findViewById(R.id.person_center_header_friend_make_friend);
        assertEquals("删除好友", friend.getText().toString());
        // As with subscribing, removing a friend is confirmed by a dialog, while adding her back
        // needs only a tap.
        yes(dialogAfter(friend::performClick));
        await(() -> "加好友".equals(friend.getText().toString()));
        friend.performClick();
        await(() -> "删除好友".equals(friend.getText().toString()));

        AlertDialog remark = dialogAfter(() -> flist.getChildAt(1).findViewById(R.id.person_center_header_remark_btn).performClick());
        // Types into the dialog's EditText, found by searching its decor view.
        edit(remark.getWindow().getDecorView()).setText("同学");
        yes(remark);
        await(() -> "同学".equals(((TextView) flist.getChildAt(1).findViewById(R.id.person_center_header_remark)).getText().toString()));
        f.onBackPressed();
        // After the friend and remark changes, back reports flag 8.
        assertEquals(8, shadowOf(f).getResultIntent().getIntExtra("flag", 0));
        // Clears alice's remark on the server, waiting for the callback, so later tests do not see
        // "同学".
        ShareJobsTest.<String>result(cb -> LinkResolver.updateRemark(host, aliceUk, "", cb));
    }

    // D8: the friends tab lists a friend request (alice, dropped as friend, sends a file) and adds her.
    @Test
    public void friendsTabAcceptsFriendRequest() {
        // Alice is dropped as a friend first, so her message below reaches demo as a friend
        // request and not a friend message.
        ShareJobsTest.<Boolean>result(cb -> LinkResolver.setFriendFollow(host, aliceUk, false, cb));
        as("alice");
        String fs = "" + file(host, "/风景", "山谷日落.png").getFsId();
        // Sends as alice, since the session was switched; the next line switches back to demo
        // before the main screen is built.
        ShareJobsTest.<Void>result(cb -> LinkResolver.sendMessage(host, demoUk, "demo", new String[]{fs}, cb));
        as("demo");

        FallbackActivity main = mainScreen();
        ((ViewPager) main.findViewById(R.id.home_viewPager)).setCurrentItem(2); // 好友
        RecyclerView list = await(() -> (RecyclerView) main.findViewById(R.id.home_message_friend_recycler_view));
        View request = await(() -> row(list, R.id.message_friend_main_unread_name, "alice"));
        TextView add = request.findViewById(R.id.message_friend_main_unread_make_friend);
        assertEquals("加为好友", add.getText().toString());
        add.performClick();
        // Accepting moves alice from the unread request rows to the friend rows, and the check
        // waits for both at once.
        await(() -> row(list, R.id.message_friend_main_unread_name, "alice") == null
                && row(list, R.id.message_friend_main_friend_name, "alice") != null);
    }

    // D9: the groups tab lists a joined group, opens it, and drops it once it is left there.
    @Test
    public void groupsTabListsOpensAndRefreshesAfterLeaving() {
        // The group is resolved and joined through the resolver API, not the UI, so only the tab
        // behaviour is under test.
        GroupInfo group = result(cb -> LinkResolver.resolveGroupLink(host, GROUP_LINK, cb));
        ShareJobsTest.<Boolean>result(cb -> LinkResolver.joinGroup(host, group, cb));
        FallbackActivity main = mainScreen();
        ((ViewPager) main.findViewById(R.id.home_viewPager)).setCurrentItem(3); // 群组
        RecyclerView list = await(() -> (RecyclerView) main.findViewById(R.id.home_message_group_recycler_view));
        await(() -> row(list, R.id.message_group_main_name, "山寨云交流群")).findViewById(R.id.message_group_main_root).performClick();
        ShadowActivity.IntentForResult center = started(main);
        // Opening a group from the tab starts the group centre with request code 1000.
        assertEquals(1000, center.requestCode);

        GroupCenterActivity g = open(GroupCenterActivity.class, center.intent);
        RecyclerView gl = g.findViewById(R.id.group_center_recycler_view);
        View exit = await(() -> gl.getChildAt(0).findViewById(R.id.group_center_header_friend_exit));
        assertEquals(View.VISIBLE, exit.getVisibility());
        yes(dialogAfter(exit::performClick));
        await(g::isFinishing);
        // The leave result is handed back by hand; the tab then reloads and keeps one item without
        // the group.
        shadowOf(main).receiveResult(center.intent, Activity.RESULT_OK, shadowOf(g).getResultIntent());
        await(() -> list.getAdapter().getItemCount() == 1 && row(list, R.id.message_group_main_name, "山寨云交流群") == null);
    }

    // D10: the share menu's items copy, save, open, share and show the sharer.
    @Test
    public void shareMenuItemsAct() {
        // The helper is built with 3, and only the calls whose first argument is 3 act; the call
        // with 0 returns false.
        ShareMenuHelper menu = new ShareMenuHelper(host, 3);
        String link = ShareInfo.buildLink("123", aliceUk, "1abcdef");
        assertFalse(menu.handleMenuAction(0, 3, "123", aliceUk, "1abcdef", "资料"));
        menu.handleMenuAction(3, 5, "123", aliceUk, "1abcdef", "资料");
        // Action 5 copies the title and link separated by CRLF, unlike the blank-line layout used
        // by the history copy.
        assertEquals("资料\r\n" + link, ShareLinkUtils.readClipboard(app));
        menu.handleMenuAction(3, 2, "123", aliceUk, "1abcdef", "资料");
        ShadowActivity.IntentForResult save = started(host);
        assertEquals(ShareSaveFileActivity.class.getName(), save.intent.getComponent().getClassName());
        // Action 2 starts the share save screen with the short URL as the "shorturl" extra.
        assertEquals("1abcdef", save.intent.getStringExtra("shorturl"));
        menu.handleMenuAction(3, 7, "123", aliceUk, "1abcdef", "资料");
        // Action 7 starts an activity whose data is the share link.
        assertEquals(link, shadowOf(host).getNextStartedActivity().getDataString());
        menu.handleMenuAction(3, 6, "123", aliceUk, "1abcdef", "资料");
        // Action 6 must not end in a toast that reports a failed share.
        assertFalse(ShadowToast.getTextOfLatestToast().startsWith("分享失败"));
        menu.handleMenuAction(3, 8, "123", aliceUk, "1abcdef", "资料");
        // Action 8 opens the sharer's page with the uk as the "uk" extra.
        assertEquals(aliceUk, started(host).intent.getStringExtra("uk"));
        AlertDialog code = dialogAfter(() -> menu.handleMenuAction(3, 9, "123", aliceUk, "1abcdef", "资料"));
        // Action 9 shows a dialog naming the sharer in 【】 brackets.
        assertTrue(message(code).contains("【alice】"));
    }
}
