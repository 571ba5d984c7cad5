/*
 * STAND-IN ONLY: a tiny local imitation of Instagram's web server, used only for local runs and tests
 * (nothing in the build or test environment can reach https://www.instagram.com/). It is not part of the
 * app and never ships with it.
 *
 * It serves, from a folder of sample posts:
 *   GET  /p/CODE/, /reel/CODE/, /tv/CODE/   a post page (HTML with an embedded JSON block) built from postsRoot/CODE
 *   GET|HEAD /media/CODE/FILE                a media file of the post (.jpg/.jpeg/.mp4)
 *   GET|HEAD /media/CODE/cover/NAME.jpg      the cover image of video NAME.mp4 (file NAME.mp4.cover.jpg)
 *   GET|HEAD /profiles/USER.jpg              a profile picture (file postsRoot/profiles/USER.jpg)
 *
 * Layout of a post folder postsRoot/CODE: media files (served in file-name order), optional cover images
 * NAME.mp4.cover.jpg for video NAME.mp4 (not post files themselves), and post.txt (first line: user name,
 * the rest: the caption). The folder "profiles" is not a post.
 *
 * Plain JDK 17 only (com.sun.net.httpserver); no other libraries.
 */
package instagramstub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class InstagramStubServer {

    private static final String PROFILES_DIR = "profiles";
    private static final String POST_TEXT = "post.txt";
    private static final String COVER_SUFFIX = ".mp4.cover.jpg";
    private static final String DEFAULT_USER = "instagram_user";

    private final Path root;
    private HttpServer server;
    private ExecutorService executor;
    private String baseUrl;

    public InstagramStubServer(File postsRoot) {
        this.root = postsRoot.toPath().toAbsolutePath().normalize();
    }

    /** Binds 127.0.0.1 on a free port (chosen now) and starts serving. */
    public synchronized void start() throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        AtomicInteger threadNo = new AtomicInteger();
        ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "instagram-stub-" + threadNo.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(pool);
        s.createContext("/", this::handle);
        s.start();
        server = s;
        executor = pool;
        // Serves plain HTTP on a loopback port picked at start, unlike Instagram, which serves
        // over HTTPS on its own domain.
        baseUrl = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
    }

    /** The server's base URL, e.g. "http://127.0.0.1:PORT/" (with a trailing slash). */
    public synchronized String baseUrl() {
        if (baseUrl == null) {
            throw new IllegalStateException("not started");
        }
        return baseUrl;
    }

    /** Stops at once; afterwards connections to the port are refused. */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
            String path = ex.getRequestURI().getPath(); // decoded, without the query string
            if (path == null || path.isEmpty()) {
                path = "/";
            }
            String[] seg = segments(path);
            if (seg == null) {
                notFound(ex, head);
                return;
            }
            if (seg.length == 2 && (seg[0].equals("p") || seg[0].equals("reel") || seg[0].equals("tv"))) {
                Path dir = postDir(seg[1]);
                if (dir == null) {
                    notFound(ex, head);
                } else {
                    sendText(ex, 200, "text/html; charset=utf-8", postPage(seg[1], dir), head);
                }
            } else if (seg.length == 3 && seg[0].equals("media")) {
                Path dir = postDir(seg[1]);
                Path file = dir == null ? null : inside(dir.resolve(seg[2]));
                if (file == null || !isPostMedia(file.getFileName().toString()) || !Files.isRegularFile(file)) {
                    notFound(ex, head);
                } else {
                    sendFile(ex, file, head);
                }
            } else if (seg.length == 4 && seg[0].equals("media") && seg[2].equals("cover")
                    && seg[3].toLowerCase(Locale.ROOT).endsWith(".jpg")) {
                Path dir = postDir(seg[1]);
                String name = seg[3].substring(0, seg[3].length() - 4);
                Path file = dir == null ? null : inside(dir.resolve(name + COVER_SUFFIX));
                if (file == null || !Files.isRegularFile(file)) {
                    notFound(ex, head);
                } else {
                    sendFile(ex, file, head);
                }
            } else if (seg.length == 2 && seg[0].equals(PROFILES_DIR)
                    && seg[1].toLowerCase(Locale.ROOT).endsWith(".jpg")) {
                Path file = inside(root.resolve(PROFILES_DIR).resolve(seg[1]));
                if (file == null || !Files.isRegularFile(file)) {
                    notFound(ex, head);
                } else {
                    sendFile(ex, file, head);
                }
            } else {
                notFound(ex, head);
            }
        } catch (IOException | RuntimeException e) {
            try {
                sendText(ex, 500, "text/plain; charset=utf-8", "stub error: " + e + "\n", false);
            } catch (IOException | RuntimeException ignored) {
                // headers were probably sent already
            }
        } finally {
            ex.close();
        }
    }

    /** Splits "/a/b/" into [a, b]; null if any segment is unsafe ("..", ".", backslash, NUL). */
    private static String[] segments(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) {
            if (s.isEmpty()) {
                continue;
            }
            if (s.equals(".") || s.equals("..") || s.indexOf('\\') >= 0 || s.indexOf('\0') >= 0
                    || s.indexOf(':') >= 0) {
                return null;
            }
            out.add(s);
        }
        return out.toArray(new String[0]);
    }

    /** The folder of post CODE, or null if there is none (or CODE is not a plausible code). */
    private Path postDir(String code) {
        if (code.equals(PROFILES_DIR) || !code.matches("[A-Za-z0-9_-]+")) {
            return null;
        }
        Path dir = inside(root.resolve(code));
        return dir != null && Files.isDirectory(dir) ? dir : null;
    }

    /** The path if it really lies below postsRoot (after resolving links), else null. */
    private Path inside(Path p) {
        try {
            Path n = p.toAbsolutePath().normalize();
            if (!n.startsWith(root) || n.equals(root)) {
                return null;
            }
            if (Files.exists(n)) {
                Path real = n.toRealPath();
                Path realRoot = root.toRealPath();
                if (!real.startsWith(realRoot) || real.equals(realRoot)) {
                    return null;
                }
            }
            return n;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static boolean isPostMedia(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(COVER_SUFFIX) || n.startsWith(".")) {
            return false;
        }
        return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".mp4");
    }

    private static boolean isVideo(String name) {
        return name.toLowerCase(Locale.ROOT).endsWith(".mp4");
    }

    // ---------------------------------------------------------------- responses

    private static void sendFile(HttpExchange ex, Path file, boolean head) throws IOException {
        long size = Files.size(file);
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", isVideo(file.getFileName().toString()) ? "video/mp4" : "image/jpeg");
        if (head) {
            // com.sun.net.httpserver does not write a Content-Length for HEAD itself: set it by hand.
            h.set("Content-Length", Long.toString(size));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, size == 0 ? -1 : size);
        if (size > 0) {
            try (OutputStream os = ex.getResponseBody(); InputStream in = Files.newInputStream(file)) {
                in.transferTo(os);
            }
        }
    }

    private static void sendText(HttpExchange ex, int status, String type, String body, boolean head)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", type);
        h.set("Cache-Control", "no-store");
        if (head) {
            h.set("Content-Length", Integer.toString(bytes.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
    }

    private static void notFound(HttpExchange ex, boolean head) throws IOException {
        String page = "<html><head><title>Page Not Found</title></head><body>"
                + "<h2>Sorry, this page isn't available.</h2>"
                + "<p>(Instagram stand-in: no such post or file.)</p></body></html>";
        sendText(ex, 404, "text/html; charset=utf-8", page, head);
    }

    // ---------------------------------------------------------------- pages

    /**
     * Builds the post page. Layout (one line in reality):
     * <pre>
     * &lt;html&gt;&lt;head&gt;&lt;meta charset="utf-8"&gt;&lt;title&gt;...&lt;/title&gt;&lt;script type="application/json"&gt;
     * {"graphql":{"shortcode_media":{"__typename":"...","shortcode":"CODE",
     *  "owner":{"id":"...","profile_pic_url":"PIC","username":"USER","blocked_by_viewer":false,...},
     *  "edge_media_to_caption":{"edges":[{"node":{"text":"CAPTION"}}]},"caption_is_edited":false,
     *  MEDIA}}}
     * &lt;/script&gt;&lt;/head&gt;&lt;body&gt;&lt;/body&gt;&lt;/html&gt;
     * </pre>
     * MEDIA is empty (no media), one item's fields (one media file), or a post-level display_url followed by
     * edge_sidecar_to_children with one node per file (several files). An item is
     * {@code "display_url":"URL","is_video":false,"edge_media_to_tagged_user":{"edges":[]}} for a photo and
     * {@code "display_url":"COVER","is_video":true,"video_url":"VIDEO","video_view_count":0,
     * "edge_media_to_tagged_user":{"edges":[]}} for a video.
     */
    private String postPage(String code, Path dir) throws IOException {
        String user = DEFAULT_USER;
        String caption = "";
        Path txt = dir.resolve(POST_TEXT);
        if (Files.isRegularFile(txt)) {
            String all = new String(Files.readAllBytes(txt), StandardCharsets.UTF_8);
            if (all.startsWith("\uFEFF")) {
                all = all.substring(1);
            }
            all = all.replace("\r\n", "\n").replace('\r', '\n');
            int nl = all.indexOf('\n');
            String first = (nl < 0 ? all : all.substring(0, nl)).trim();
            if (!first.isEmpty()) {
                user = first;
            }
            caption = nl < 0 ? "" : stripTrailingNewlines(all.substring(nl + 1));
        }

        List<String> files = new ArrayList<>();
        for (String name : listNames(dir)) {
            if (isPostMedia(name) && Files.isRegularFile(dir.resolve(name))) {
                files.add(name);
            }
        }

        String base = baseUrl();
        String picUrl = base + PROFILES_DIR + "/" + urlSegment(user + ".jpg");

        StringBuilder j = new StringBuilder();
        String type;
        if (files.size() > 1) {
            type = "GraphSidecar";
        } else if (files.size() == 1 && isVideo(files.get(0))) {
            type = "GraphVideo";
        } else {
            type = "GraphImage";
        }
        j.append("{\"graphql\":{\"shortcode_media\":{");
        j.append("\"__typename\":\"").append(type).append("\",");
        j.append("\"shortcode\":\"").append(jsonEscape(code)).append("\",");
        j.append("\"owner\":{\"id\":\"").append(Math.abs((long) user.hashCode()) + 1000L).append("\",");
        j.append("\"profile_pic_url\":\"").append(picUrl).append("\",");
        j.append("\"username\":\"").append(jsonEscape(user)).append("\",");
        j.append("\"blocked_by_viewer\":false,\"is_private\":false,\"is_verified\":false},");
        j.append("\"edge_media_to_caption\":{\"edges\":[{\"node\":{\"text\":\"")
                .append(jsonEscape(caption)).append("\"}}]},");
        j.append("\"caption_is_edited\":false");

        if (files.size() == 1) {
            j.append(',');
            appendItem(j, base, code, files.get(0));
        } else if (files.size() > 1) {
            j.append(",\"display_url\":\"").append(imageUrl(base, code, files.get(0))).append("\",");
            j.append("\"is_video\":false,");
            j.append("\"edge_sidecar_to_children\":{\"edges\":[");
            for (int i = 0; i < files.size(); i++) {
                String f = files.get(i);
                if (i > 0) {
                    j.append(',');
                }
                j.append("{\"node\":{\"__typename\":\"").append(isVideo(f) ? "GraphVideo" : "GraphImage")
                        .append("\",");
                appendItem(j, base, code, f);
                j.append("}}");
            }
            j.append("]}");
        } else {
            j.append(",\"is_video\":false");
        }
        j.append("}}}");

        return "<html><head><meta charset=\"utf-8\"><title>" + htmlEscape(user) + " on Instagram</title>"
                + "<script type=\"application/json\">" + j + "</script></head><body></body></html>";
    }

    /** The fields of one media item, starting with its display_url. */
    private static void appendItem(StringBuilder j, String base, String code, String file) {
        j.append("\"display_url\":\"").append(imageUrl(base, code, file)).append("\",");
        if (isVideo(file)) {
            j.append("\"is_video\":true,");
            j.append("\"video_url\":\"").append(mediaUrl(base, code, file)).append("\",");
            j.append("\"video_view_count\":0,");
        } else {
            j.append("\"is_video\":false,");
        }
        j.append("\"edge_media_to_tagged_user\":{\"edges\":[]}");
    }

    /** URL of the file itself. */
    private static String mediaUrl(String base, String code, String file) {
        return base + "media/" + urlSegment(code) + "/" + urlSegment(file);
    }

    /** URL of the picture shown for the file: the photo itself, or a video's cover (no ".mp4" in it). */
    private static String imageUrl(String base, String code, String file) {
        if (isVideo(file)) {
            String name = file.substring(0, file.length() - 4);
            return base + "media/" + urlSegment(code) + "/cover/" + urlSegment(name + ".jpg");
        }
        return mediaUrl(base, code, file);
    }

    private static List<String> listNames(Path dir) throws IOException {
        List<String> names = new ArrayList<>();
        try (var stream = Files.list(dir)) {
            stream.forEach(p -> names.add(p.getFileName().toString()));
        }
        names.sort(null);
        return names;
    }

    private static String stripTrailingNewlines(String s) {
        int end = s.length();
        while (end > 0 && (s.charAt(end - 1) == '\n' || s.charAt(end - 1) == ' ' || s.charAt(end - 1) == '\t')) {
            end--;
        }
        return s.substring(0, end);
    }

    /** Percent-encodes everything but unreserved ASCII characters (keeps the URL plain ASCII). */
    private static String urlSegment(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~') {
                sb.append((char) c);
            } else {
                sb.append('%').append(String.format("%02X", c));
            }
        }
        return sb.toString();
    }

    /**
     * JSON string escaping as the app's parser expects it: newline as \n; backslash, double quote, &amp;, &lt;,
     * &gt;, other control characters and everything outside printable ASCII as backslash-u escapes (so the
     * app's decoding of those escapes gives back the exact text, and the text never holds a bare quote).
     */
    static String jsonEscape(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                sb.append("\\n");
            } else if (c < 0x20 || c > 0x7E || c == '"' || c == '\\' || c == '&' || c == '<' || c == '>') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String htmlEscape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
