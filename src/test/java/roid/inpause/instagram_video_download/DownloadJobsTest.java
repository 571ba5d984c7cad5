/*
 * Drives whole download flows through AppDriver, which runs the app against a local post server,
 * and checks the saved files, the post records in the app's media data, the toasts, dialogs and
 * views that follow. Each test gets a fresh driver in start and has it closed in stop. record
 * finds one post's record by its code and assertToast checks every toast shown so far. Several
 * tests edit the served page or stop the server to reach the failure paths.
 */
package roid.inpause.instagram_video_download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.SpannableString;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

/** Downloads through the Instagram stand-in, shared links, login, recent profiles. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    /**
     * Replaced before every test and closed after it.
     */
    AppDriver app;

    @Before
    public void start() throws Exception {
        app = new AppDriver();
    }

    @After
    public void stop() {
        app.close();
    }

    String record(String code) {
        // Records are joined by "!@#@"; the code is matched with "#" before and "##" after it, so
        // "PhotoPost1" does not match a record for "PhotoPost10". Returns null when no record
        // holds the code, including when the media data is empty.
        for (String record : app.mediaData().split("!@#@")) {
            if (record.contains("#" + code + "##")) {
                return record;
            }
        }
        return null;
    }

    void assertToast(String text) {
        // The failure message lists every toast seen, which shows what appeared instead.
        assertTrue(app.toasts().toString(), app.toasts().contains(text));
    }

    static boolean saved(String folder, String name) {
        return new File(folder, name).isFile();
    }

    @Test
    public void pastedLinksSavePhotoVideoAndSeveralFilePosts() throws Exception {
        // A page whose comments come before the caption: the caption's end marker also stands earlier.
        app.download("https://www.instagram.com/p/PhotoPost1/", page -> page.replace("\"shortcode_media\":{",
                "\"shortcode_media\":{\"edge_media_to_comment\":{\"edges\":[{\"node\":{\"text\":\"Lovely!\"}}]},"));
        // Media goes under mediaPath, named by post code and file index; the profile picture goes
        // to tempPath under the user name.
        assertTrue(saved(MainActivity.AppGlobals.mediaPath, "PhotoPost1_0.jpg"));
        assertTrue(saved(MainActivity.AppGlobals.tempPath, "nature_lover.jpg"));
        // Only the start and end of the record are fixed here; the middle is left open.
        assertTrue(record("PhotoPost1").startsWith("0$%$$https://www.instagram.com/p/#PhotoPost1##PhotoPost1_0.jpg{###nature_lover####Morning walk"));
        assertTrue(record("PhotoPost1").endsWith("***#nature #sunrise ****Default"));
        // A finished download leaves the progress bar at 100 and shows the last post's user name.
        assertEquals(100, ((ProgressBar) app.activity.findViewById(R.id.progressBar)).getProgress());
        assertEquals("nature_lover", ((TextView) app.activity.findViewById(R.id.profileName)).getText().toString());

        app.download("https://www.instagram.com/reel/VideoPost1/");
        // A video also leaves a thumbnail in tempPath, and the "00:02" in its record is the
        // duration VideoDecoder read from the saved .mp4.
        assertTrue(saved(MainActivity.AppGlobals.mediaPath, "VideoPost1_0.mp4"));
        assertTrue(saved(MainActivity.AppGlobals.tempPath, "VideoPost1_thumb.jpg"));
        assertTrue(saved(MainActivity.AppGlobals.tempPath, "city_snaps.jpg"));
        assertEquals("1$00:02$$https://www.instagram.com/reel/#VideoPost1##VideoPost1_0.mp4{###city_snaps"
                + "####Two seconds of pure blue. #video #blue***#video #blue ****VideoPost1_thumb.jpg", record("VideoPost1"));

        app.download("https://www.instagram.com/p/MultiPost1/");
        // The files of a several-file post keep their order: index 0 is the photo, index 1 the
        // clip.
        assertTrue(saved(MainActivity.AppGlobals.mediaPath, "MultiPost1_0.jpg"));
        assertTrue(saved(MainActivity.AppGlobals.mediaPath, "MultiPost1_1.mp4"));
        assertTrue(record("MultiPost1").startsWith("2$%$$https://www.instagram.com/p/#MultiPost1##MultiPost1_0.jpg{MultiPost1_1.mp4{###daily_clips####"));
        assertToast("Downloaded Successfully...");

        // The list (newest first by default) and the recent grid follow.
        assertEquals(3, MainActivity.AppGlobals.listView.getAdapter().getCount());
        // Newest first puts the last download, MultiPost1, at position 0.
        assertTrue(MainActivity.AppGlobals.sortedItems[0].contains("#MultiPost1##"));
        assertEquals(3, MainActivity.AppGlobals.gridView.getAdapter().getCount());
    }

    @Test
    public void refusesEmptyFieldOtherLinksAndNoNetwork() throws Exception {
        app.download("");
        assertToast("URL field is empty");
        // A tag page link is refused as invalid and nothing is fetched.
        app.download("https://www.instagram.com/explore/tags/cats/");
        assertToast("Invalid URL...");

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both wifi and mobile are set disconnected so the app finds no connection of either type.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        app.download("https://www.instagram.com/p/PhotoPost1/");
        assertToast("Internet not available...");
        // Nothing is recorded when the network check fails.
        assertEquals("", app.mediaData());

        // Reconnecting wifi alone is enough for the same link to download.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.download("https://www.instagram.com/p/PhotoPost1/");
        assertTrue(record("PhotoPost1") != null);
    }

    @Test
    public void reportsSavedPostPageWithoutMediaAndFailedTransfer() throws Exception {
        app.download("https://www.instagram.com/p/PhotoPost1/");
        // The second download of the same link finds its record and leaves the count at one.
        app.download("https://www.instagram.com/p/PhotoPost1/");
        assertToast("Already Downloaded...");
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.dataViewStrip).getVisibility());
        assertEquals(app.mediaData(), 1, app.mediaData().split("!@#@").length);

        // A post page without media opens the login dialog instead of saving anything.
        app.download("https://www.instagram.com/p/EmptyPost1/");
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        assertEquals(app.activity.getString(R.string.login1), ((TextView) login.findViewById(R.id.faq)).getText().toString());

        // A media link without its scheme fails as a transfer does.
        app.download("https://www.instagram.com/reel/VideoPost1/", page -> page.replace("\"video_url\":\"http:", "\"video_url\":\""));
        assertEquals(1, java.util.Collections.frequency(app.toasts(), "!!! No Internet !!!"));
        assertFalse(saved(MainActivity.AppGlobals.mediaPath, "VideoPost1_0.mp4"));
        assertEquals(null, record("VideoPost1"));

        ((TextView) app.activity.findViewById(R.id.urlInput)).setText("https://www.instagram.com/p/MultiPost1/");
        // From here the steps run one by one: the page is fetched while the stub still runs, then
        // the stub is stopped so every media transfer fails.
        app.activity.findViewById(R.id.instaDownBtn).performClick();
        InstaDownloadFragment fragment = app.instagramTab();
        String page = DeviceStandIn.lastPage(app.stub.baseUrl());
        // Marks the page as handled, as finishPageLoad does, so that method skips it and never
        // fetches from the stopped stub.
        fragment.pageLoaded = 1;
        app.stub.stop();
        DeviceStandIn.render(page);
        app.settle();
        // The failed transfers add toasts beyond the one counted after the earlier failure.
        assertTrue(java.util.Collections.frequency(app.toasts(), "!!! No Internet !!!") > 1);
        assertFalse(saved(MainActivity.AppGlobals.mediaPath, "MultiPost1_0.jpg"));
        assertEquals(null, record("MultiPost1"));
    }

    @Test
    public void sharedAndClipboardLinksDownloadOneAfterAnotherAndQueue() throws Exception {
        // The shared text has words before the link and a query after it; the download still ends
        // in PhotoPost1's record below.
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Look at this https://www.instagram.com/p/PhotoPost1/?igsh=x");
        app.activity.setIntent(share);
        ClipboardManager clipboard = (ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://www.instagram.com/reel/VideoPost1/"));
        // Gaining focus is what makes the activity read both the shared intent and the clipboard.
        app.activity.onWindowFocusChanged(true);
        // Gives both downloads 300 ms to start before the next link arrives.
        DeviceStandIn.runFor(300);

        // While the two run, a third link from the clipboard waits in the queue.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://www.instagram.com/p/MultiPost1/"));
        app.activity.onWindowFocusChanged(true);
        // A link arriving while downloads run is put in the queue.
        assertToast("Downloading Ongoing...\nAdded to Queue...");
        // Five more pasted links fill the queue; only the full-queue toast is asserted, not its
        // size.
        for (int i = 0; i < 5; i++) {
            clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://www.instagram.com/p/PhotoPost1/"));
            app.activity.onWindowFocusChanged(true);
        }
        assertToast("Downloading Ongoing...\nQueue Filled...");

        app.settle();
        assertTrue(record("PhotoPost1") != null);
        assertTrue(record("VideoPost1") != null);
        // The clipboard video was recorded before the shared photo.
        assertTrue(app.mediaData().indexOf("#VideoPost1##") < app.mediaData().indexOf("#PhotoPost1##"));
        // The queued MultiPost1 may still be running after settle, so its record gets up to 1000
        // ms more.
        DeviceStandIn.runUntil(() -> record("MultiPost1") != null, 1000);
        app.settle();
        assertTrue(record("MultiPost1") != null);

        // Styled text (a CharSequence, not a String) shared from another app is read as well.
        int shown = app.toasts().size();
        app.activity.setIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, new SpannableString("https://www.instagram.com/p/PhotoPost1/")));
        app.activity.onWindowFocusChanged(true);
        app.settle();
        // Only toasts shown after the share are checked, so an older "Already Downloaded..."
        // cannot pass this.
        assertTrue(app.toasts().subList(shown, app.toasts().size()).contains("Already Downloaded..."));
    }

    @Test
    public void loginButtonShowsWebViewAndBackRetriesTheLink() throws Exception {
        app.download("https://www.instagram.com/p/EmptyPost1/");
        // cancelbtn on the login dialog is the button that opens the login page.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelbtn).performClick();
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.webViewInsta).getVisibility());
        assertEquals(View.GONE, app.activity.findViewById(R.id.bar_layout).getVisibility());
        // The login page replaces the post in the WebView while the bar layout is hidden.
        assertEquals("https://www.instagram.com/accounts/login/", shadowOf(MainActivity.AppGlobals.webView).getLastLoadedUrl());

        // Back closes the login view, and after 300 ms the WebView holds the post link again, so
        // the download is tried once more.
        app.activity.onBackPressed();
        assertEquals(View.GONE, app.activity.findViewById(R.id.webViewInsta).getVisibility());
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.bar_layout).getVisibility());
        DeviceStandIn.runFor(300);
        assertEquals("https://www.instagram.com/p/EmptyPost1/", shadowOf(MainActivity.AppGlobals.webView).getLastLoadedUrl());
    }

    @Test
    public void recentGridShowsDistinctUsersAndOpensTheProfile() throws Exception {
        app.download("https://www.instagram.com/p/PhotoPost1/");
        app.download("https://www.instagram.com/reel/VideoPost1/");
        app.download("https://www.instagram.com/p/MultiPost1/");
        // Recent names come newest first, one per user, each followed by "|": after PhotoPost1,
        // VideoPost1 and MultiPost1 this is daily_clips, city_snaps, nature_lover.
        assertEquals("daily_clips|city_snaps|nature_lover|", new GalleryController(app.activity, app.activity).getRecentNames());
        assertEquals(3, MainActivity.AppGlobals.recentNames.length);
        // Full-size profile pictures are cached by user name.
        assertTrue(MainActivity.AppGlobals.fullSizeCache.get("city_snaps") != null);

        // The grid follows recentNames, so the user's index there is the grid position clicked.
        int position = java.util.Arrays.asList(MainActivity.AppGlobals.recentNames).indexOf("city_snaps");
        MainActivity.AppGlobals.gridView.performItemClick(null, position, position);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The profile opens as a VIEW intent on the page link built from the user name.
        assertEquals("https://www.instagram.com/city_snaps", opened.getDataString());
    }
}
