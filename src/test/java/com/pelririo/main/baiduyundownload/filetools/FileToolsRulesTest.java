/*
 * Robolectric unit tests pin down small rules that need no screen flow: the order and clamping of
 * RenameFilter steps and its text round trip, the name-list filter's mapping from original names
 * to typed lines, archive entries' joined paths and size text, FileSelectAdapter's select-all
 * toggle with its callback, and CopyableTextView's long-press copy. Each test builds its own
 * objects, so no state passes between tests.
 */
package com.pelririo.main.baiduyundownload.filetools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ClipboardManager;
import android.content.Context;

import com.pelririo.main.baiduyundownload.home.model.CloudFile;
import com.pelririo.main.baiduyundownload.rename.model.RenameFilter;
import com.pelririo.main.baiduyundownload.ui.FileSelectAdapter;
import com.pelririo.main.baiduyundownload.ui.NameListFilter;
import com.pelririo.main.baiduyundownload.unzip.model.FileItem;
import com.pelririo.main.baiduyundownload.widget.CopyableTextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rename rules, the name-list filter, archive entry paths and sizes, selection and copy rules. */
@RunWith(RobolectricTestRunner.class)
public class FileToolsRulesTest {

    /**
     * Starts from the filter decoded from empty text and sets every step, so one name runs through
     * all of them.
     */
    private static RenameFilter filter() {
        RenameFilter f = RenameFilter.decode("");
        f.setRemoveText("x");
        f.setCutStart(1);
        f.setCutLength(2);
        f.setReplaceTarget("e");
        f.setReplacement("E");
        f.setPrefix("[");
        f.setSuffix("]");
        f.setInsertIndex(2);
        f.setInsertText("+");
        return f;
    }

    @Test
    public void renameStepsRunInOrderOnTheNameOnly() {
        // remove x, cut 2 at 1, e->E, prefix, suffix, insert at 2 (counted in the prefixed name)
        assertEquals("[a+dEf.tar].gz", filter().rename("axbcdef.tar.gz", false));
        // With true the whole name, extension included, goes through the steps, so ".gz" ends up
        // inside the brackets.
        assertEquals("[a+dEf.tar.gz]", filter().rename("axbcdef.tar.gz", true));
    }

    @Test
    public void renameClampsPositionsAndKeepsOddExtensions() {
        RenameFilter f = RenameFilter.decode("");
        f.setCutStart(10);
        f.setCutLength(5);
        f.setInsertIndex(99);
        f.setInsertText("!");
        // The cut starts past the end of "abc" and removes nothing, and index 99 is clamped to the
        // name's end, so "!" lands just before the kept ".txt".
        assertEquals("abc!.txt", f.rename("abc.txt", false));
        f.setInsertIndex(-3);
        // A negative index is clamped to 0, and "abc" has no dot, so there is no extension to put
        // back.
        assertEquals("!abc", f.rename("abc", false));
        RenameFilter plain = RenameFilter.decode("");
        // A trailing dot leaves an empty extension, which is dropped.
        assertEquals("file", plain.rename("file.", false));
        // A name whose only dot is its first character comes back whole.
        assertEquals(".bashrc", plain.rename(".bashrc", false));
        assertEquals("", plain.rename(null, false));
    }

    @Test
    public void filterSurvivesEncodingAndBadTextGivesDefault() {
        // Encoding and decoding keep every step, so the decoded copy gives the result traced
        // above.
        RenameFilter back = RenameFilter.decode(filter().encode());
        assertEquals("[a+dEf.tar].gz", back.rename("axbcdef.tar.gz", false));
        // Text that can't be decoded falls back to a filter that leaves "a.txt" as it is.
        assertEquals("a.txt", RenameFilter.decode("%zz-not-a-filter").rename("a.txt", false));
        // a subclass is not taken back from stored text
        NameListFilter list = new NameListFilter(new JSONArray(), new ArrayList<String>());
        assertEquals(RenameFilter.class, RenameFilter.decode(list.encode()).getClass());
    }

    @Test
    public void nameListFilterIsKeyedByOriginalName() throws Exception {
        JSONArray files = new JSONArray();
        for (String n : new String[]{"a.txt", "b.txt", "c.txt"}) {
            files.put(new JSONObject().put("fs_id", 1).put("isdir", 0).put("path", "/" + n).put("server_filename", n).put("md5", "0"));
        }
        NameListFilter f = new NameListFilter(files, Arrays.asList("one.txt", " ", "three.txt", "extra"));
        // The lookup uses the original name, not the order of calls, so c.txt can be asked about
        // first.
        assertEquals("three.txt", f.rename("c.txt", false));
        assertEquals("one.txt", f.rename("a.txt", false));
        assertEquals("b.txt", f.rename("b.txt", false)); // blank line keeps the name
        assertEquals("z.txt", f.rename("z.txt", false)); // not among the files
    }

    @Test
    public void archiveEntryPathsAndSizes() throws Exception {
        // 5000000 bytes at 1048576 per M is about 4.77, shown as "4M", so megabyte text carries no
        // decimals.
        FileItem root = new FileItem(new JSONObject().put("file_name", "a.txt").put("isdir", 0).put("size", 5000000));
        root.updatePath("/");
        assertEquals("/a.txt", root.getPath());
        FileItem nested = new FileItem(new JSONObject().put("file_name", "b").put("isdir", 1).put("size", 0));
        // Joining onto "/" gives a single slash; joining onto "/docs" adds one.
        nested.updatePath("/docs");
        assertEquals("/docs/b", nested.getPath());
        assertEquals("4M", root.getSizeText());
        assertEquals("", nested.getSizeText());
        // 3221225472 bytes is exactly 3 × 1073741824, shown with one decimal as "3.0G"; a folder
        // gets no size text at all.
        assertEquals("3.0G", new FileItem(new JSONObject().put("file_name", "x").put("isdir", 0).put("size", 3221225472L)).getSizeText());
        assertEquals("/docs", new FileItem("/docs").getPath());
    }

    @Test
    public void selectAllTogglesBetweenAllAndNone() throws Exception {
        List<CloudFile> files = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            files.add(new CloudFile(new JSONObject().put("fs_id", i).put("isdir", 1).put("path", "/d" + i).put("server_filename", "d" + i)));
        }
        // last[0] holds the callback's all-flag as 1 or 0 and last[1] its count; an array is used
        // because a lambda can't reassign a local.
        final int[] last = new int[2];
        FileSelectAdapter adapter = new FileSelectAdapter(RuntimeEnvironment.getApplication(), files, (all, count) -> {
            last[0] = all ? 1 : 0;
            last[1] = count;
        });
        // All three folders start selected, so the first toggle clears them and the second selects
        // all of them again.
        assertEquals(3, adapter.getSelectedItems().size());
        adapter.toggleSelectAll();
        assertEquals(0, adapter.getSelectedItems().size());
        assertEquals(0, last[1]);
        adapter.toggleSelectAll();
        assertEquals(1, last[0]);
        assertEquals(3, last[1]);
    }

    @Test
    public void longPressCopiesOnlyNonEmptyText() {
        Context app = RuntimeEnvironment.getApplication();
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        CopyableTextView view = new CopyableTextView(app);
        // A long press with no text leaves the clipboard empty; once text is set, the long press
        // copies it unchanged.
        view.performLongClick();
        assertNull(clip.getPrimaryClip());
        view.setText("链接: abc");
        view.performLongClick();
        assertEquals("链接: abc", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
