/*
 * Takes a post link that is typed in, shared from another app or queued, and loads its page in the
 * shared WebView. A JavaScript bridge returns the page HTML, which is scraped for media links,
 * caption, user name, hashtags and image links. Three background tasks then run side by side: the
 * media download in parseHtml, the profile picture and caption in fetchProfileAndCaption, and an
 * optional thumbnail in fetchThumbnail. Each task sets a done flag on the main thread, and the
 * last one to finish calls saveEntry, which adds a delimited record to the front of the saved
 * media list. Shared state lives in fields and in MainActivity.appGlobals; downloadState blocks a
 * second request while one runs, and posts already in the saved list are shown from cache instead
 * of being fetched again.
 */
package roid.inpause.instagram_video_download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * setupViews, called from onCreateView, must run before any other method here, because the rest
 * use the views, the handler and downloadUtils that it assigns.
 */
public class InstaDownloadFragment extends Fragment {





    /**
     * Initialize all app screen elements & variable
     */
    EditText urlInput;
    Button downloadButton;
    Context appContext;
    Activity activity;
    LinearLayout dataViewStrip;
    ImageView mediaThumbnail, profileIcon, playIcon;
    TextView profileNameView, descriptionView, progressText,recentText;
    ProgressBar progressBar;
    RelativeLayout profileIconLayout,recentLayout,inHouseAdLayout;
    Handler handler;
    Bitmap thumbBitmap, profileBitmap;
    /**
     * Created in setupViews; supplies the network status, the status dialog, the recent strip, the
     * media list loading, sorting and saving, and video durations.
     */
    GalleryController downloadUtils;
    /**
     * pendingEntry holds the record of the post last shown in the strip, built in saveEntry or
     * taken from the saved list by loadSavedEntry, and emptied by showStatus; the strip's click
     * handler opens it. urlTag is the link prefix last tried by extractShortCode and is written
     * into each new record.
     */
    String urlText,username,lastShortCode,cachedMediaData,pendingEntry="",urlTag;
    SharedPreferences prefs;
    /**
     * 0 while idle, 1 from a download click until the request ends; onDownloadClick refuses new
     * work at 1, and UrlCycleTimer waits for 0 before taking the next queued link.
     */
    int downloadState=0;
    UrlCycleTimer urlTimer;
    ThumbnailWaitTimer thumbWaitTimer;
    String hashtags="";
    /**
     * Initialize all app global requests
     **/
    String captionText=null;
    /**
     * Sum of the HEAD sizes of all files of the current post; updateProgress divides
     * bytesDownloaded by it.
     */
    long totalBytes=0;
    /**
     * Per-task results: 1 when the profile picture or thumbnail file is on disk after the task, 0
     * otherwise.
     */
    int profileFetched=0,thumbFetched=0;
    String shortCode=null,thumbFileName=null;
    /**
     * Completion flags set on the main thread by each task's onPostExecute (thumbDone may also be
     * set inside the media loop); saveEntry runs only once all three are 1, and it resets them to
     * 0.
     */
    int mediaFetched=0,profileDone=0,thumbDone=0;
    /**
     * mediaType becomes 0 for one image, 1 for one video and 2 for several files; videoDuration
     * stays "%" unless a single video's duration is read.
     */
    String mediaType=null,videoDuration="%";
    /**
     * Names of the current post's files, each followed by "*", for example "abc_0.jpg*abc_1.mp4*".
     */
    String fileList="";
    /**
     * Set to 1 as each file exists or downloads, and to 0 on the first failure, which ends the
     * file loop.
     */
    int mediaStatus=0;
    /**
     * Set by parseMediaUrl: "Default" for an image node, the display image URL for a video node.
     */
    String mediaTag=null;
    long bytesDownloaded=0;
    double progressPercent=0;
    View rootView=null;
    /**
     * queuedUrl is the current link from the external queue; requestDownload falls back on it when
     * the field is empty and onResume puts it back in the field. queueIndex is the next position
     * in pendingUrlList.
     */
    String queuedUrl=null;
    int queueIndex = 0;
    /**
     * Possible webViewClient modes
     **/
    int webMode=0;
    /**
     * Possible Download request sender modes
     */
    int requestMode=0;
    /**
     * Possible Download status for particular page value
     */
    int pageLoaded=0;
    /**
     * Packs the three values into the argument bundle under the keys param1, param2 and param3.
     */
    public static InstaDownloadFragment newInstance(int columnCount, int columnCount2, String key) {
        InstaDownloadFragment fragment = new InstaDownloadFragment();
        Bundle args = new Bundle();
        args.putInt("param1", columnCount);
        args.putInt("param2", columnCount2);
        args.putString("param3", key);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Parse media URL from JSON string object & prepare ready to use download URL
     **/
    public String parseMediaUrl(String result) {
        String displayUrl, vidUrl = null,returns;
        mediaTag="Default";
        int i1 = result.indexOf("\",\"");
        displayUrl = result.substring(0, i1);
        displayUrl = displayUrl.replace("\\u0026", "&");
        System.out.println("displayUrl:-" + displayUrl);
        // A video node also carries a video_url; its value is cut out after that key (13
        // characters with quotes and colon) and before the edge_media_to_tagged_user key, and the
        // display image becomes mediaTag so it can serve as the thumbnail. An image node returns
        // its display URL and leaves mediaTag at Default.
        if (result.contains("\"video_url\":\"")) {
            int n1 = result.indexOf("\"video_url\":\"") + 13;
            result = result.substring(n1, result.indexOf("\"edge_media_to_tagged_user\":"));
            int i2 = result.indexOf("\",\"");
            vidUrl = result.substring(0, i2);
            vidUrl = vidUrl.replace("\\u0026", "&");
            System.out.println("vidUrl:-" + vidUrl);
            mediaTag=displayUrl;
            returns=vidUrl;
        } else {
            returns=displayUrl;
        }
        return returns;
    }

    /**
     * This method will update list View of downloaded file after download
     **/
    public void saveEntry(Context context,Activity activity) {
        // Runs on the main thread, from whichever of the three tasks finishes last.
        Toast.makeText(context, "Downloaded Successfully...", Toast.LENGTH_SHORT).show();
        videoDuration="%";
        String savedFileList=MainActivity.appGlobals.prefs.getString("media_data", "");
        // fileList ends with "*", and split drops the trailing empty piece, so "abc_0.mp4*" gives
        // a single name.
        String[] fileArr = fileList.split("\\*");
        // A post already in the saved list is not added again, but the lists are still refreshed
        // and the flags reset below.
        if (!savedFileList.contains(shortCode)) {
            if (fileArr.length > 1) {
                mediaType = "2";
            } else {
                if (fileArr[0].contains(".mp4")) {
                    mediaType = "1";
                    videoDuration=downloadUtils.getDuration(MainActivity.appGlobals.mediaPath + fileArr[0]);
                } else {
                    mediaType = "0";
                }
            }

            // Record layout:
            // type$duration$$prefix#code##file{file{###user####caption***hashtags****thumbnail!@#@,
            // for example 1$0:12$$<prefix>#abc##abc_0.mp4{###user####hello***#sun
            // ****abc_thumb.jpg!@#@. loadSavedEntry, showCachedEntry and the strip click read the
            // fields back by these markers.
            pendingEntry = mediaType
                    + "$"
                    + videoDuration
                    + "$$"
                    + urlTag
                    + "#"
                    + shortCode
                    + "##";
            for (int i = 0; i < fileArr.length; i++) {
                pendingEntry =
                        pendingEntry
                                + fileArr[i]
                                + "{";
            }
            pendingEntry =
                    pendingEntry
                            + "###"
                            + username
                            + "####"
                            + captionText
                            + "***"
                            + hashtags
                            + "****"
                            + thumbFileName
                            + "!@#@";
            // The new record goes in front of the saved list, so before sorting the newest post
            // comes first.
            saveMediaData(pendingEntry + savedFileList);

        }else{
            logDebug("------>Entry exists already");
        }

        // Refreshes the gallery list and the recent strip, then returns to the idle state so the
        // next download or queued link can start.
        new GalleryController(activity,context).loadMediaAsync(1);
        downloadUtils.loadRecentAsync(1,recentLayout,rootView,activity);
        downloadState = 0;
        mediaFetched = 0;
        profileDone = 0;
        thumbDone = 0;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Puts the queued link back into the field each time the fragment resumes.
        if (queuedUrl!=null) {
            urlInput.setText(queuedUrl);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void showCachedEntry() {
        // Needs cachedMediaData and lastShortCode from processUrl. The cut starts at the short
        // code itself, so the text before "##" is the code, which keys thumbnailCache, while the
        // user name keys bitmapCache; for example "abc##abc_0.jpg{###user####hi***" gives code
        // abc, user "user" and caption "hi".
        String tempCache=cachedMediaData.substring(cachedMediaData.indexOf(lastShortCode),cachedMediaData.length());
        tempCache=tempCache.substring(0,tempCache.indexOf("!@#@"));
        String cachedUser=tempCache.substring(tempCache.indexOf("###")+3,tempCache.indexOf("####"));
        String cachedCaption=tempCache.substring(tempCache.indexOf("####")+4,tempCache.indexOf("***"));
        String cachedKey=tempCache.substring(0,tempCache.indexOf("##"));
        progressBar.setVisibility(View.INVISIBLE);
        progressText.setVisibility(View.INVISIBLE);
        playIcon.setVisibility(View.VISIBLE);
        profileIcon.setImageBitmap(MainActivity.appGlobals.bitmapCache.get(cachedUser));
        mediaThumbnail.setImageBitmap(MainActivity.appGlobals.thumbnailCache.get(cachedKey));
        profileNameView.setText(cachedUser);
        descriptionView.setText(highlightHashtags(Html.fromHtml(cachedCaption).toString()));
    }

    /**
     * This method will set thumbnail image for video media file only
     * Media file should exist
     **/
    public void loadVideoThumbnail(String filePath) {
        // Called from parseHtml's result while other tasks are still pending; for an image post no
        // _0.mp4 file exists and the view is left unchanged.
        if (new File(filePath).exists()) {

            // MINI_KIND asks the platform for a small frame; it is then squared like every other
            // preview.
            thumbBitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
            thumbBitmap = cropToSquare(thumbBitmap);
            mediaThumbnail.setImageBitmap(thumbBitmap);
        }
    }

    public Bitmap decodeThumbnail(String filePath) {
        // Returns null when the file cannot be opened or decoded; the stream is closed by the try
        // block either way.
        Bitmap bm = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 0;
        File bmpFile = new File(filePath);
        try (FileInputStream in = new FileInputStream(bmpFile)) {
            bm = BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            logDebug("Thumbnail Exception");
        }
        return bm;
    }

    /**
     * This method will fetch media specific data for user input URL
     **/
    @SuppressLint("NewApi")
    public void processUrl(String urlLink, final Context context, final Activity activity, final int mode) {

        /**
         * Url Mode=0 skips the check for an already saved entry
         * Url Mode=1 for Direct download url view
         * **/
        requestMode=mode;
        // Tries the three post link forms in turn; each call also sets urlTag, so after a match it
        // holds the matching prefix. For example a link containing /reel/XYZ/ fails the first two
        // and yields XYZ with the reel prefix in urlTag.
        shortCode = extractShortCode(urlLink, "https://www.instagram.com/p/");
        if(shortCode==null)
        shortCode = extractShortCode(urlLink, "https://www.instagram.com/tv/");
        if(shortCode==null)
        shortCode = extractShortCode(urlLink, "https://www.instagram.com/reel/");

        final String savedInfoList=MainActivity.appGlobals.prefs.getString("media_data", "");
        logDebug("urlCode:-"+shortCode);
        if (shortCode != null) {

            // A saved post is shown from cache unless mode is 0. For a queued link the caches may
            // not be filled yet, so a timer polls for them before showing the entry.
            if (savedInfoList.contains(shortCode)&&mode!=0) {
                lastShortCode=shortCode;
                cachedMediaData=savedInfoList;
                loadSavedEntry(lastShortCode);
                Toast.makeText(context, "Already Downloaded...", Toast.LENGTH_SHORT).show();
                if(queuedUrl==null)
                    showCachedEntry();
                else
                    startThumbnailWait();
                dataViewStrip.setVisibility(View.VISIBLE);
                downloadState=0;
            } else {
                // Otherwise the page is loaded in the shared WebView in mode 1; the rest happens
                // in PageWebViewClient.onPageFinished and HtmlJsInterface, not here.
                if (mode==1)
                    showStatus(activity, "Checking URL ...");
                MainActivity.appGlobals.baseRequest=urlLink;
                // Reset so the coming page load is extracted exactly once.
                pageLoaded=0;
                setupWebView(context,1);
                MainActivity.appGlobals.webView.loadUrl(urlLink);
            }
        }else{
            // A link without a known prefix ends the request: the busy state and any status dialog
            // are cleared.
            downloadState=0;
            if(MainActivity.appGlobals.sharedDialog!=null&&MainActivity.appGlobals.sharedDialog.isShowing())
                MainActivity.appGlobals.sharedDialog.dismiss();
            Toast.makeText(context, "Invalid URL...", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * This method will fetch media specific data from downloaded HTML file
     **/
    @SuppressLint("NewApi")
    public void fetchProfileAndCaption(final String html, final Context context, final Activity activity, final int mode) {

        // Cleared first so a result left by an earlier request cannot satisfy the completion
        // checks in the other tasks.
        profileFetched=0;
        profileDone=0;
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... args) {

                // The caption sits between fixed markers in the page JSON; escapes are decoded, a
                // literal \n becomes a newline, an absent caption becomes "Description", and
                // longer captions are cut to 150 characters.
                captionText = substringBetween(html, "\"edge_media_to_caption\":{\"edges\":[{\"node\":{\"text\":\"", "\"}}]}");
                if (captionText != null && captionText.length() > 0) {
                    captionText = decodeUnicodeEscapes(captionText);
                    captionText = captionText.replace("\\n", "\n");
                } else {
                    captionText = "Description";
                }
                if (captionText.length() > 150) {
                    captionText = captionText.substring(0, 150);
                }
                // The user name is the last "username":" value in the text between <head> and the
                // blocked_by_viewer key; 12 skips that key with its quotes and colon.
                username = substringBetween(html, "<head>", "\",\"blocked_by_viewer\"");
                username = username.substring(username.lastIndexOf("\"username\":\"") + 12, username.length());
                // Hashtags come from the first caption text, from its first # onward, through
                // extractHashtags; they stay null when there is no caption text or no #.
                hashtags = substringBetween(html, "\"edge_media_to_caption\"", "\"caption_is_edited\"");
                String profilePicUrl = null;
                if (hashtags.indexOf("\"text\"") != -1) {
                    hashtags = substringBetween(hashtags, "\"text\":\"", "\"}}");
                    if (hashtags.indexOf("#") != -1) {
                        hashtags = hashtags.substring(hashtags.indexOf("#"), hashtags.length());
                        hashtags = extractHashtags(hashtags);
                    } else {
                        hashtags = null;
                    }
                } else {
                    hashtags = null;
                }
                // Views are changed only through the main-thread handler, since this code runs on
                // a pool thread.
                if (mode == 1) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            profileNameView.setText(username);
                            descriptionView.setText(highlightHashtags(Html.fromHtml(captionText).toString()));
                        }
                    });
                }
                // The file name is built from page text, so it must resolve inside tempPath; if it
                // does not, nothing is fetched and the task reports failure.
                String profileFileName = MainActivity.appGlobals.tempPath + username + ".jpg";
                if (!isInsideFolder(String.valueOf(MainActivity.appGlobals.tempPath), profileFileName)) {
                    profileFetched = 0;
                } else if (!new File(profileFileName).exists()) {
                    // The profile picture URL is the last one given before the user name
                    String userTag = "\",\"username\":\"" + username + "\"";
                    if (html.indexOf(userTag) != -1) {
                        // Takes the last profile_pic_url value (key of 19 characters with quotes
                        // and colon) before the tag that names this user, and restores & from its
                        // escape.
                        String beforeUser = html.substring(0, html.lastIndexOf(userTag));
                        profilePicUrl = beforeUser.substring(beforeUser.lastIndexOf("\"profile_pic_url\":\"") + 19, beforeUser.length())
                                .replace("\\u0026", "&");
                    }
                    // An existing file is reused; otherwise it is fetched as a plain copy without
                    // progress tracking (type 0).
                    profileFetched = downloadFile(profilePicUrl, profileFileName, activity, context, 0);
                } else {
                    profileFetched = 1;
                }
                if (mode == 1) {
                    if (profileFetched == 1) {
                        profileBitmap = decodeThumbnail(profileFileName);
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                profileIcon.setImageBitmap(profileBitmap);
                            }
                        });
                    }
                }
                return profileFetched+"";
            }

            @Override
            protected void onPostExecute(String args) {
                // Success marks the profile done and saves if media and thumbnail are already
                // done; failure resets the screen and shows the offline message.
                int result=Integer.parseInt(args);
                if(result==1){
                    profileDone=1;
                    if(mediaFetched==1&&thumbDone==1) {
                        saveEntry(context, activity);
                    }
                }else{
                    showNoInternet(context);
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[]) null);
        } else {
            task.execute((String[]) null);
        }

    }


    /**
     * This method will download thumbnail for media
     **/
    @SuppressLint("NewApi")
    public void fetchThumbnail(final String imageUrl, final String mediaFileNameThumb, final Context context, final Activity activity, final int mode) {

        // Cleared first for the same reason as in fetchProfileAndCaption.
        thumbFetched=0;
        thumbDone=0;
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... args) {
                logDebug("2.<<<>>>imageUrl:-"+imageUrl+", mediaFileNameThumb:-"+mediaFileNameThumb);
                // A thumbnail already on disk, named after the short code, is reused without a
                // network call.
                if (new File(mediaFileNameThumb).exists()) {
                    thumbFetched = 1;
                }else{
                    thumbFetched = downloadFile(imageUrl, mediaFileNameThumb, activity, context, 0);
                }
                if (mode == 1) {
                    if (thumbFetched == 1) {
                        thumbBitmap = decodeThumbnail(mediaFileNameThumb);
                        thumbBitmap = cropToSquare(thumbBitmap);
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                mediaThumbnail.setImageBitmap(thumbBitmap);
                            }
                        });
                    }
                }
                return thumbFetched+"";
            }

            @Override
            protected void onPostExecute(String args) {
                // Success marks the thumbnail done and saves if media and profile are already
                // done; failure resets the screen.
                int result=Integer.parseInt(args);
                if(result==1){
                    thumbDone=1;
                    if(mediaFetched==1&&profileDone==1) {
                        saveEntry(context, activity);
                    }
                }else{
                    showNoInternet(context);

                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[]) null);
        } else {
            task.execute((String[]) null);
        }

    }


    /**
     * Asks the server for the size of a file with a HEAD request, -1 on failure
     **/
    public long getContentLength(String url, String header) {
        // A HEAD request returns only headers, so each size is known before any body is read; the
        // connection is released in finally. Both an I/O error and a server that sends no length
        // give -1.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            return connection.getContentLengthLong();
        } catch (IOException e) {
            return -1L;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }


    /**
     * Tells whether the given path resolves to a location inside the folder
     **/
    private boolean isInsideFolder(String folder, String path) {
        try {
            // Canonical paths resolve .. and links, and the separator is appended so /data/tmp2/x
            // does not count as inside /data/tmp; for example tmp plus "../x.jpg" resolves outside
            // and yields false.
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Retrieve an empty response for Static resource
     * **/
    public WebResourceResponse emptyResponse(){
        // Returned for blocked files so the WebView gets an empty body without a network fetch.
        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
    }

    /**
     * Extracts the short code that follows fileTag in the post link
     * urlLink = INSTAGRAM POST LINK
     * fileTag = Check for specific link https://www.instagram.com/p/,
     * https://www.instagram.com/tv/ or https://www.instagram.com/reel/
     **/
    public String extractShortCode(String urlLink, String fileTag) {
        String ret=null;
        logDebug("fileTag:-"+fileTag);
        // urlTag is written on every call, matched or not, so callers stop trying prefixes after
        // the first match.
        urlTag=fileTag;
        int index = urlLink.indexOf(fileTag);
        if(index != -1) {
            // Adding length of fileTag to start index because we don't want the fileTag in the result
            urlLink = urlLink.substring(index+fileTag.length(), urlLink.length());
            // The code ends at the next slash, or at the end of the text when there is none; for
            // example prefix plus "ABC/?x=1" gives "ABC".
            int lastSlash =urlLink.indexOf("/") != -1 ? urlLink.indexOf("/") : urlLink.length();
            ret=urlLink.substring(0, lastSlash);
        }
        logDebug("ret:-"+ret);
        return ret;
    }

    /**
     * Saves data from server in local storage, returns 1 on success and 0 on failure
     **/
     public int downloadFile(String url, String outputFile,Activity activity,Context context,int type) {
        // Starts at 1 and drops to 0 on any exception while connecting, reading or writing.
        int result=1;
        File file = new File(outputFile);
        try (InputStream is = new URL(url).openConnection().getInputStream();
             OutputStream os = new FileOutputStream(outputFile)) {
            byte[] b = new byte[8192];
            int length;


            // Type 1 adds each 8 KB chunk to bytesDownloaded and posts a progress refresh while
            // the activity is alive; type 0 only copies.
            if (type == 1) {
                while ((length = is.read(b)) != -1) {
                    os.write(b, 0, length);
                    bytesDownloaded += length;
                    if (!activity.isFinishing()) {

                        updateProgress(activity);
                    }
                }
            } else if (type == 0) {
                while ((length = is.read(b)) != -1) {
                    os.write(b, 0, length);
                }
            }
            // Add media file to gallery
            scanMediaFile(outputFile,context);
        } catch (Exception e) {
            /**
             * If Static file failed or media failed to download then delete the file otherwise partially downloaded will remains
             **/
            if (file.exists())
            {
                file.delete();
            }
            result=0;
        }
        return result;
    }

    public String decodeUnicodeEscapes(String str) {
        StringBuffer sb = new StringBuffer();
        Pattern p=Pattern.compile("\\\\u([0-9A-Fa-f]{4})");
        Matcher m=p.matcher(str);
        while (m.find()) {
            try {
                int code=Integer.parseInt(m.group(1), 16);
                m.appendReplacement(sb, "");
                sb.appendCodePoint(code);
            }
            catch (NumberFormatException e) { }
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * This method will hide virtual keyboard
     **/
    public void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, there is no keyboard to hide
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showLoginDialog(Context context,Activity activity,String loginUrl){
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.login_reason_dlg);
        // The shared WebView is switched to mode 0 and starts loading the login page behind the
        // dialog; the button only reveals it.
        setupWebView(appContext,0);
        MainActivity.appGlobals.webView.loadUrl(loginUrl);
        // A 25 dp margin in pixels, for example 75 px at density 3.0, is taken off the display
        // width.
        int margin = (int) (25 * activity.getResources().getDisplayMetrics().density);

        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = display.getWidth() - margin;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        final Button button = dialog.findViewById(R.id.cancelbtn);
        TextView faq=dialog.findViewById(R.id.faq);
        TextView msg=dialog.findViewById(R.id.msg);
        dialog.setCanceledOnTouchOutside(false);

        /**
         * Log-in dialog message: the part between braces is shown pink and bold
         * **/
        String colorString = appContext.getResources().getString(R.string.login2);
        // Both brace positions are found before the braces are removed; the pink bold span is
        // skipped when either brace is missing.
        int startChar=colorString.indexOf("{");
        int endChar=colorString.indexOf("}");
        String sample = colorString.replace("{","").replace("}","");
        Spannable wordToSpan = new SpannableString(sample);
        if(startChar!=-1&&endChar!=-1){
            wordToSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#E61A5F")), startChar, endChar, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordToSpan.setSpan(new StyleSpan(Typeface.BOLD), startChar, endChar, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The texts come from string resources rather than the layout.
        faq.setText(appContext.getResources().getString(R.string.login1));

        msg.setText(wordToSpan);
        msg.setTextColor(Color.parseColor("#57696F"));

        button.setText(appContext.getResources().getString(R.string.login3));
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                MainActivity.appGlobals.webViewLayout.setVisibility(View.VISIBLE);
                MainActivity.appGlobals.webView.setVisibility(View.VISIBLE);
                MainActivity.appGlobals.barLayout.setVisibility(View.GONE);
                dialog.dismiss();
            }
        });

        if(!activity.isFinishing())
            dialog.show();
    }
    /**
     * This method will dismiss the progress dialog and show the data strip
     **/
    public void dismissLoadingDialog() {
        // Called from parseHtml's background thread; the strip is shown through the handler
        // because views belong to the main thread.
        MainActivity.appGlobals.sharedDialog.dismiss();
        handler.post(new Runnable() {
            @Override
            public void run() {
                dataViewStrip.setVisibility(View.VISIBLE);
            }
        });

    }
    /**
     * This method will set information status in main screen while any background activity will happen
     **/
    public void showStatus(Activity activity, final String text){
        // Clearing pendingEntry stops the strip from opening the previous post while a new one is
        // being checked.
        pendingEntry="";
        handler.post(new Runnable() {
            @Override
            public void run() {
                downloadUtils.showImageDialog(activity,text);
            }
        });
    }

    public void logDebug(String txt){

        Log.d("AKAK",txt);
    }

    /**
     * This method will filter static resource from webView response
     * **/
    public int isStaticResource(String url){

        int ret=0;
        // dotIndex becomes the length of the suffix from the last dot, and the whole suffix is
        // compared; for example ".../app.js" gives ".js" and returns 1, while a page path whose
        // last dot is in the host name gives a suffix with slashes and returns 0.
        int dotIndex=url.lastIndexOf(".");
        if(dotIndex!=-1){

            dotIndex=url.substring(dotIndex,url.length()).length();
            if(url.substring(url.length()-dotIndex,url.length()).equals(".css")||
                    url.substring(url.length()-dotIndex,url.length()).equals(".js")||
                    url.substring(url.length()-dotIndex,url.length()).equals(".png")||
                    url.substring(url.length()-dotIndex,url.length()).equals(".ico")){
                ret=1;
            }
        }

        return ret;
    }
    /**
     * This method will pick the saved entry that contains the short code
     **/
    public void loadSavedEntry(String shortCode){
        String savedInfoList=MainActivity.appGlobals.prefs.getString("media_data", "");
        // Cuts the list at the terminator after the first occurrence of the code, then keeps only
        // what follows the previous terminator; for example "A!@#@B abc B!@#@C" with code abc
        // yields "B abc B", stored with its terminator put back.
        savedInfoList=savedInfoList.substring(0,savedInfoList.indexOf("!@#@",savedInfoList.indexOf(shortCode)));

        if(savedInfoList.contains("!@#@")){
            savedInfoList=savedInfoList.substring(savedInfoList.lastIndexOf("!@#@")+4,savedInfoList.length());
        }
        pendingEntry=savedInfoList+"!@#@";
    }

    /**
     * This method will process user input URL
     **/
    public void requestDownload(Activity activity,Context context){
        // The previous preview and progress are cleared before any new input is read.
        progressBar.setVisibility(View.INVISIBLE);
        progressText.setVisibility(View.INVISIBLE);
        playIcon.setVisibility(View.INVISIBLE);
        resetViews();
        urlText = urlInput.getText().toString();
        // An empty field falls back to the queued link, so queued entries need no typing; when
        // both are empty the request ends at once.
        if (urlText.length() == 0 ) {
            if(queuedUrl!=null) {
                urlText = queuedUrl;
                urlInput.setText(queuedUrl);
            }
        }
        if (urlText.length() != 0) {
            processUrl(urlText, context,activity, 1);

        } else if (urlText.length() == 0) {
            downloadState = 0;
            Toast.makeText(context, "URL field is empty", Toast.LENGTH_LONG).show();
        }

    }

    public void onDownloadClick(final Activity activity,final Context context){
        // getNetworkStatus 0 is treated as offline. A new request starts only when idle and
        // online; going offline also resets queueIndex.
        if (downloadState == 0 && downloadUtils.getNetworkStatus(context) != 0) {
            showMainView();
            downloadState = 1;
            hideKeyboard(activity);
            requestDownload(activity,context);

        }else if(downloadUtils.getNetworkStatus(context) == 0) {
            Toast.makeText(context, "Internet not available...", Toast.LENGTH_LONG).show();
            queueIndex = 0;
        } else if (downloadState == 1) {
            Toast.makeText(context, "Downloading going on...", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Used only when a queued link names a post that is already saved, since the bitmap caches may
     * still be loading.
     */
    public class ThumbnailWaitTimer extends CountDownTimer {
        public ThumbnailWaitTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {


        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Checks every tick (100 ms over 3 s, as set in startThumbnailWait) until both caches
            // exist, then shows the entry once and stops; if they never appear the timer simply
            // runs out.
            if(MainActivity.appGlobals.bitmapCache!=null&&MainActivity.appGlobals.thumbnailCache!=null) {
                showCachedEntry();
                thumbWaitTimer.cancel();
            }
        }
    }


    /**
     * This method will start thumbnail wait timer
     **/
    public void startThumbnailWait(){

        thumbWaitTimer = new ThumbnailWaitTimer(3000, 100);
        thumbWaitTimer.start();
    }
    /**
     * This method will initialize all objects and view needs in dialogs
     **/
    public void setupViews(Activity activity,Context context){
        /** Media Buttons **/
        MainActivity.appGlobals.mediaTypeIcons=new int[3];
        MainActivity.appGlobals.mediaTypeIcons[1]=R.drawable.vid_id;
        MainActivity.appGlobals.mediaTypeIcons[2]=R.drawable.multi_id;

        // The handler bound to the main looper is how the background tasks reach the views, so it
        // must exist before any download starts.
        downloadUtils=new GalleryController(activity,context);
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.edit();
        handler=new Handler(Looper.getMainLooper());

        urlInput = rootView.findViewById(R.id.urlInput);
        downloadButton = rootView.findViewById(R.id.instaDownBtn);

        dataViewStrip=rootView.findViewById(R.id.dataViewStrip);
        mediaThumbnail=rootView.findViewById(R.id.mediaThumbnail);
        profileIcon=rootView.findViewById(R.id.profileIcon);
        playIcon=rootView.findViewById(R.id.playIcon);
        profileNameView=rootView.findViewById(R.id.profileName);
        descriptionView=rootView.findViewById(R.id.des);
        progressBar=rootView.findViewById(R.id.progressBar);
        progressText=rootView.findViewById(R.id.progressText);
        recentLayout=rootView.findViewById(R.id.recentLayout);
        recentText=rootView.findViewById(R.id.recentText);
        profileIconLayout=rootView.findViewById(R.id.profileIconLayout1);
        inHouseAdLayout=rootView.findViewById(R.id.inHouseAdLayout);
        // Colours and backgrounds are taken from appGlobals.
        inHouseAdLayout.setBackgroundResource(MainActivity.appGlobals.rippleRes);

        TextView instaRow1=rootView.findViewById(R.id.fileType400);
        TextView instaNameView1=rootView.findViewById(R.id.count400);
        TextView instaDescView1=rootView.findViewById(R.id.size400);
        TextView certifiedView1=rootView.findViewById(R.id.insAd);

        TextView instaRow2=rootView.findViewById(R.id.fileType401);
        TextView instaNameView2=rootView.findViewById(R.id.count401);
        TextView instaDescView2=rootView.findViewById(R.id.size401);
        TextView certifiedView2=rootView.findViewById(R.id.faceAd);

        TextView instaRow3=rootView.findViewById(R.id.fileType402);
        TextView instaNameView3=rootView.findViewById(R.id.count402);
        TextView instaDescView3=rootView.findViewById(R.id.size402);
        TextView certifiedView3=rootView.findViewById(R.id.twitAd);

        instaRow1.setTextColor(MainActivity.appGlobals.highlightColor);
        instaNameView1.setTextColor(MainActivity.appGlobals.highlightColor);
        instaDescView1.setTextColor(MainActivity.appGlobals.iconTintColor);
        certifiedView1.setTextColor(MainActivity.appGlobals.iconTintColor);

        instaRow2.setTextColor(MainActivity.appGlobals.highlightColor);
        instaNameView2.setTextColor(MainActivity.appGlobals.highlightColor);
        instaDescView2.setTextColor(MainActivity.appGlobals.iconTintColor);
        certifiedView2.setTextColor(MainActivity.appGlobals.iconTintColor);

        instaRow3.setTextColor(MainActivity.appGlobals.highlightColor);
        instaNameView3.setTextColor(MainActivity.appGlobals.highlightColor);
        instaDescView3.setTextColor(MainActivity.appGlobals.iconTintColor);
        certifiedView3.setTextColor(MainActivity.appGlobals.iconTintColor);

        RelativeLayout instaBtnLayout=rootView.findViewById(R.id.instaBtn);
        RelativeLayout faceBtnLayout=rootView.findViewById(R.id.faceBtn);
        RelativeLayout twitBtnLayout=rootView.findViewById(R.id.twitBtn);

        // Each card opens another app's store page through openStoreLink.
        instaBtnLayout.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view) {
                openStoreLink("market://details?id=com.example.whatsapp_status_download","https://play.google.com/store/apps/details?id=com.example.whatsapp_status_download");
            }
        });

        faceBtnLayout.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view) {
                openStoreLink("market://details?id=com.example.facebook_video_download","https://play.google.com/store/apps/details?id=com.example.facebook_video_download");
            }
        });


        twitBtnLayout.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view) {
                openStoreLink("market://details?id=com.example.twitter_video_download","https://play.google.com/store/apps/details?id=com.example.twitter_video_download");
            }
        });

        // These views, and the ones in bindMainViews, are stored in appGlobals for code outside
        // this fragment.
        MainActivity.appGlobals.scrollContainer=rootView.findViewById(R.id.myScrl);
        MainActivity.appGlobals.overlayView =rootView.findViewById(R.id.test_layout);
        MainActivity.appGlobals.confirmButton=MainActivity.appGlobals.overlayView.findViewById(R.id.understandBtn);

        // A dialog state left at 1 is shown again when the views are rebuilt; showMainView sets it
        // back to 0.
        if(MainActivity.appGlobals.pendingDialogState==1)
            downloadUtils.showNoMedia(context,0);

        MainActivity.appGlobals.recentLayout=recentLayout;

        MainActivity.appGlobals.instaRootView=rootView;
        bindMainViews();

        ConstraintLayout vessel=rootView.findViewById(R.id.mainVessel);
        vessel.setBackgroundColor(MainActivity.appGlobals.toolbarColor);
        urlInput.setBackgroundResource(MainActivity.appGlobals.textBackgroundRes);
        urlInput.setHintTextColor(MainActivity.appGlobals.hintColor);
        urlInput.setTextColor(MainActivity.appGlobals.toolbarMenuColor);
        recentLayout.setBackgroundResource(MainActivity.appGlobals.rippleRes);
        recentText.setTextColor(MainActivity.appGlobals.highlightColor);

        dataViewStrip.setBackgroundResource(MainActivity.appGlobals.rippleRes);
        descriptionView.setTextColor(MainActivity.appGlobals.secondaryTextColor);
        profileNameView.setTextColor(MainActivity.appGlobals.toolbarTitleColor);
        profileIconLayout.setBackgroundResource(MainActivity.appGlobals.buttonBackgroundRes);
    }

    public void openStoreLink(String market, String site){
        // Tries the store app with the market URI first; when no activity can handle it, the web
        // page is opened instead. Uses the activity field set in onCreateView.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("com.android.vending");
            intent.setData(Uri.parse(market));
            activity.startActivity(intent);
        }catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(site)));
        }
    }

    public Bitmap cropToSquare(Bitmap bitmap){
        int width  = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap cropImg;
        // Keeps a centred square of the shorter side; for example 640x480 keeps 480x480 from x 80,
        // and 480x640 keeps 480x480 from y 80.
        if (width >= height) {
            cropImg = Bitmap.createBitmap(bitmap, width / 2 - height / 2, 0, height, height);
        } else {
            cropImg = Bitmap.createBitmap(bitmap, 0, height / 2 - width / 2, width, width);
        }

        return cropImg;
    }

    /**
     * This method will reset views to its default layout position
     **/
    public void resetViews(){
        // Restores the placeholder images and texts and hides the strip until new data arrives.
        mediaThumbnail.setImageResource(R.drawable.ic_default_image);
        profileIcon.setImageResource(R.drawable.ic_person_pink_100dp);
        profileNameView.setText("DisplayName");
        descriptionView.setText("Description of the post");
        dataViewStrip.setVisibility(View.GONE);
    }
    /**
     * This timer is for queued url displaying and starting the download process
     *
     **/
    public class UrlCycleTimer extends CountDownTimer {
        public UrlCycleTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {

        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Waits for the running download to end (downloadState 0), then stops this timer,
            // refreshes the recent list and starts the next queued link with a fresh timer; after
            // the last link the queue is cleared.
            if(downloadState==0) {
                urlTimer.cancel();
                if(activity.isFinishing()==false) {
                    if(MainActivity.appGlobals.prefs.getString("media_data", "").length()!=0) {
                        downloadUtils.loadRecentAsync(1,recentLayout,rootView,activity);
                    }
                }

                if (queueIndex < MainActivity.appGlobals.pendingUrlList.length) {
                    if(activity.isFinishing()==false) {
                        // The field is emptied so requestDownload picks up queuedUrl.
                        urlInput.setText("");
                        queuedUrl = MainActivity.appGlobals.pendingUrlList[queueIndex++];
                        onDownloadClick(activity, appContext);
                        startUrlTimer();
                    }
                } else {
                    MainActivity.appGlobals.pendingUrlList = null;
                    queuedUrl = null;
                    queueIndex = 0;
                }
            }
        }
    }


    /**
     * This method will start the timer for queued urls
     **/
    public void startUrlTimer(){

        // Ticks every 500 ms for up to 7 minutes (420000 ms) while waiting for one link to finish.
        urlTimer = new UrlCycleTimer(7*60000, 500);
        urlTimer.start();
    }
    /**
     * This method will prepare hashtags list from captionText
     **/
    public String extractHashtags(String captionText){
        String hashtags=null;
        int index = captionText.indexOf("#");
        if(index != -1) {
            hashtags = captionText.substring(index, captionText.length());
            // Splitting on # leaves the text before the first tag at index 0, which is skipped;
            // each tag ends at a space, @, tab or CRLF. For example "#sun fun #sea@x" gives "#sun
            // #sea " with a trailing space.
            String[] hashtagsList = hashtags.split("#");
            hashtags = "";
            for (int i = 0; i < hashtagsList.length; i++) {
                if (i != 0) {
                    hashtagsList[i] = hashtagsList[i].split(" ")[0];
                    hashtagsList[i] = hashtagsList[i].split("@")[0];
                    hashtagsList[i] = hashtagsList[i].split("\t")[0];
                    hashtagsList[i] = hashtagsList[i].split("\r\n")[0];
                    hashtags = hashtags + "#" + hashtagsList[i] + " ";
                }
            }
        }
        return hashtags;
    }
    /**
     * This method will show the main scroll view and hide the test layout
     * **/
    public void showMainView(){
        // Hides the overlay and shows the scroll view; the cleared state keeps setupViews from
        // showing the dialog again.
        MainActivity.appGlobals.pendingDialogState=0;
        MainActivity.appGlobals.scrollContainer.setVisibility(View.VISIBLE);
        MainActivity.appGlobals.overlayView.setVisibility(View.GONE);
    }
    /**
     * Manage tasks for extract media URL's
     **/
    class HtmlJsInterface {
        /**
         * Called by the script injected in onPageFinished, on a thread of the WebView rather than
         * the main thread, with the whole page as text; an empty page is ignored.
         */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void processInnerHTML(String args) {
            logDebug("----->>>>processInnerHTML Called ---------------------->>");
            logDebug("+++++++++++++ HTML Length:- "+(args.length()/1024)+" KB +++++++++++++");
            if(args.length()!=0) {
                parseHtml(args, appContext, activity, requestMode);
            }

        }
    }
    public String extractMediaUrls(String html) {
        String mediaUrls = null;
        // Without any display_url marker the result is null, which parseHtml takes as a page that
        // needs a login.
        if (html.contains("\"display_url\":\"")) {
            String[] mediaList = html.split("\"display_url\":\"");
            mediaUrls = "";
            // Two pieces mean a single media node. More pieces mean several: piece 1 is skipped
            // and each node from piece 2 on is parsed.
            if (mediaList.length == 2) {
                mediaUrls = parseMediaUrl(mediaList[1]);
                // Output is "url*^tag^", or "url*url*^tag^" for several; for example
                // "v.mp4*^img.jpg^". parseHtml splits on ^ to get the list and the thumbnail tag.
                mediaUrls = mediaUrls + "*^"+mediaTag+"^";
            } else if (mediaList.length > 2) {
                String dName="Default";
                System.out.println("Multiple element:-");
                for (int i = 2; i < mediaList.length; i++) {
                    mediaUrls += parseMediaUrl(mediaList[i]) + "*";
                    // For several files the thumbnail tag comes from the first parsed node only.
                    if(i==2){
                        dName=mediaTag;
                    }
                }
                mediaUrls += "^"+dName+"^";
            }
        }
        return mediaUrls;
    }
    public String substringBetween(String html,String startString,String endString){

        int startIndex=html.indexOf(startString);
        String ret=null;
        if(startIndex!=-1){
            // Returns the text strictly between the first start marker and the next end marker
            // after it; for example ("a[b]c", "[", "]") gives "b". Null when the start marker is
            // absent.
            ret=html.substring(startIndex+(startString.length()),html.indexOf(endString,startIndex+(startString.length())));

        }
        return ret;
    }
    public SpannableString highlightHashtags(String txt){
        SpannableString spanString = new SpannableString(txt);
        int hashtagIndex = txt.indexOf("#");
        int endIndex=0;
        while (hashtagIndex >= 0) {

            // Each tag is coloured from its # to the next space or the end of the text; for
            // example "hi #a b" colours indexes 3 to 5.
            endIndex=txt.indexOf(" ",hashtagIndex);
            if(endIndex==-1)
                endIndex=txt.length();
            spanString.setSpan(new ForegroundColorSpan(Color.parseColor("#554E85")), hashtagIndex, endIndex,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            hashtagIndex = txt.indexOf("#",(hashtagIndex+1));
        }
        return spanString;
    }
    /**
     * This method will setup the webViewClient object with proper settings
     *
     **/
    public void setupWebView(Context context,int mode){
        webMode=mode;
        logDebug("webview Elements initialized...");

        // Cookies are accepted, so cookies set while the login page is shown are sent with later
        // page loads.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // A new client is set on each call; it reads webMode, which was just set above.
        MainActivity.appGlobals.webView.setWebViewClient(new PageWebViewClient());

        WebSettings webSettings = MainActivity.appGlobals.webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptEnabled(true);
        String desktopAgent="Mozilla/5.0";
        String mobileAgent="Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17";
        // Mode 1 sends a short agent string and mode 0 a mobile browser one.
        if(mode==1)
            webSettings.setUserAgentString(desktopAgent);
        else if(mode==0) {
            webSettings.setUserAgentString(mobileAgent);
        }
        webSettings.setDomStorageEnabled(true);

        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        // Text zoom follows the system font scale; for example a scale of 1.15 gives 115.
        int fontSize = (int)(context.getResources().getConfiguration().fontScale * 100);
        webSettings.setTextZoom(fontSize);
        // HTMLOUT is the name the injected script calls; registering the same name again replaces
        // the earlier object.
        MainActivity.appGlobals.webView.addJavascriptInterface(new HtmlJsInterface(), "HTMLOUT");
        MainActivity.appGlobals.webView.setInitialScale(0);
        MainActivity.appGlobals.webView.requestFocus();
        MainActivity.appGlobals.webView.requestFocusFromTouch();
    }

    public void scanMediaFile(String mediaFileName,Context context){
        File file = new File(mediaFileName);
        Uri contentUri = Uri.fromFile(file);
        // Asks the media scanner to index the file so it appears in the device gallery.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Web Client for all web page request & responses
     **/
    public class PageWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            super.onPageStarted(view, url, icon);
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
        }


        @Override
        public void onPageFinished(WebView webView, String url) {
            // Progress 100 plus the pageLoaded flag make the HTML be requested once, after the
            // page is done; the script wraps innerHTML in html tags and passes it to
            // HTMLOUT.processInnerHTML.
            if(webMode==1&&(webView.getProgress()==100)&&pageLoaded==0) {

                pageLoaded=1;
                MainActivity.appGlobals.webView.loadUrl("javascript:window.HTMLOUT.processInnerHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
            }
            super.onPageFinished(webView, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

        }
        /**
         * Filtering Static resource responses
         * */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse ret;
            // Only in mode 1 are css, js, png and ico requests answered with an empty body so they
            // are not fetched; everything else goes to the default handling.
            if(webMode==1&&isStaticResource(url)==1) {
                logDebug("< SENT EMPTY >");
                ret = emptyResponse();
            }
                else ret=super.shouldInterceptRequest(view,url);
            return ret;
        }
    }

    /**
     * Sorts the entries by the saved sorting preference and hands them on
     **/
    public void saveMediaData(String pendingEntry){
        // sorting_pref is stored as a string, default "2". Values 1 to 4 each pick a pair of
        // arguments for sortMedia; other values keep the stored order. The array then goes to
        // downloadUtils.saveMediaData.
        int pref=Integer.parseInt(prefs.getString("sorting_pref","2"));
        String[] fileArr = pendingEntry.split("!@#@");
        MainActivity.appGlobals.sortedItems = fileArr;
        if (pref == 1) {
            downloadUtils.sortMedia(MainActivity.appGlobals.sortedItems,2,0);
            MainActivity.appGlobals.sortedItems= fileArr;
        } else if (pref == 2) {
            downloadUtils.sortMedia(MainActivity.appGlobals.sortedItems,2,1);
            MainActivity.appGlobals.sortedItems= fileArr;
        }else if (pref == 3) {
            downloadUtils.sortMedia(MainActivity.appGlobals.sortedItems,0,0);
            MainActivity.appGlobals.sortedItems= fileArr;
        }else if (pref == 4) {
            downloadUtils.sortMedia(MainActivity.appGlobals.sortedItems,0,1);
            MainActivity.appGlobals.sortedItems= fileArr;
        }
        downloadUtils.saveMediaData();
    }

    /**
     * This method will parse media URLs from HTML
     **/
    @SuppressLint("NewApi")
    public void parseHtml(final String html, final Context context, final Activity activity, final int mode) {
        // Cleared so an earlier success cannot complete saveEntry for this request.
        mediaStatus=0;
        mediaFetched=0;
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... args) {
                thumbBitmap = null;
                logDebug("+++++++++++++++++++++++++++++++++++++++++++Media Contains:-"+html.contains("\"display_url\":\""));
                if (html != null) {

                    totalBytes=0;
                    String mediaUrlList = extractMediaUrls(html);

                    if (mediaUrlList != null) {
                        // Splitting on ^ gives the list and the tag; splitting the list on * drops
                        // the trailing empty piece.
                        String thumbViewData[]=mediaUrlList.split("\\^");
                        String thumbView=thumbViewData[1];
                        String mediaUrls[] = thumbViewData[0].split("\\*");

                        // Sizes are summed before any download so one progress figure covers all
                        // files; a failed HEAD adds -1.
                        for(int i=0;i<mediaUrls.length;i++){
                            totalBytes+=getContentLength(mediaUrls[i],"Content-Length");
                        }
                        if (mode == 1)
                            dismissLoadingDialog();
                        // Profile and caption are fetched in parallel from here on.
                        fetchProfileAndCaption(html, context, activity, mode);
                        thumbDone=0;
                        fileList = "";
                        // A non-Default tag is the display image of a video and is fetched into
                        // tempPath as code_thumb.jpg; Default means the first media file gives the
                        // preview, and the literal Default is stored as the thumbnail name.
                        if(thumbView.equals("Default")==false){
                            thumbFileName=shortCode+"_thumb.jpg";
                            String outputFileNameThumb=MainActivity.appGlobals.tempPath+thumbFileName;
                            fetchThumbnail(thumbView,outputFileNameThumb,context, activity, mode);

                        }else{
                            thumbFileName=thumbView;
                        }

                        if (mode == 1) {
                            bytesDownloaded = 0;
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.VISIBLE);
                                    progressText.setVisibility(View.VISIBLE);
                                    progressBar.setProgress(0);
                                    progressText.setText("0%");
                                }
                            });
                        }
                        // Even for single media status will be saved here NOT for only multiple
                        String ext=".mp4";
                        // Files are named code_index with .mp4 when the URL contains .mp4, else
                        // .jpg; for example post abc gives abc_0.jpg and abc_1.mp4. Files already
                        // on disk are not fetched again, and the first failure stops the loop.
                        for (int i = 0; i < mediaUrls.length; i++) {
                            ext=".mp4";

                            if(mediaUrls[i].contains(".mp4")==false)
                                ext=".jpg";
                            fileList += shortCode + "_" + i+ext + "*";

                            String outputFileName=MainActivity.appGlobals.mediaPath + shortCode + "_" + i+ext;
                            if (new File(outputFileName).exists()) {
                                mediaStatus=1;
                            }else{
                                mediaStatus = downloadFile(mediaUrls[i], outputFileName, activity, context, mode);
                            }
                            if (mediaStatus == 0) {
                                break;
                            }
                            // With no separate thumbnail the first file is decoded for the preview
                            // and thumbDone is set here; this happens only in mode 1.
                            if (i == 0 && thumbView.equals("Default")&&mode==1) {
                                    thumbBitmap = decodeThumbnail(outputFileName);
                                    thumbBitmap = cropToSquare(thumbBitmap);
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            mediaThumbnail.setImageBitmap(thumbBitmap);
                                        }
                                    });
                                thumbDone=1;
                            }

                        }

                        // Result codes: 1 all files present, 3 a file failed, 4 no media in the
                        // page, 2 no HTML.
                        if (mediaStatus == 1) {

                            if (mode == 1)
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.INVISIBLE);
                                        progressText.setVisibility(View.INVISIBLE);
                                        playIcon.setVisibility(View.VISIBLE);
                                    }
                                });
                            return "1";
                        } else if (mediaStatus == 0) {
                            return "3";
                        }

                    }else {
                        if (mode == 1)
                            dismissLoadingDialog();

                        return "4";
                    }
                } else {
                    downloadState = 0;
                    return "2";
                }
                return "3";
            }

            @Override
            protected void onPostExecute(String args) {
                int result = Integer.parseInt(args);
                // The status dialog is closed whatever the outcome.
                if(MainActivity.appGlobals.sharedDialog!=null&&MainActivity.appGlobals.sharedDialog.isShowing())
                    MainActivity.appGlobals.sharedDialog.dismiss();

                if (result == 1) {

                    mediaFetched = 1;
                    if (profileDone == 1 && thumbDone == 1) {
                        saveEntry(context, activity);
                    }else{
                        // While other tasks are still running, a frame of the first video is
                        // shown; the last task to finish calls saveEntry.
                        loadVideoThumbnail(MainActivity.appGlobals.mediaPath + shortCode + "_0.mp4");
                    }
                } else if (result == 2) {
                    Toast.makeText(context, "Invalid URL...", Toast.LENGTH_LONG).show();

                } else if (result == 3) {
                    showNoInternet(context);

                }else if (result == 4) {
                    downloadState = 0;
                    resetViews();
                    // A page with no media is taken to need a login, so the login dialog is
                    // offered.
                    showLoginDialog(context,activity,"https://www.instagram.com/accounts/login/");
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[]) null);
        } else {
            task.execute((String[]) null);
        }
    }


    /**
     * This method will reset views when the download failed
     **/
    public void showNoInternet(Context context){

        // Every failure path ends here: back to idle, views cleared and the dialog closed.
        downloadState = 0;
        resetViews();
        if(MainActivity.appGlobals.sharedDialog!=null&&MainActivity.appGlobals.sharedDialog.isShowing())
            MainActivity.appGlobals.sharedDialog.dismiss();
        Toast.makeText(context, "!!! No Internet !!!", Toast.LENGTH_LONG).show();
    }

    /**
     * Update Progress for main thread
     **/
    public void updateProgress(Activity activity) {

        // Called from the download loop on a background thread, so the bar is updated on the UI
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // For example 2,500,000 of 5,000,000 bytes gives 50; values over 100 are capped,
                // as happens when the HEAD sizes add up to less than the bytes received.
                progressPercent=(((double)bytesDownloaded)/totalBytes)*100;

                if (progressPercent > 100)
                    progressPercent = 100;
                int totalProgressPercentage=new Double(progressPercent).intValue();
                progressBar.setProgress(totalProgressPercentage);
                progressText.setText(totalProgressPercentage + "%");

            }
        });

    }

    public void bindMainViews(){

        // Stores the main views in appGlobals under other names.
        MainActivity.appGlobals.searchField=rootView.findViewById(R.id.urlInput);
        MainActivity.appGlobals.actionButton=rootView.findViewById(R.id.instaDownBtn);
        MainActivity.appGlobals.footerLayout=rootView.findViewById(R.id.dataViewStrip);
        MainActivity.appGlobals.popupLayout=rootView.findViewById(R.id.recentLayout);
        MainActivity.appGlobals.overlayLayout=rootView.findViewById(R.id.howLayout);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        rootView = inflater.inflate(R.layout.main_fragment_layout, container,false);
        // activity and appContext are set before setupViews, which needs them.
        activity = getActivity();
        appContext=getActivity().getApplicationContext();
        // The external queue is cleared on each new view, then rebuilt below when links were
        // passed in.
        MainActivity.appGlobals.pendingUrlList=null;
        /**
         * Initialize all views and object needs for this screen
         **/
        setupViews(activity, appContext);
        // An empty saved list shows the empty state instead of the recent strip.
        if(MainActivity.appGlobals.prefs.getString("media_data", "").length()!=0) {
            downloadUtils.loadRecentAsync(1,recentLayout,rootView,activity);
        }else{
            downloadUtils.showNoMedia(appContext, 1);
        }
        dataViewStrip.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0) {
                downloadUtils.vibrate();
                String intentUpdateList=MainActivity.appGlobals.prefs.getString("media_data", "");
                // The strip opens the entry only when pendingEntry is set and its code is in the
                // saved list; the code is read between the first # and the ##.
                if(pendingEntry.length()!=0){
                    pendingEntry=pendingEntry.replaceAll("!@#@","");
                    String entryCode=pendingEntry.substring(pendingEntry.indexOf("#")+1,pendingEntry.indexOf("##"));
                    if(intentUpdateList.contains(entryCode)) {
                        downloadUtils.checkMediaFiles(pendingEntry);
                        Intent intent = new Intent(activity, MediaActivity.class);
                        intent.putExtra("pos", -1);
                        intent.putExtra("entry", pendingEntry);
                        activity.startActivity(intent);
                        MainActivity.appGlobals.tabLayout.getTabAt(1).select();
                    }
                }
            }
        });



        downloadButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0) {
                downloadUtils.vibrate();
                onDownloadClick(activity,appContext);
            }
        });

        urlInput.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0) {
                // Tapping the field clears it so a new link can be pasted.
                urlInput.setText("");
            }
        });
        /* URL listener from third party applications */
        String urlLinks=MainActivity.appGlobals.thirdPartyAppReq;
        // Links from another app arrive separated by *; the first starts now and UrlCycleTimer
        // feeds the rest one by one.
        if(urlLinks!=null) {
            MainActivity.appGlobals.pendingUrlList=urlLinks.split("\\*");
            queuedUrl=MainActivity.appGlobals.pendingUrlList[queueIndex++];
            onDownloadClick(activity,appContext);
            startUrlTimer();
        }

        return rootView;
    }
}
