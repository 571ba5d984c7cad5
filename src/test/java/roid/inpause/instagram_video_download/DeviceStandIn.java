/*
 * Plays on the host the two device parts the app's flows wait on: the WebView page that hands its
 * HTML to the "HTMLOUT" interface, and the decoder that reports an .mp4's duration and a frame.
 * finishPageLoad fetches the URL last loaded into AppGlobals.webView from a local stub by swapping
 * the INSTAGRAM prefix for stubBase, then feeds that HTML to the registered interface object.
 * runUntil and runFor move the main looper's clock forward while background threads run on real
 * time. VideoDecoder parses the mvhd box through mp4DurationMs and registers the result for every
 * source the app opens.
 */
package roid.inpause.instagram_video_download;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Host stand-ins for two parts of the device that Robolectric does not run, used by the start
 * (AppLauncher) and the tests:
 * - the WebView's page rendering: on a device the page loaded into AppGlobals.webView runs the
 *   app's script, which hands the page's HTML to the interface registered as "HTMLOUT";
 * - the video decoder: it reads a saved .mp4's duration (and a frame) from the file.
 */
final class DeviceStandIn {
    static final String INSTAGRAM = "https://www.instagram.com/";

    private DeviceStandIn() {
    }

    /**
     * What PageWebViewClient.onPageFinished and the script it injects do on a device once the
     * post page that the fragment loaded (web mode 1) has finished: the page's HTML goes to
     * "HTMLOUT". Nothing happens when no post page is waiting.
     */
    static void finishPageLoad(InstaDownloadFragment fragment, String stubBase) throws IOException {
        // Runs only while the fragment waits on a post page (web mode 1) that is not yet handled;
        // pageLoaded is set before rendering, so a second call does nothing.
        if (fragment != null && fragment.webMode == 1 && fragment.pageLoaded == 0) {
            fragment.pageLoaded = 1;
            render(lastPage(stubBase));
        }
    }

    /** The page the app last loaded into its WebView, from the stub at stubBase. */
    static String lastPage(String stubBase) throws IOException {
        String loaded = shadowOf(MainActivity.AppGlobals.webView).getLastLoadedUrl();
        HttpURLConnection connection = (HttpURLConnection) new URL(loaded.replace(INSTAGRAM, stubBase)).openConnection();
        // For a status of 400 or above the error body is read, so a stub error page still reaches
        // the app as HTML instead of making getInputStream throw.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        in.transferTo(page);
        in.close();
        return page.toString("UTF-8");
    }

    /** What the app's script does on a device: hands the page's HTML to "HTMLOUT". */
    static void render(String html) {
        InstaDownloadFragment.HtmlJsInterface htmlOut = (InstaDownloadFragment.HtmlJsInterface)
                shadowOf(MainActivity.AppGlobals.webView).getJavascriptInterface("HTMLOUT");
        // Calls the app's interface object directly, on the caller's thread, as the page script
        // would.
        htmlOut.processInnerHTML(html);
    }

    /** Lets the app run (main looper and its clock, background tasks) until done or timeout. */
    static boolean runUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        // The limit is wall-clock time, while each round moves the looper 50 ms ahead; a round
        // takes at least 10 ms of real time, so a 1000 ms timeout allows at most about 100 rounds,
        // up to about 5 s of looper time.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return true;
            }
            // The real sleep gives background tasks time to post their results before the next
            // idle.
            Thread.sleep(10);
        }
        return false;
    }

    static void runFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Done once the wall clock passes end; the extra 1000 ms keeps runUntil's own timeout from
        // stopping first, so runFor always waits the full span and ignores the result.
        runUntil(() -> System.currentTimeMillis() >= end, ms + 1000);
    }

    /**
     * The device's video decoder: when the app opens a saved .mp4, its duration (and a frame, for
     * ThumbnailUtils) is read from the file and registered with ShadowMediaMetadataRetriever.
     * Installed for every Robolectric run through robolectric.properties.
     */
    @Implements(MediaMetadataRetriever.class)
    public static class VideoDecoder extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected void setDataSource(String path) {
            // Registers the file's metadata under the DataSource built from this path, so later
            // metadata and frame lookups for it find values.
            decode(new File(path), DataSource.toDataSource(path));
            super.setDataSource(path);
        }

        @Implementation
        @Override
        protected void setDataSource(Context context, Uri uri) {
            // Only the URI's path is read as a file, so a URI whose path is not a file on the host
            // gets no metadata.
            decode(new File(uri.getPath()), DataSource.toDataSource(context, uri));
            super.setDataSource(context, uri);
        }

        static void decode(File file, DataSource source) {
            long duration;
            try {
                // Any read or parse failure leaves the source without metadata: a missing file, no
                // mvhd box, a truncated header or a time scale of zero.
                duration = mp4DurationMs(Files.readAllBytes(file.toPath()));
            } catch (IOException | RuntimeException e) {
                return; // not a readable video: the retriever finds nothing, as on a device
            }
            addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
            // Width and height match the size of the frame bitmap registered below.
            addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
            addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
            // ThumbnailUtils asks for the frame in the middle, in microseconds
            addFrame(source, duration * 1000 / 2, Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888));
        }
    }

    /** The movie header's duration in ms: mvhd holds a time scale and a duration in its units. */
    static long mp4DurationMs(byte[] mp4) {
        // Starts at 4 because a box's 4-byte size comes before its type, and stops while a version
        // byte can still follow; the first "mvhd" anywhere in the bytes is taken.
        for (int i = 4; i + 4 < mp4.length; i++) {
            if (mp4[i] == 'm' && mp4[i + 1] == 'v' && mp4[i + 2] == 'h' && mp4[i + 3] == 'd') {
                ByteBuffer header = ByteBuffer.wrap(mp4, i + 4, mp4.length - i - 4);
                // After the type come 1 version byte and 3 flag bytes, then creation and
                // modification times of 4 bytes each in version 0 or 8 bytes each in version 1,
                // all skipped by the next line.
                int version = header.get();
                header.position(header.position() + 3 + (version == 1 ? 16 : 8));
                long scale = header.getInt() & 0xFFFFFFFFL;
                long units = version == 1 ? header.getLong() : header.getInt() & 0xFFFFFFFFL;
                // A time scale of 1000 and 2000 units gives 2000 ms; 600 units at scale 600 gives
                // 1000 ms. Integer division truncates, and a scale of 0 throws
                // ArithmeticException.
                return units * 1000 / scale;
            }
        }
        // decode catches this and registers nothing for the file.
        throw new IllegalArgumentException("no mvhd box");
    }
}
