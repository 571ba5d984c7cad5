package roid.inpause.instagram_video_download;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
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

    /** Fetches the page the app last loaded, from the stub at stubBase, and hands it to HTMLOUT. */
    static void renderLastPage(String stubBase) throws IOException {
        String url = shadowOf(MainActivity.AppGlobals.webView).getLastLoadedUrl().replace(INSTAGRAM, stubBase);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        in.transferTo(page);
        in.close();
        InstaDownloadFragment.HtmlJsInterface htmlOut = (InstaDownloadFragment.HtmlJsInterface)
                shadowOf(MainActivity.AppGlobals.webView).getJavascriptInterface("HTMLOUT");
        htmlOut.processInnerHTML(page.toString("UTF-8"));
    }

    /** Lets the app run (main looper and its clock, background tasks) until done or timeout. */
    static boolean runUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            decodeVideos();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    static void runFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        runUntil(() -> System.currentTimeMillis() >= end, ms + 1000);
    }

    /** Registers each saved video's duration and a frame, as the device's decoder reads them. */
    static void decodeVideos() {
        if (MainActivity.AppGlobals.mediaPath == null) {
            return;
        }
        File[] files = new File(MainActivity.AppGlobals.mediaPath).listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (!file.getName().endsWith(".mp4")) {
                continue;
            }
            long duration;
            try {
                duration = mp4DurationMs(Files.readAllBytes(file.toPath()));
            } catch (IOException | RuntimeException e) {
                continue; // still being written
            }
            Bitmap frame = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
            for (DataSource source : new DataSource[] {
                    DataSource.toDataSource(file.getAbsolutePath()),
                    DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file))}) {
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
                // ThumbnailUtils asks for the frame in the middle, in microseconds
                ShadowMediaMetadataRetriever.addFrame(source, duration * 1000 / 2, frame);
            }
        }
    }

    /** The movie header's duration in ms: mvhd holds a time scale and a duration in its units. */
    static long mp4DurationMs(byte[] mp4) {
        for (int i = 4; i + 4 < mp4.length; i++) {
            if (mp4[i] == 'm' && mp4[i + 1] == 'v' && mp4[i + 2] == 'h' && mp4[i + 3] == 'd') {
                ByteBuffer header = ByteBuffer.wrap(mp4, i + 4, mp4.length - i - 4);
                int version = header.get();
                header.position(header.position() + 3 + (version == 1 ? 16 : 8));
                long scale = header.getInt() & 0xFFFFFFFFL;
                long units = version == 1 ? header.getLong() : header.getInt() & 0xFFFFFFFFL;
                return units * 1000 / scale;
            }
        }
        throw new IllegalArgumentException("no mvhd box");
    }
}
