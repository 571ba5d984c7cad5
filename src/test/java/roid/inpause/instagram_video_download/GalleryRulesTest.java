/*
 * Checks the DOWNLOADS tab's logic in GalleryController and MediaListAdapter against real files on
 * disk. record() writes empty media files into MainActivity.AppGlobals.mediaPath and returns the
 * stored record string for them, so the controller reads dates and sizes from disk. Each test gets
 * a fresh AppDriver and a controller built on its activity. The lists, positions and counts the
 * controller works on are static fields of MainActivity.AppGlobals: the tests set them directly
 * before each call and read them back afterwards, along with the stored media_data string that
 * app.mediaData() returns.
 */
package roid.inpause.instagram_video_download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;

/** The rules the DOWNLOADS tab rests on: sorting, missing files, deletion, selection, hashtags. */
@RunWith(RobolectricTestRunner.class)
public class GalleryRulesTest {
    AppDriver app;
    GalleryController controller;

    @Before
    public void start() throws Exception {
        app = new AppDriver();
        // The activity is passed for both constructor parameters.
        controller = new GalleryController(app.activity, app.activity);
    }

    @After
    public void stop() {
        app.close();
    }

    /** A record as saveEntry writes it, with its media files on disk, modified at the given time. */
    static String record(String code, String user, long modified, String... files) throws Exception {
        // Each file is created empty and given the same modification time in milliseconds. Sorting
        // by date therefore reads that time, and sorting by size sees 0 bytes until a test writes
        // content.
        for (String name : files) {
            File file = new File(MainActivity.AppGlobals.mediaPath, name);
            file.createNewFile();
            file.setLastModified(modified);
        }
        return "0$%$$https://www.instagram.com/p/#" + code + "##" + String.join("{", files) + "{###" + user
                + "####caption***null****" + code + "_thumb.jpg";
    }

    static String[] sorted(GalleryController controller, String[] records, int type, int order) {
        // sortMedia gets a copy, so the shared records array keeps its starting order for every
        // later call, whether or not sortMedia reorders its argument.
        return controller.sortMedia(records.clone(), type, order);
    }

    @Test
    public void sortMediaOrdersByUserNameOrByFirstFileDateOrSize() throws Exception {
        String bob = record("B1", "bob", 3_000_000, "B1_0.jpg");
        String alice = record("A1", "Alice", 1_000_000, "A1_0.jpg", "A1_1.mp4");
        String carol = record("C1", "carol", 2_000_000, "C1_0.mp4");
        String[] records = {bob, alice, carol};
        // Type 0 sorts by user name, with order 0 ascending and 1 descending; "Alice" comes before
        // "bob" and "carol" here.
        assertArrayEquals(new String[] {alice, bob, carol}, sorted(controller, records, 0, 0));
        assertArrayEquals(new String[] {carol, bob, alice}, sorted(controller, records, 0, 1));
        // Type 2 sorts by file time: alice at 1,000,000 ms, carol at 2,000,000 and bob at
        // 3,000,000.
        assertArrayEquals(new String[] {alice, carol, bob}, sorted(controller, records, 2, 0));
        assertArrayEquals(new String[] {bob, carol, alice}, sorted(controller, records, 2, 1));

        // Two posts whose first files share a time both stay, side by side.
        String dan = record("D1", "dan", 2_000_000, "D1_0.jpg");
        // carol and dan both sit at 2,000,000 ms, so descending gives bob first and then the tie
        // in either order. That is why the last two are compared as a set.
        String[] byDate = sorted(controller, new String[] {bob, carol, dan}, 2, 1);
        assertEquals(bob, byDate[0]);
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(carol, dan)), new java.util.HashSet<>(java.util.Arrays.asList(byDate[1], byDate[2])));

        // By the first file's size, posts of one size side by side.
        int[] sizes = {10, 30, 20, 20};
        String[] firstFiles = {"A1_0.jpg", "B1_0.jpg", "C1_0.mp4", "D1_0.jpg"};
        // Overwriting the first files sets their sizes to 10 bytes for A1, 30 for B1, 20 for C1
        // and 20 for D1.
        for (int i = 0; i < sizes.length; i++) {
            java.nio.file.Files.write(new File(MainActivity.AppGlobals.mediaPath, firstFiles[i]).toPath(), new byte[sizes[i]]);
        }
        // Type 1 descending puts bob (30) first, carol and dan (20 each) next in either order, and
        // alice (10) last.
        String[] bySize = sorted(controller, new String[] {carol, bob, alice, dan}, 1, 1);
        assertEquals(bob, bySize[0]);
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(carol, dan)), new java.util.HashSet<>(java.util.Arrays.asList(bySize[1], bySize[2])));
        assertEquals(alice, bySize[3]);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding: a file that is no image gives null
    public void thumbnailsLoadWhenAProfilePictureDoesNotDecode() throws Exception {
        // The record's own media file stays empty. Only the thumbnail under tempPath is a real
        // JPEG, copied from a sample folder relative to the working directory, and the user's
        // picture tia.jpg holds text that cannot decode.
        String post = record("T1", "tia", 1_000, "T1_0.jpg");
        java.nio.file.Files.copy(new File("stubs/posts/PhotoPost1/01.jpg").toPath(), new File(MainActivity.AppGlobals.tempPath, "T1_thumb.jpg").toPath());
        java.nio.file.Files.write(new File(MainActivity.AppGlobals.tempPath, "tia.jpg").toPath(), "not an image".getBytes());
        // loadThumbnails works from the sorted list and the item count, so both are set to the one
        // record.
        MainActivity.AppGlobals.sortedItems = new String[] {post};
        MainActivity.AppGlobals.totalItems = 1;
        controller.loadThumbnails();
        // The thumbnail is cached under the post code, and the user name still gets an entry even
        // though its picture failed to decode. Only the key is checked, not the value stored under
        // it.
        assertTrue(MainActivity.AppGlobals.thumbnailCache.get("T1") != null);
        assertTrue(MainActivity.AppGlobals.bitmapCache.containsKey("tia"));
    }

    @Test
    public void removeMissingMediaDropsARecordWithAnyFileGone() throws Exception {
        String kept = record("K1", "kim", 1_000, "K1_0.jpg");
        // Records are joined with "!@#@", each followed by it. Deleting one of M1's two files is
        // enough to drop M1.
        String broken = record("M1", "max", 1_000, "M1_0.jpg", "M1_1.mp4");
        assertTrue(new File(MainActivity.AppGlobals.mediaPath, "M1_1.mp4").delete());
        String left = controller.removeMissingMedia(broken + "!@#@" + kept + "!@#@");
        assertEquals(kept + "!@#@", left);
        // The pruned string is also what gets stored, as read back through app.mediaData().
        assertEquals(left, app.mediaData());
    }

    @Test
    public void deleteRemovesFilesAndTheUserPictureOnlyWithItsLastPost() throws Exception {
        String first = record("F1", "fay", 1_000, "F1_0.jpg", "F1_1.mp4") + "!@#@";
        String second = record("S1", "fay", 1_000, "S1_0.jpg") + "!@#@";
        File picture = new File(MainActivity.AppGlobals.tempPath, "fay.jpg");
        File thumb = new File(MainActivity.AppGlobals.tempPath, "F1_thumb.jpg");
        // Both posts belong to fay, so fay.jpg is shared by them, while F1_thumb.jpg belongs to F1
        // alone.
        picture.createNewFile();
        thumb.createNewFile();
        // commit writes media_data at once, so deleteMedia finds both records in storage.
        MainActivity.AppGlobals.prefsEditor.putString("media_data", first + second).commit();

        // Deleting F1 removes its record, both media files and its thumbnail. It keeps fay.jpg,
        // since S1 still belongs to fay.
        controller.deleteMedia(first, 0);
        assertEquals(second, app.mediaData());
        assertFalse(new File(MainActivity.AppGlobals.mediaPath, "F1_0.jpg").exists());
        assertFalse(new File(MainActivity.AppGlobals.mediaPath, "F1_1.mp4").exists());
        assertFalse(thumb.exists());
        assertTrue(picture.exists());

        controller.deleteMedia(second, 0);
        // Once S1, fay's last post, is gone, the picture goes too.
        assertFalse(picture.exists());
        assertFalse(new File(MainActivity.AppGlobals.mediaPath, "S1_0.jpg").exists());
    }

    @Test
    public void toggleSelectionAddsRemovesAndMarksAllSelected() throws Exception {
        MainActivity.AppGlobals.sortedItems = new String[] {
                record("A1", "a", 1_000, "A1_0.jpg"), record("B1", "b", 1_000, "B1_0.jpg"), record("C1", "c", 1_000, "C1_0.jpg")};
        MainActivity.AppGlobals.totalItems = 3;
        // clearSelection runs first so that no selection left in the shared statics carries into
        // this test.
        controller.clearSelection();
        controller.toggleSelection(2);
        controller.toggleSelection(0);
        // Positions are kept in the order they were selected, not sorted.
        assertArrayEquals(new int[] {2, 0}, MainActivity.AppGlobals.selectedPositions);
        // findSelectedIndex gives the place of a position within selectedPositions (here 1 for
        // position 0) and also stores it in selectedIndex.
        assertEquals(1, controller.findSelectedIndex(0));
        assertEquals(1, controller.selectedIndex);
        // Position 1 is not selected, and it gives 0.
        assertEquals(0, controller.findSelectedIndex(1));

        // Toggling a selected position removes it, leaving [0], and the action bar title shows the
        // new count.
        controller.toggleSelection(2);
        assertArrayEquals(new int[] {0}, MainActivity.AppGlobals.selectedPositions);
        assertEquals(new ArrayList<>(java.util.List.of(0)), MainActivity.AppGlobals.selectedIds);
        assertEquals("1 selected", app.activity.getSupportActionBar().getTitle().toString());

        controller.toggleSelection(1);
        // With 0, 1 and 2 selected, all three of totalItems, selectAllFlag turns 1. Deselecting
        // one sets it back to 0.
        controller.toggleSelection(2);
        assertEquals(1, MainActivity.AppGlobals.selectAllFlag);
        controller.toggleSelection(1);
        assertEquals(0, MainActivity.AppGlobals.selectAllFlag);
    }

    /**
     * Joins the text under each ForegroundColorSpan, in the order getSpans returns them, each in
     * brackets. So "[#cat][#dog]" means two spans over exactly those words, and no spans gives "".
     */
    static String coloured(Spanned text) {
        StringBuilder out = new StringBuilder();
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            out.append('[').append(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span))).append(']');
        }
        return out.toString();
    }

    @Test
    public void hashtagsAreColouredUpToTheNextSpace() {
        // These shared statics are set to one item and no titles before the adapter is built, so
        // no earlier test's values reach it.
        MainActivity.AppGlobals.totalItems = 1;
        MainActivity.AppGlobals.spannedTitles = null;
        MediaListAdapter adapter = new MediaListAdapter(app.activity, app.activity, R.layout.galleryitem, 0);
        // Each span runs from # up to the next space, or to the end of the text as with "#dog";
        // "hi" and "now" stay uncoloured.
        assertEquals("[#cat][#dog]", coloured(adapter.highlightHashtags(0, "hi #cat now #dog")));
        assertEquals("[#sun][#sea]", coloured(app.instagramTab().highlightHashtags("#sun and #sea")));
        assertEquals("", coloured(app.instagramTab().highlightHashtags("no tags")));
    }
}
