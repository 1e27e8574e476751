/*
 * Drives the cloud folder chooser under Robolectric with a signed-in account, and reads its choice
 * back from the activity's result. Rows are found by laying out the RecyclerView and matching each
 * folder-name label, and taps go to the row's container view. The first test opens a folder, makes
 * a sub folder through the dialog and submits it. The second checks that a later folder tap wins
 * over an earlier one whose listing is still loading. Each test signs in before building the
 * activity, and the rule from TestSupport.settleAfter wraps every test.
 */
package com.pelririo.main.baiduyundownload.dirchooser;

import org.junit.Rule;
import org.junit.rules.TestRule;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.TestSupport;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** B5: the cloud folder chooser against the stand-in drive. */
@RunWith(RobolectricTestRunner.class)
public class BdFileDirChooserActivityTest {
    @Rule
    public final TestRule settle = TestSupport.settleAfter();


    /**
     * Measures and lays out the list at a fixed 480 by 3000 size so the RecyclerView attaches
     * child views, which it only does after layout. It returns the container of the first child
     * whose name label equals the name, or null, so the call can serve as a polled condition.
     */
    private static View row(RecyclerView rows, String name) {
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 3000);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView label = rows.getChildAt(i).findViewById(R.id.dir_choose_item_dirname);
            // Children whose layout has no name label are passed over instead of failing.
            if (label != null && label.getText().toString().equals(name))
                return rows.getChildAt(i).findViewById(R.id.dir_choose_item_container);
        }
        return null;
    }

    /**
     * Depth-first search for the first EditText, used to reach the dialog's text field through its
     * decor view rather than by id.
     */
    private static EditText editIn(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        // The instanceof check in the loop condition makes a non-group leaf end with no iterations
        // and return null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editIn(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void browsesCreatesAFolderAndReturnsItsPath() {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.signIn(app);
        BdFileDirChooserActivity chooser = Robolectric.buildActivity(BdFileDirChooserActivity.class,
                BdFileDirChooserActivity.launch(app, "移动到", "/", false)).setup().get();
        RecyclerView rows = chooser.findViewById(R.id.dir_choose_recycler_view);
        TextView path = chooser.findViewById(R.id.dir_choose_path);
        // The tap marks the folder as chosen at once, as the path label shows, before its own
        // listing arrives.
        TestSupport.await(() -> row(rows, "photos")).performClick();
        assertEquals("选择为：/photos", path.getText().toString());
        // /photos has no sub folder: the parent row and the footer
        TestSupport.await(() -> rows.getAdapter().getItemCount() == 2 && row(rows, "photos") == null);
        chooser.findViewById(R.id.dir_choose_mkdir).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editIn(dialog.getWindow().getDecorView()).setText("新相册");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The new folder shows up in the /photos listing, and tapping it makes it the chosen path.
        TestSupport.await(() -> row(rows, "新相册")).performClick();
        // Runs the tasks the tap posted before submitting, so the submit reads the final chosen
        // path.
        ShadowLooper.idleMainLooper();
        chooser.findViewById(R.id.dir_choose_submit).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // The chosen path comes back under the "path" extra with RESULT_OK.
        assertEquals("/photos/新相册", shadowOf(chooser).getResultIntent().getStringExtra("path"));
    }

    // B5: a second folder tapped while the first one loads is the one listed and chosen
    @Test
    public void aSecondTapWhileTheFirstFolderLoadsListsTheSecondFolder() {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.signIn(app);
        BdFileDirChooserActivity chooser = Robolectric.buildActivity(BdFileDirChooserActivity.class,
                BdFileDirChooserActivity.launch(app, "移动到", "/", false)).setup().get();
        RecyclerView rows = chooser.findViewById(R.id.dir_choose_recycler_view);
        // One-element array so the anonymous callback can set a flag that the polling lambda
        // reads.
        final boolean[] made = {false};
        // Makes /电影 with a sub folder before any tap, so its listing later has a known row to wait
        // for.
        LinkResolver.createFolder(chooser, "/电影/2024", new LinkResolver.ResultCallback<Void>() {
            public void onSuccess(Void v) {
                made[0] = true;
            }

            public void onError(String e) {
                throw new AssertionError(e);
            }
        });
        TestSupport.await(() -> made[0]);
        View photos = TestSupport.await(() -> row(rows, "photos"));
        // Looked up without waiting, since the root listing that showed photos also holds 电影.
        View movies = row(rows, "电影");
        photos.performClick();
        movies.performClick(); // while /photos is still loading
        assertEquals("选择为：/电影", ((TextView) chooser.findViewById(R.id.dir_choose_path)).getText().toString());
        // The 2024 row can only come from the 电影 listing, so its arrival shows the photos load did
        // not win.
        TestSupport.await(() -> row(rows, "2024"));
    }
}
