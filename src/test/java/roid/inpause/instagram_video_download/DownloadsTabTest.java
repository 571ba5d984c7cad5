/*
 * Checks the DOWNLOADS tab on three posts, a photo, a two-second video and a photo-plus-clip post,
 * downloaded before each test. Rows are built straight from the list adapter and found by post
 * code through sortedItems, so the checks hold whatever the current order is. The row menu,
 * long-press selection, toolbar buttons and sort dialog are driven by calling their listeners or
 * clicking their views, with runFor giving the app time to apply each change. Each test ends by
 * closing the AppDriver.
 */
package roid.inpause.instagram_video_download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;

/** The DOWNLOADS tab, on posts downloaded through the Instagram stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTabTest {
    AppDriver app;

    @Before
    public void downloadThreePosts() throws Exception {
        app = new AppDriver();
        // Three posts from three users with different captions, so every row can be told apart.
        app.download("https://www.instagram.com/p/PhotoPost1/");
        app.download("https://www.instagram.com/reel/VideoPost1/");
        app.download("https://www.instagram.com/p/MultiPost1/");
        ((TabLayout) app.activity.findViewById(R.id.tabs)).getTabAt(1).select();
        // Lets the tab switch and the list load finish before a test reads the list.
        DeviceStandIn.runFor(300);
    }

    @After
    public void stop() {
        app.close();
    }

    ListView list() {
        // The app's own list view, shared through AppGlobals.
        return MainActivity.AppGlobals.listView;
    }

    View row(int position) {
        // With no view to reuse, every call inflates and binds a fresh row, so it shows the
        // adapter's current data.
        return list().getAdapter().getView(position, null, list());
    }

    int position(String code) {
        // Scans only the first totalItems slots of sortedItems and returns -1 when no record holds
        // "#code##".
        for (int i = 0; i < MainActivity.AppGlobals.totalItems; i++) {
            if (MainActivity.AppGlobals.sortedItems[i].contains("#" + code + "##")) {
                return i;
            }
        }
        return -1;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Each row shows its own post's caption, wherever the order put it. */
    void assertCaptionsFollowTheRecords() {
        // Each caption is matched to its record by code, so a sort that moved records without
        // moving the captions shown would fail here.
        assertTrue(text(row(position("PhotoPost1")), R.id.des).startsWith("Morning walk"));
        assertTrue(text(row(position("VideoPost1")), R.id.des).startsWith("Two seconds"));
        assertTrue(text(row(position("MultiPost1")), R.id.des).startsWith("A photo and a clip"));
    }

    void longPress(int position) {
        // Calls the long-press listener directly, with the row's position as both position and id.
        list().getOnItemLongClickListener().onItemLongClick(list(), row(position), position, position);
    }

    void clickToolbar(int id) throws InterruptedException {
        app.activity.findViewById(id).performClick();
        // Gives the toolbar action 100 ms to post its results.
        DeviceStandIn.runFor(100);
    }

    @Test
    public void listShowsARowPerPostAndDropsPostsWhoseFilesAreGone() throws Exception {
        assertEquals(3, list().getAdapter().getCount());
        View video = row(position("VideoPost1"));
        assertEquals("city_snaps", text(video, R.id.profileName));
        // The row's duration comes from the video's metadata; identifier is shown for the video
        // and hidden for the photo, as is the duration.
        assertEquals("00:02", text(video, R.id.videoDuration));
        assertEquals(View.VISIBLE, video.findViewById(R.id.identifier).getVisibility());
        View photo = row(position("PhotoPost1"));
        assertEquals(View.GONE, photo.findViewById(R.id.videoDuration).getVisibility());
        assertEquals(View.GONE, photo.findViewById(R.id.identifier).getVisibility());
        // Each hashtag in the caption gets its own colour span: "#nature" and "#sunrise" give two
        // spans, the first covering "#nature".
        Spanned caption = (Spanned) ((TextView) photo.findViewById(R.id.des)).getText();
        ForegroundColorSpan[] tags = caption.getSpans(0, caption.length(), ForegroundColorSpan.class);
        assertEquals(2, tags.length);
        assertEquals("#nature", caption.subSequence(caption.getSpanStart(tags[0]), caption.getSpanEnd(tags[0])).toString());
        // Thumbnails are cached by post code and profile pictures by user name.
        assertNotNull(MainActivity.AppGlobals.thumbnailCache.get("VideoPost1"));
        assertNotNull(MainActivity.AppGlobals.thumbnailCache.get("MultiPost1"));
        assertNotNull(MainActivity.AppGlobals.bitmapCache.get("nature_lover"));

        // Deleting the video file and starting a new MainActivity makes the load drop the record
        // whose file is gone, from the list and from the stored media data.
        assertTrue(new File(MainActivity.AppGlobals.mediaPath, "VideoPost1_0.mp4").delete());
        Robolectric.buildActivity(MainActivity.class).setup();
        DeviceStandIn.runFor(500);
        assertEquals(2, list().getAdapter().getCount());
        assertFalse(app.mediaData().contains("VideoPost1"));
    }

    @Test
    public void tapsOpenTheViewerAndAMissingFileIsReported() throws Exception {
        int multi = position("MultiPost1");
        // Outside selection mode a tap opens MediaActivity with the row position as "pos".
        list().performItemClick(row(multi), multi, multi);
        Intent viewer = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(multi, viewer.getIntExtra("pos", -2));
        // The viewer uses the post's user as title and lays out one view per file in order, then a
        // text with the clip's duration.
        MediaActivity media = Robolectric.buildActivity(MediaActivity.class, viewer).setup().get();
        assertEquals("daily_clips", media.getTitle().toString());
        LinearLayout files = media.findViewById(R.id.mediaContainer);
        assertTrue(files.getChildAt(0) instanceof ImageView);
        assertTrue(files.getChildAt(1) instanceof VideoView);
        assertEquals("00:01", ((TextView) files.getChildAt(2)).getText().toString());

        // The strip on the INSTAGRAM tab shows the last download.
        app.activity.findViewById(R.id.dataViewStrip).performClick();
        // The strip passes the record itself as "entry" and -1 as "pos" instead of a list
        // position.
        Intent fromStrip = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(-1, fromStrip.getIntExtra("pos", -2));
        assertTrue(fromStrip.getStringExtra("entry").contains("#MultiPost1##"));
        // The tab stays on DOWNLOADS.
        assertEquals(1, ((TabLayout) app.activity.findViewById(R.id.tabs)).getSelectedTabPosition());
        media = Robolectric.buildActivity(MediaActivity.class, fromStrip).setup().get();
        assertEquals("daily_clips", media.getTitle().toString());

        File photo = new File(MainActivity.AppGlobals.mediaPath, "PhotoPost1_0.jpg");
        // Without the photo file a tap opens nothing, and a toast names the missing path.
        assertTrue(photo.delete());
        int position = position("PhotoPost1");
        list().performItemClick(row(position), position, position);
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        assertTrue(app.toasts().contains("Media File " + photo.getPath() + " not available..."));
    }

    void chooseFromRowMenu(String code, int item) {
        // Opens the row's popup menu, then calls its click listener with the chosen item, as a tap
        // on that item would.
        row(position(code)).findViewById(R.id.menuIcon).performClick();
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(item));
    }

    @Test
    public void rowMenuCopiesOpensRepostsSharesAndDeletes() throws Exception {
        // Item 1 copies the caption to the clipboard.
        chooseFromRowMenu("VideoPost1", R.id.menu_item1);
        ClipboardManager clipboard = (ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Two seconds of pure blue. #video #blue", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(app.toasts().contains("Copied to Clipboard"));

        // Item 2 opens the post link, without its trailing slash, in the Instagram app's package.
        chooseFromRowMenu("VideoPost1", R.id.menu_item2);
        Intent open = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://www.instagram.com/reel/VideoPost1"), open.getData());
        assertEquals("com.instagram.android", open.getPackage());

        // Item 3 sends the user to the store page while no Instagram launcher activity resolves;
        // once one resolves, it shares the video through a chooser.
        chooseFromRowMenu("VideoPost1", R.id.menu_item3);
        assertEquals("market://details?id=com.instagram.android", shadowOf(app.activity).getNextStartedActivity().getDataString());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.instagram.android");
        // Registers a launcher activity for the package so the app's lookup finds one.
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(launcher, resolveInfo("com.instagram.android"));
        chooseFromRowMenu("VideoPost1", R.id.menu_item3);
        Intent repost = shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, repost.getAction());
        assertEquals("video/*", repost.getType());
        // The file goes out as a content URI under the app's provider authority, not as a file
        // path.
        Uri shared = repost.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        assertEquals("roid.inpause.instagram_video_download.provider", shared.getAuthority());

        // Item 4 shares every file of the post, here the photo and the clip in file order.
        chooseFromRowMenu("MultiPost1", R.id.menu_item4);
        Intent share = shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        assertTrue(files.get(1).getPath().endsWith("MultiPost1_1.mp4"));

        // Item 5 asks first; cancel leaves the record in place.
        chooseFromRowMenu("VideoPost1", R.id.menu_item5);
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelbtn).performClick();
        assertTrue(app.mediaData().contains("#VideoPost1##"));
        chooseFromRowMenu("VideoPost1", R.id.menu_item5);
        // OK removes the record, the media file, the thumbnail and the profile picture; city_snaps
        // has no other post here.
        ShadowDialog.getLatestDialog().findViewById(R.id.okbtn).performClick();
        DeviceStandIn.runFor(500);
        assertFalse(app.mediaData().contains("#VideoPost1##"));
        assertFalse(new File(MainActivity.AppGlobals.mediaPath, "VideoPost1_0.mp4").exists());
        assertFalse(new File(MainActivity.AppGlobals.tempPath, "VideoPost1_thumb.jpg").exists());
        assertFalse(new File(MainActivity.AppGlobals.tempPath, "city_snaps.jpg").exists());
        assertEquals(2, list().getAdapter().getCount());
    }

    /**
     * Holds only a package and an activity name, enough for the package manager to answer the
     * launcher query.
     */
    static android.content.pm.ResolveInfo resolveInfo(String packageName) {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        return info;
    }

    @Test
    public void selectionTogglesSelectsAllSharesDeletesAndLeaves() throws Exception {
        int video = position("VideoPost1");
        // A long press starts selection mode: the count in the title, the drawer locked closed and
        // the up arrow shown.
        longPress(video);
        assertEquals("1 selected", app.activity.getSupportActionBar().getTitle().toString());
        assertEquals(1, MainActivity.AppGlobals.selectionMode);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, MainActivity.AppGlobals.drawerLayout.getDrawerLockMode(GravityCompat.START));
        assertTrue((app.activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        int photo = position("PhotoPost1");
        // In selection mode a tap toggles the row: 1 becomes 2 selected, and a second tap brings
        // it back to 1.
        list().performItemClick(row(photo), photo, photo);
        assertEquals("2 selected", app.activity.getSupportActionBar().getTitle().toString());
        list().performItemClick(row(photo), photo, photo);
        assertEquals("1 selected", app.activity.getSupportActionBar().getTitle().toString());

        // In selection mode the toolbar buttons take other roles: Select picks every row, and
        // picks none when all are already picked.
        clickToolbar(R.id.Select);
        assertEquals("3 selected", app.activity.getSupportActionBar().getTitle().toString());
        clickToolbar(R.id.Select);
        assertEquals("0 selected", app.activity.getSupportActionBar().getTitle().toString());

        list().performItemClick(row(video), video, video);
        // Search shares the selected files, here one, then ends selection mode and restores the
        // title.
        clickToolbar(R.id.Search);
        Intent share = shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(1, share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertEquals(0, MainActivity.AppGlobals.selectionMode);
        assertEquals("DownReels", app.activity.getSupportActionBar().getTitle().toString());

        longPress(video);
        // Sorting asks to delete the selection; OK deletes it and ends selection mode.
        clickToolbar(R.id.Sorting);
        ShadowDialog.getLatestDialog().findViewById(R.id.okbtn).performClick();
        DeviceStandIn.runFor(500);
        assertFalse(app.mediaData().contains("#VideoPost1##"));
        assertEquals(0, MainActivity.AppGlobals.selectionMode);

        longPress(0);
        // Back ends selection mode.
        app.activity.onBackPressed();
        assertEquals(0, MainActivity.AppGlobals.selectionMode);
        longPress(0);
        Toolbar toolbar = app.activity.findViewById(R.id.toolbar);
        // The up arrow is an ImageButton child of the toolbar; clicking it ends selection mode,
        // unlocks the drawer and restores the subtitle.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertEquals(0, MainActivity.AppGlobals.selectionMode);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, MainActivity.AppGlobals.drawerLayout.getDrawerLockMode(GravityCompat.START));
        assertEquals("By: Orbiton", app.activity.getSupportActionBar().getSubtitle().toString());
    }

    @Test
    public void sortDialogSavesHighlightsAndOrdersTheList() throws Exception {
        assertCaptionsFollowTheRecords();
        clickToolbar(R.id.Sorting);
        Dialog sort = ShadowDialog.getLatestDialog();
        // A to Z saves "3" in sorting_pref and orders by user name: city_snaps, daily_clips,
        // nature_lover.
        sort.findViewById(R.id.aToZ).performClick();
        assertCaptionsFollowTheRecords();
        assertEquals("3", MainActivity.AppGlobals.prefs.getString("sorting_pref", ""));
        assertTrue(MainActivity.AppGlobals.sortedItems[0].contains("###city_snaps####"));
        // The stored media data is rewritten in the same order as the list.
        assertTrue(app.mediaData().startsWith(MainActivity.AppGlobals.sortedItems[0]));
        assertEquals("city_snaps", text(row(0), R.id.profileName));
        sort.findViewById(R.id.ztoA).performClick();
        // Z to A puts nature_lover first.
        assertTrue(MainActivity.AppGlobals.sortedItems[0].contains("###nature_lover####"));
        sort.findViewById(R.id.Asc).performClick();
        assertTrue(MainActivity.AppGlobals.sortedItems[0].contains("#PhotoPost1##"));
        // Ascending saves "1" and puts the oldest, PhotoPost1, first; the chosen button gets a
        // background.
        assertEquals("1", MainActivity.AppGlobals.prefs.getString("sorting_pref", ""));
        assertNotNull(sort.findViewById(R.id.Asc).getBackground());
        sort.findViewById(R.id.Desc).performClick();
        // Descending puts the newest, MultiPost1, first.
        assertTrue(MainActivity.AppGlobals.sortedItems[0].contains("#MultiPost1##"));

        // A new download goes where the saved order (Z to A) puts it: "cat_pics" after "city_snaps".
        sort.findViewById(R.id.ztoA).performClick();
        // Builds a post tree for a second server: NewPost1 with a photo and a post.txt naming
        // cat_pics as its user, and a profile picture for cat_pics, all copied from the stub's own
        // files.
        File posts = java.nio.file.Files.createTempDirectory("posts").toFile();
        new File(posts, "NewPost1").mkdirs();
        new File(posts, "profiles").mkdirs();
        java.nio.file.Files.copy(new File("stubs/posts/PhotoPost1/01.jpg").toPath(), new File(posts, "NewPost1/01.jpg").toPath());
        java.nio.file.Files.copy(new File("stubs/posts/profiles/city_snaps.jpg").toPath(), new File(posts, "profiles/cat_pics.jpg").toPath());
        java.nio.file.Files.write(new File(posts, "NewPost1/post.txt").toPath(), "cat_pics\nA cat".getBytes());
        // The old server is stopped and the driver's stub replaced, so the next download is served
        // from the new tree.
        app.stub.stop();
        app.stub = new instagramstub.InstagramStubServer(posts);
        app.stub.start();
        app.download("https://www.instagram.com/p/NewPost1/");
        // Z to A gives nature_lover, daily_clips, city_snaps, cat_pics, so the new post lands at
        // index 3 and not at the top as the newest.
        String[] order = app.mediaData().split("!@#@");
        assertTrue(order[2].contains("###city_snaps####"));
        assertTrue(order[3].contains("###cat_pics####"));
    }

    @Test
    public void thirdButtonSwitchesNarrowAndWideRows() throws Exception {
        // Rows use the narrow galleryitem layout by default.
        assertEquals(R.layout.galleryitem, MainActivity.AppGlobals.listAdapter.itemLayout);
        // Outside selection mode Select switches to wide rows, saves "1" and changes its icon; a
        // second click returns to narrow rows and "0".
        clickToolbar(R.id.Select);
        assertEquals("1", MainActivity.AppGlobals.prefs.getString("narrow_or_wide_view_pref", ""));
        assertEquals(R.drawable.ic_view_small_black_30dp, shadowOf(MainActivity.AppGlobals.selectMenuItem.getIcon()).getCreatedFromResId());
        assertEquals(R.layout.galleryitem_big, MainActivity.AppGlobals.listAdapter.itemLayout);
        clickToolbar(R.id.Select);
        assertEquals("0", MainActivity.AppGlobals.prefs.getString("narrow_or_wide_view_pref", ""));
        assertEquals(R.layout.galleryitem, MainActivity.AppGlobals.listAdapter.itemLayout);
    }
}
