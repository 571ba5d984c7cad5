/*
 * Runs the app's main screen: a navigation drawer, a toolbar with three action slots whose meaning
 * depends on the tab, and a two-tab pager. State is shared through the static AppGlobals holder.
 * On creation it checks the package name, loads preferences, applies a light or dark palette and
 * asks for storage permission. Once permission is granted it creates the storage folders, builds
 * the pager and runs the first-run, version and rating-prompt checks. Each time the window gains
 * focus it takes an Instagram link from the launching intent and from the clipboard. It then
 * rebuilds the download fragment at once, or queues the links until AppGlobals.pendingUrlList
 * becomes null, and routes menu and back presses by tab and selection mode.
 */
package roid.inpause.instagram_video_download;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class MainActivity extends AppCompatActivity  {
    /**
     * Chooses the store page that getStoreInfo builds and the intent that openRatingStore fires,
     * and it is also added upper-cased to the feedback mail subject; "google" selects Google Play
     * in both methods.
     */
    String storeName = "google";
    /**
     * Turned into a String and compared with the package name in verifyPackageName; any difference
     * closes the activity.
     */
    byte[] expectedStoreId = { 'r', 'o', 'i', 'd', '.', 'i', 'n', 'p', 'a', 'u', 's', 'e', '.', 'i', 'n', 's', 't', 'a', 'g', 'r', 'a', 'm', '_', 'v', 'i', 'd', 'e', 'o', '_', 'd', 'o', 'w', 'n', 'l', 'o', 'a', 'd', };
    /**
     * Joined to secondWarning with a blank line between them and shown by showWarningToasts when
     * verifyPackageName finds a different package name.
     */
    byte[] firstWarning = { 'G', 'o', 'o', 'g', 'l', 'e', ' ', 'P', 'o', 'l', 'i', 'c', 'y', ' ', 'V', 'i', 'o', 'l', 'a', 't', 'i', 'o', 'n', ' ', ':', ' ', 'G', 'o', 'o', 'g', 'l', 'e', ' ', 'S', 'e', 'r', 'v', 'e', 'r', ' ', 'S', 'i', 'g', 'n', 'a', 'l', 'l', 'i', 'n', 'g', '.', };
    byte[] secondWarning = { 'R', 'e', 'p', 'e', 'a', 't', 'e', 'd', ' ', 'v', 'i', 'o', 'l', 'a', 't', 'i', 'o', 'n', 's', ' ', 'w', 'i', 'l', 'l', ' ', 't', 'a', 'k', 'e', ' ', 'a', 'c', 't', 'i', 'o', 'n', ' ', 'o', 'n', ' ', 'p', 'u', 'b', 'l', 'i', 's', 'h', 'e', 'd', ' ', 'a', 'c', 'c', 'o', 'u', 'n', 't', ' ', 'a', 'n', 'd', ' ', 'i', 's', 's', 'u', 'e', ' ', 'a', ' ', 'D', 'M', 'C', 'A', '.', };
    /**
     * Static holder read and written across the app. It holds palette colors and drawable ids set
     * by applyThemeColors and setThemeIcons, storage paths from createStorageDirs, views and menu
     * items cached by onCreate and onCreateOptionsMenu, and download and selection state. Every
     * field is static, so values outlive a recreated activity; onCreate resets the selection,
     * dialog and back-press fields for that reason.
     */
    public static class AppGlobals{
        /**
         * Each entry holds a file-path run between the first "##" and the first "###", with
         * several files separated by "{"; onOptionsItemSelected cuts that run out to build share
         * paths and passes whole entries on for deletion.
         */
        public static String[] sortedItems;
        public static int bigViewIcon;
        public static String dirName = "InstaGetPost";
        public static int smallViewIcon;
        public static String mediaDirName = "Media";
        public static int checkboxOutlineIcon;
        public static String tempDirName = "tmp";
        public static int checkboxIcon;
        public static String mediaPath; //will be formed in dir creation method
        public static int hintColor;
        public static String tempPath;  //will be formed in dir creation method
        public static int subtitleColor;
        public static Map<String, Bitmap> bitmapCache;
        public static int toolbarColor;
        public static Map<String, Bitmap> fullSizeCache;
        public static int textBackgroundRes;
        public static int[] mediaTypeIcons;
        public static int dividerColor;
        public static Drawable overflowIcon;
        public static int rippleRes;
        public static String[] itemDurationTexts;
        public static int rippleNoStrokeRes;
        public static int itemCount;
        public static int buttonBackgroundRes;
        public static SpannableString[] spannedTitles;
        public static int iconTintColor;
        public static long[] itemDurations;
        public static int highlightColor;
        public static String[] recentNames;
        public static int secondaryTextColor;
        public static Vibrator vibrator;
        public static int toolbarTitleColor;
        /**
         * 1 while multi-select is on; onBackPressed, the tab listener and sharing leave it through
         * controller.setSelectionMode(false).
         */
        public static int selectionMode;
        public static int panelColor;
        public static int selectAllFlag;
        public static int navHeaderColor;
        public static int viewMode;
        public static int backArrowRes;
        public static Dialog sharedDialog;
        public static int phoneBorderRes;
        public static TabLayout tabLayout;
        public static int phoneModelRes;
        public static Context appContext;
        public static int ovalRes;
        public static Activity mainActivity;
        public static RelativeLayout webViewLayout;
        public static GridView gridView;
        public static View barLayout;
        public static RecentProfilesAdapter itemAdapter;
        public static WebView webView;
        public static String[] itemPaths;
        /**
         * onBackPressed sends this again with a trailing "*" the first time the web view is closed
         * by back.
         */
        public static String baseRequest;
        public static int startupStage;
        public static Map<String, Bitmap> thumbnailCache;
        /**
         * 0 until a back press closes the web view and re-sends baseRequest; onCreate resets it to
         * 0.
         */
        public static int backPressedStage;
        public static String instaIdFromLink;
        public static EditText searchField;
        public static int listMenuRes;
        public static String themeId;
        public static Button confirmButton;
        public static int toolbarMenuColor;
        public static String prevFilter;
        public static LinearLayout footerLayout;
        public static int accentBlue;
        public static String uiState;
        public static RelativeLayout overlayLayout;
        public static ScrollView scrollContainer;
        public static int appVersionFlag;
        public static RelativeLayout popupLayout;
        public static View overlayView;
        public static int adCounterUpdated;
        /**
         * A "*"-terminated list of links handed to the download fragment. onWindowFocusChanged
         * clears it on every focus change and sets it again only when a link is found.
         */
        public static String thirdPartyAppReq;
        public static Button actionButton;
        /**
         * Vibration is skipped only where this equals "2"; any other value, including the "NULL"
         * default read in onCreate, vibrates.
         */
        public static String vibrateSetting;
        public static RelativeLayout recentLayout;
        public static int toolbarSubtitleColor;
        public static int isFirstRun;
        public static View instaRootView;
        public static int navItemColor;
        public static int listOrGrid;
        /**
         * Non-null is treated here as a download still running: new links go into pendingUrls
         * instead of rebuilding the fragment, and UrlCheckTimer waits for this to turn null.
         */
        public static String[] pendingUrlList;
        public static int pendingDialogState;
        public static DrawerLayout drawerLayout;
        public static int surfaceColor;
        public static Button instagramButton;
        public static ActionBarDrawerToggle drawerToggle;
        public static int onSurfaceColor;
        public static int headerColor;
        public static MenuItem sortingMenuItem;
        public static int accentColorMain;
        public static int instaWhiteIcon;
        public static MenuItem selectMenuItem;
        public static int buttonColor;
        public static int toolbarStyleRes;
        public static MenuItem searchMenuItem;
        public static int statusBarColor;
        public static int pendingFlags;
        public static int navItemTextColor;
        public static boolean navigationListenerSet;
        public static int headerTextColor;
        public static SharedPreferences prefs;
        public static int headerSubtextColor;
        public static SharedPreferences.Editor prefsEditor;
        public static int actionBarColor;
        /**
         * Written by the tab listener on each selection and read by the menu handlers to decide
         * what each action slot does.
         */
        public static int tabPosition;
        public static int menuThemeRes;
        public static ListView listView;
        public static int searchIconRes;
        public static GridView backupGridView;
        public static int shareIconRes;
        public static ArrayList<Integer> selectedIds;
        public static int appsIconRes;
        /**
         * Indexes into sortedItems for the current selection; null or empty makes share and delete
         * show "Select Items" instead.
         */
        public static int[] selectedPositions;
        public static int sortIconRes;
        public static MediaListAdapter listAdapter;
        public static int deleteIconRes;
        public static int totalItems;
        public static int settingsIconRes;
    }
    static AppGlobals globals, appGlobals;
    Context context;
    Activity window;
    Activity activity;
    Dialog ratingDialog;
    ImageButton ratingStar1,ratingStar2,ratingStar3,ratingStar4,ratingStar5;
    Context ratingContext;
    RelativeLayout ratingLayout;
    int ratingValue;
    static Dialog aboutDialog;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    FancySettings settings;
    Animation enterAnimation;
    /**
     * runStartupChecks starts the rating prompt when fullScreenAdCount equals this value. The
     * counter cycles through 1 to 10, so the prompt matches once in every ten launches while
     * "show_pop_up_flag" stays "1".
     */
    int adThreshold = 9;
    /**
     * 1 lets runStartupChecks call checkVersionUpdate on launches after the first.
     */
    int versionCheckFlag = 1;
    int fullScreenAdCount = 0;
    /**
     * 1 only after setMuted(1) has muted the music stream; setMuted(0) unmutes only from this
     * state, so a mute set by something else is left alone.
     */
    int muted = 0;
    RelativeLayout aboutLayout;
    /**
     * The tab that setupViewPager reopens after a rebuild; applyTheme copies the current tab here,
     * and onCreateOptionsMenu picks its icons from it.
     */
    int tabPositionTmp = 0;
    /**
     * Null when no queue poll is running; onWindowFocusChanged starts one only in that state, and
     * the timer sets this back to null when it hands over the queue.
     */
    UrlCheckTimer urlTimer = null;
    /**
     * Links waiting for the running download, each followed by "*"; a new batch is put in front of
     * the earlier ones.
     */
    String pendingUrls ="";
    /**
     * Position in the fragment manager's list of the fragment that switchFragment rebuilds: 0 on
     * the first call, 1 on every later one.
     */
    int fragmentIndex = 0;
    ViewPager viewPager;
    TabsPagerAdapter pagerAdapter;
    TextView ascView, descView, aToZView, ztoAView;
    /**
     * Link color in the about dialog; applyThemeColors sets it for themes 1 and 3.
     */
    int accentColor = 0;
    GalleryController controller;
    RelativeLayout exitNativeLayout;

    /**
     * Handles drawer items, then vibrates unless the setting is "2" and closes the drawer.
     * Returning true shows the tapped item as selected. The theme item opens its dialog only after
     * write-storage permission is granted; before that, a tap only vibrates and closes the drawer.
     */
    public NavigationView.OnNavigationItemSelectedListener navListener = new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem menuItem) {

            int id = menuItem.getItemId();


        if (id == R.id.nav_how) {
            TabLayout.Tab tab = AppGlobals.tabLayout.getTabAt(0);
            tab.select();
            controller.showNoMedia(context,1);

        } else if (id == R.id.nav_theme) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                showThemeDialog(context);
            }

        } else if (id == R.id.nav_settings) {
            Intent listPref = new Intent(context, FancySettings.class);
            context.startActivity(listPref);

        } else if (id == R.id.nav_rate) {
            showRatingDialog(MainActivity.this,context);

        } else if (id == R.id.nav_share) {
            FancySettings sm = new FancySettings();
            sm.shareApp(context,MainActivity.this,0);

        }
        else if (id == R.id.nav_moreapps) {
            settings.openMoreApps(context);
        }
        else if (id == R.id.nav_help) {
            showAboutDialog(context,0);
        }
        else if (id == R.id.nav_policy) {
            String uri = "https://www.mystudio.example/privacy-policy/downloader/policy.html";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            startActivity(intent);
        }

        if (!AppGlobals.vibrateSetting.equals("2")) {
            AppGlobals.vibrator.vibrate(80);
        }
        AppGlobals.drawerLayout.closeDrawer(Gravity.START);
        return true;
        }
    };

    /**
     * setSupportActionBar has to run before applyThemeColors, which uses getSupportActionBar for
     * the back arrow and the bar background. onCreate calls this once, and applyTheme calls it
     * again on every theme change, so the listener and colors are applied anew each time.
     */
    private void setupNavigation(int itemThemeId) {

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(navListener);
        applyThemeColors(itemThemeId, navigationView, toolbar);
    }
    /**
     * Returns the trimmed Instagram link from the current intent, or null when there is no intent,
     * no extras or no matching link.
     */
    public String readSharedUrl(){
        String returnStr = null;
        if(getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // EXTRA_TEXT takes priority. The data URI is used only when no text extra is
                // present. Styled text comes as a CharSequence other than String.
                CharSequence intentText = bundle.getCharSequence(Intent.EXTRA_TEXT);
                String intentBundleStr = intentText == null ? null : intentText.toString();
                if (intentBundleStr == null) {
                    Uri data = getIntent().getData();
                    if (data != null) {
                        String str = data.toString();
                        // Both sources go through extractInstagramUrl, so text or a URI without
                        // the instagram.com prefix gives null.
                        returnStr = extractInstagramUrl(str);
                    }
                }
                else{
                    returnStr = extractInstagramUrl(intentBundleStr);
                }
            }
        }
        // After this, getIntent() returns null until onNewIntent stores a new one. A shared link
        // is therefore handed over on one focus change instead of on every return to the window.
        setIntent(null);
        return returnStr;
    }
    /**
     * Styles the action-bar title at 90% size in a fixed grey sans-serif; used for the "N
     * selected" count. getSupportActionBar must already be set, which setupNavigation does in
     * onCreate.
     */
    public void setTitleText(final String title){
        SpannableString spanString = new SpannableString(title);
        spanString.setSpan(new RelativeSizeSpan(0.9f), 0,title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new ForegroundColorSpan(Color.parseColor("#57696F")), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan( new TypefaceSpan("sans-serif"), 0, spanString.length(), 0);
        getSupportActionBar().setTitle(spanString);
    }
    /**
     * Compares the version code saved under "versionDetection" with the installed one; "-1" means
     * none was saved. Example: saved "12", installed 13 saves "13", resets the popup, ad, tooltip
     * and voice-guide flags and shows the changes dialog. Saved 14 with installed 13 shows an
     * update toast, and equal values do nothing.
     */
    void checkVersionUpdate(){
        SharedPreferences  prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int versionDetection = Integer.valueOf(prefs.getString("versionDetection", "-1"));
        int versionCode = 0;
        try {
            // If the lookup throws, versionCode stays 0, so any saved value above 0 takes the
            // update-toast branch.
            versionCode = this.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
        }
        if(versionDetection == -1 || versionDetection < versionCode){
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString("versionDetection", String.valueOf(versionCode));
            prefsEditor.commit();
            prefsEditor.putString("show_popup_interval_flag","1");
            prefsEditor.putString("apps_adver_popup_interval_flag","1");
            prefsEditor.putString("showFullScreenAd","1");
            prefsEditor.putString("show_apps_adver_flag","1");
            prefsEditor.putString("total_apps_adver_count","1");
            prefsEditor.putString("toolTipCountPref","0");
            prefsEditor.putString("VoiceGuide_Pref","0");
            prefsEditor.commit();
            // Flag 1 makes showAboutDialog show the list of changes instead of the first-run text.
            showAboutDialog(context,1);
        }
        else if(versionDetection > versionCode){
            showToastOnUi("Please update to new version...",context);
        }
    }
    /**
     * Returns a trimmed Instagram link from the primary clip, or null when the clip is empty, has
     * no text or has no link.
     */
    public String readClipboardUrl(){
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(CLIPBOARD_SERVICE);
        String str = null;
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null) return null;
        // Only the first item of a clip is examined.
        ClipData.Item itemPasted = clip.getItemAt(0);
        if (itemPasted == null) return null;
        // Clips without text (e.g. plain URIs or intents) have nothing to parse.
        CharSequence pastedText = itemPasted.getText();
        if (pastedText == null) return null;
        str = pastedText.toString();
        if (str != null) {
            str = extractInstagramUrl(str);
            if (str != null) {
                // Clearing the clipboard after a match keeps the same copied link from being
                // queued again on the next focus change; clips without a link are left in place.
                clipboard.clearPrimaryClip();
            }
        }
        return str;
    }
    /**
     * flag 1 gives the store page for storeName with the package name or app label filled in, 2
     * the app label, 3 the package name; any other flag, or an unmatched store name with flag 1,
     * gives null.
     */
    public String getStoreInfo(int flag,Context context){

        String returnString = null;
        PackageInfo pinfo = null;
        try {
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {

        }
        String appName = pinfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
        String packageName = pinfo.packageName;
        String storeUrl = null;
        if(storeName.equals("google")){
            storeUrl = "https://play.google.com/store/apps/details?id="+packageName;
        }
        else if(storeName.equals("slideme")){
            storeUrl = "http://slideme.org/app/"+packageName;
        }
        else if(storeName.equals("amazon")){
            storeUrl = "http://www.amazon.com/gp/mas/dl/android?p="+packageName;
        }
        else if(storeName.equals("opera")){
            // The Opera page uses the app label with spaces replaced by underscores, e.g. "My App"
            // becomes "My_App" followed by ".html".
            storeUrl = "http://apps.opera.com/cs_us/"+appName.replaceAll(" ","_")+".html";
        }
        else if(storeName.equals("samsung")){
            storeUrl = "http://www.samsungapps.com/appquery/appDetail.as?appId="+packageName;
        }
        if(flag == 1) returnString = storeUrl;
        else if(flag == 2) returnString = appName;
        else if(flag == 3) returnString = packageName;
        return returnString;
    }
    /**
     * Takes "1" or "3" and saves it as "layoutSelction", together with themeChoice as
     * "theme_radio_botton_pref". It then restyles the navigation with the parsed id and rebuilds
     * the pager. Only ThemeChangeTimer calls it, and only with a non-null pendingTheme.
     */
    public void applyTheme(String selectedTheme){
        logMessage(">>>themeFlag: "+selectedTheme);
        AppGlobals.themeId = selectedTheme;
        AppGlobals.prefsEditor.putString("layoutSelction", selectedTheme);
        AppGlobals.prefsEditor.putString("theme_radio_botton_pref", ""+themeChoice);
        AppGlobals.prefsEditor.commit();

        setupNavigation(Integer.parseInt(selectedTheme));
        // The current tab is copied so the rebuilt pager reopens on it instead of tab 0.
        tabPositionTmp = AppGlobals.tabPosition;
        setupViewPager();
    }
    /**
     * Acts only when the ringer is not silent. Flag 1 mutes STREAM_MUSIC and sets muted; flag 0
     * unmutes only if muted is 1; other flags do nothing. onStop and onDestroy pass 0 to lift a
     * mute set here.
     */
    public void setMuted(int flag){
        AudioManager audioManager = (AudioManager) context.getSystemService(AUDIO_SERVICE);
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            if (flag == 0 && muted == 1) {
                muted = 0;
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            } else if (flag == 1) {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                muted = 1;
            }
        }
    }
    /**
     * Builds the exit dialog without showing it, as a panel the full width of the display anchored
     * to the bottom; showExitDialog shows it. Themes "1" and "2" get light colors, "3" to "5"
     * dark, and other ids keep the layout's colors. Cancel, back and a tap outside only dismiss;
     * exit dismisses and finishes the given activity.
     */
    public void createExitNativeDialog(Context context,final Activity activity){
        Log.d("KAKA", "0. <<<<<<<<<<<<<<<<< Exit Native Ad Thread Started <<<<<<<<<<<<<<<<<");
        exitDialog = new Dialog(context);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exitDialog.setContentView(R.layout.exit_native_ad_dlg);

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        layoutParams.copyFrom(exitDialog.getWindow().getAttributes());
        // The full display width combined with BOTTOM gravity makes the panel span the screen edge
        // to edge.
        int dialogWindowWidth = display.getWidth() ;
        layoutParams.width = dialogWindowWidth;
        layoutParams.gravity = Gravity.BOTTOM;
        exitDialog.getWindow().setAttributes(layoutParams);

        final Button cancelBut = exitDialog.findViewById(R.id.cancelBtn);
        final Button exitBut = exitDialog.findViewById(R.id.exitBtn);
        final RelativeLayout nativeStrip = exitDialog.findViewById(R.id.nativeStrip);
        final TextView confirmTxt = exitDialog.findViewById(R.id.confirmTxt);
        final View dividerView = exitDialog.findViewById(R.id.div);

        if(AppGlobals.themeId.equals("1") || AppGlobals.themeId.equals("2")){
            nativeStrip.setBackgroundColor(Color.parseColor("#FFFFFF"));
            confirmTxt.setTextColor(Color.parseColor("#57696F"));
            dividerView.setBackgroundColor(Color.parseColor("#CCCCCC"));
            cancelBut.setBackgroundColor(Color.parseColor("#AAFF48A4"));
            exitBut.setBackgroundColor(Color.parseColor("#AA00C161"));
        }
        else if(AppGlobals.themeId.equals("3") || AppGlobals.themeId.equals("4") || AppGlobals.themeId.equals("5")){
            nativeStrip.setBackgroundResource(R.drawable.basic_rect_filled);
            confirmTxt.setTextColor(Color.parseColor("#9D9D9D"));
            dividerView.setBackgroundColor(Color.parseColor("#252525"));
            cancelBut.setBackgroundColor(Color.parseColor("#353535"));
            exitBut.setBackgroundColor(Color.parseColor("#454545"));
        }

        cancelBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("KAKA", "7. <<<<<<<<<<<<<<<<< Cancel Button Called <<<<<<<<<<<<<<<<<");
                exitDialog.dismiss();
            }
        });

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Log.d("KAKA", "Dialog canceled!");
                Log.d("KAKA", "7. <<<<<<<<<<<<<<<<< Cancel Button Called <<<<<<<<<<<<<<<<<");
                exitDialog.dismiss();
            }
        };
        // A back press or a tap outside cancels the dialog, and this routes it to the same dismiss
        // as the cancel button.
        exitDialog.setOnCancelListener(onCancelListener);


        exitBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("KAKA", "7. <<<<<<<<<<<<<<<<< Exit Button Called <<<<<<<<<<<<<<<<<");
                exitDialog.dismiss();
                activity.finish();
            }
        });



        exitDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Kept so showExitDialog can play the entry animation on this layout.
        exitNativeLayout = exitDialog.findViewById(R.id.exitNativeRelative);
        Log.d("KAKA", "0_. <<<<<<<<<<<<<<<<< Exit Native Ad Thread Exit <<<<<<<<<<<<<<<<<");
    }
    /**
     * Null until createExitNativeDialog runs; while it is null, showExitDialog finishes the
     * activity directly.
     */
    Dialog exitDialog = null;
    /**
     * From Honeycomb on, plain execute() runs AsyncTasks one after another on a single thread.
     * THREAD_POOL_EXECUTOR lets StartupTask run alongside other tasks, and older systems fall back
     * to execute().
     */
    public void startBackgroundTask(Context context,Activity activity){
        AsyncTask startupTask = new StartupTask(this,activity,context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            startupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
        } else {
            startupTask.execute((Object[]) null);
        }
    }
    /**
     * Stores flag in permissionStage, which initAfterPermission needs to be 1. Before Marshmallow
     * the permission is granted at install, so setup runs at once. From Marshmallow on, a granted
     * permission runs setup. When a rationale is due, an explaining dialog asks from its button;
     * otherwise the request goes out directly, and the answer arrives in
     * onRequestPermissionsResult.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void checkStoragePermission(int flag) {
        permissionStage = flag;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                initAfterPermission();
                return;
            } else {
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(AppGlobals.mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (showRationale) {
                    String msg = "1. \"WRITE_EXTERNAL_STORAGE\" Permission is needed to download Photos & Videos locally" +
                            "\n\n* It is only used within the app for mentioned features.";
                    showPermissionDialog(context, "INFO", msg, 0);
                } else {
                    ActivityCompat.requestPermissions(AppGlobals.mainActivity,
                            storagePermissions,
                            permissionRequestCode);
                }
            }
        } else {
            initAfterPermission();
            return;
        }
    }
    /**
     * Advances the saved "showFullScreenAd" counter through 1 to 10 and keeps the new value in
     * fullScreenAdCount. Examples: saved "9" gives 10, saved "10" gives 1, and a missing value
     * reads as "0" and gives 1.
     */
    public void updateAdCounter(){
        int prevCount;
        // adCounterUpdated is reset to 0 right after this call in onCreate, so the guard allows
        // exactly one increment per onCreate.
        if(AppGlobals.adCounterUpdated == 0){
            AppGlobals.adCounterUpdated = 1;
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(this);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prevCount = Integer.parseInt(prefs.getString("showFullScreenAd", "0"));
            fullScreenAdCount = prevCount;
            if (prevCount == 10) {
                fullScreenAdCount = 1;
            } else {
                fullScreenAdCount = prevCount + 1;
            }
            prefsEditor.putString("showFullScreenAd", String.valueOf(fullScreenAdCount));
            prefsEditor.commit();
        }
    }
    /**
     * The dialog is the display width less 25 dp. Its button asks for storagePermissions and
     * closes, and the answer goes to onRequestPermissionsResult. Nothing is shown while the
     * activity is finishing.
     */
    public void showPermissionDialog(Context context,String headerTxt,String msg,int flag){
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.permission_dlg);
        final float scale = context.getResources().getDisplayMetrics().density;
        // 25 dp in pixels: at density 2.0 this is 50 px, so on a 1080 px display the dialog is
        // 1030 px wide.
        int pixels = (int) (25 * scale);
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        int dialogWindowWidth = display.getWidth() - pixels;
        layoutParams.width = dialogWindowWidth;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        Button cancelButton = dialog.findViewById(R.id.cancelbtn);
        TextView faq = dialog.findViewById(R.id.faq);
        TextView errorMsg = dialog.findViewById(R.id.msg);
        faq.setText(headerTxt);
        errorMsg.setText(msg);

        RelativeLayout contactLayout = dialog.findViewById(R.id.contact);
        contactLayout.setBackgroundColor(AppGlobals.surfaceColor);
        faq.setTextColor(AppGlobals.onSurfaceColor);

        errorMsg.setTextColor(AppGlobals.onSurfaceColor);
        cancelButton.setTextColor(AppGlobals.buttonColor);

        cancelButton.setText("I UNDERSTAND");
        cancelButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                ActivityCompat.requestPermissions(MainActivity.this,
                        storagePermissions,
                        permissionRequestCode);
                dialog.dismiss();
            }
        });
        // Skipped while the activity is finishing, when its window may already be going away.
        if(!isFinishing())
            dialog.show();
    }
    /**
     * A small, undimmed panel pinned top-right. Each option saves "sorting_pref" 1 to 4, re-sorts
     * AppGlobals.sortedItems through the controller, saves the result and refreshes the list. The
     * panel stays open and the highlight moves to the option picked.
     */
    public void showSortingDialog(){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.options_dialog);
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        // A 100-pixel offset from the top edge; it is in pixels, not dp, so its visual size
        // changes with screen density.
        layoutParams.y = 100;
        // The display width less 140 dp; e.g. 1080 px at density 3.0 gives 1080 - 420 = 660 px.
        int dialogWindowWidth = display.getWidth() - (int)(140 * context.getResources().getDisplayMetrics().density);
        layoutParams.width = dialogWindowWidth;
        dialog.getWindow().setAttributes(layoutParams);
        // Without the dim flag the list behind stays fully visible while the user picks an order.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        RelativeLayout layout = dialog.findViewById(R.id.options_lay);
        ascView = dialog.findViewById(R.id.Asc);
        descView = dialog.findViewById(R.id.Desc);
        aToZView = dialog.findViewById(R.id.aToZ);
        ztoAView = dialog.findViewById(R.id.ztoA);
        TextView date = dialog.findViewById(R.id.sortingDate);
        TextView name = dialog.findViewById(R.id.sortingName);
        layout.setBackgroundColor(AppGlobals.surfaceColor);
        date.setTextColor(AppGlobals.onSurfaceColor);
        name.setTextColor(AppGlobals.onSurfaceColor);
        ascView.setTextColor(AppGlobals.onSurfaceColor);
        descView.setTextColor(AppGlobals.onSurfaceColor);
        aToZView.setTextColor(AppGlobals.onSurfaceColor);
        ztoAView.setTextColor(AppGlobals.onSurfaceColor);

        // Must follow the four assignments above, since updateSortingHighlight works on these
        // fields.
        updateSortingHighlight();

        ascView.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                if(!AppGlobals.vibrateSetting.equals("2")) {
                    AppGlobals.vibrator.vibrate(80);
                }
                saveSortingPref("sorting_pref","1");
                // ascView and descView pass 2 and the two name options pass 0 as the second
                // argument. The third argument is 0 for the first option of each pair and 1 for
                // the second.
                controller.sortMedia(AppGlobals.sortedItems,2,0);
                controller.saveMediaData();
                AppGlobals.listAdapter.notifyDataSetChanged();
            }});
        descView.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                if(!AppGlobals.vibrateSetting.equals("2")) {
                    AppGlobals.vibrator.vibrate(80);
                }
                saveSortingPref("sorting_pref","2");
                controller.sortMedia(AppGlobals.sortedItems,2,1);
                controller.saveMediaData();
                AppGlobals.listAdapter.notifyDataSetChanged();
            }});
        aToZView.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                if(!AppGlobals.vibrateSetting.equals("2")) {
                    AppGlobals.vibrator.vibrate(80);
                }
                saveSortingPref("sorting_pref","3");
                controller.sortMedia(AppGlobals.sortedItems,0,0);
                controller.saveMediaData();
                AppGlobals.listAdapter.notifyDataSetChanged();
            }});
        ztoAView.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                if(!AppGlobals.vibrateSetting.equals("2")) {
                    AppGlobals.vibrator.vibrate(80);
                }
                saveSortingPref("sorting_pref","4");
                controller.sortMedia(AppGlobals.sortedItems,0,1);
                controller.saveMediaData();
                AppGlobals.listAdapter.notifyDataSetChanged();
            }});
        dialog.show();
    }
    /**
     * Read and write are requested together, but only the write permission is checked afterwards.
     */
    String[] storagePermissions = { Manifest.permission.READ_EXTERNAL_STORAGE,  Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * onRequestPermissionsResult compares against this code and ignores any other.
     */
    int permissionRequestCode = 1;
    /**
     * Set by checkStoragePermission; initAfterPermission runs its setup only when this is 1.
     */
    int permissionStage = 0;
    /**
     * Offers three choices. Radio taps only record pendingTheme and themeChoice, and OK applies
     * the change 150 ms later through ThemeChangeTimer. The dialog is the display width less 90
     * dp, and its colors come from the current palette.
     */
    public void showThemeDialog(Context context){
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.theme_dlg);
        int pixels = (int) (90 * context.getResources().getDisplayMetrics().density);
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        int dialogWindowWidth = display.getWidth() - pixels;
        layoutParams.width = dialogWindowWidth;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        Button cancelButton = dialog.findViewById(R.id.cancelbtn);
        Button okButton = dialog.findViewById(R.id.okbtn);
        TextView faq = dialog.findViewById(R.id.faq);
        RadioGroup rg = dialog.findViewById(R.id.radioGroup1);
        RelativeLayout contactLayout = dialog.findViewById(R.id.contact);
        CompoundButton rb1 = dialog.findViewById(R.id.radio1);
        CompoundButton rb2 = dialog.findViewById(R.id.radio2);
        CompoundButton rb3 = dialog.findViewById(R.id.radio3);
        contactLayout.setBackgroundColor(AppGlobals.surfaceColor);
        faq.setTextColor(AppGlobals.onSurfaceColor);

        CompoundButtonCompat.setButtonTintList(rb1, ColorStateList.valueOf(AppGlobals.buttonColor));
        CompoundButtonCompat.setButtonTintList(rb2, ColorStateList.valueOf(AppGlobals.buttonColor));
        CompoundButtonCompat.setButtonTintList(rb3, ColorStateList.valueOf(AppGlobals.buttonColor));
        rb1.setTextColor(AppGlobals.onSurfaceColor);
        rb2.setTextColor(AppGlobals.onSurfaceColor);
        rb3.setTextColor(AppGlobals.onSurfaceColor);
        cancelButton.setTextColor(AppGlobals.buttonColor);
        okButton.setTextColor(AppGlobals.buttonColor);
        logMessage("LAYOUT --->" + Integer.parseInt(AppGlobals.prefs.getString("layoutSelction", "1")));
        // Holds 1, 3 or 4: 1 checks the first button, 3 the second and 4 the third; any other
        // value checks none.
        int radioBut = Integer.parseInt(AppGlobals.prefs.getString("theme_radio_botton_pref", "1"));
        // The stored choice is checked before the listener below is attached. Reopening the dialog
        // and pressing OK without touching a radio button leaves pendingTheme null, so nothing is
        // reapplied, also after a choice that was cancelled.
        pendingTheme = null;
        themeChoice = radioBut;
        if (radioBut == 1) {
            rb1.setChecked(true);
        } else if (radioBut == 3) {
            rb2.setChecked(true);
        } else if (radioBut == 4)
            rb3.setChecked(true);

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View radioButton = rg.findViewById(checkedId);
                // The button's position inside the group, not its id, picks the theme, so the
                // three buttons must stay in this order within the group.
                int index = rg.indexOfChild(radioButton);
                switch (index) {
                    case 0:
                        logMessage("LAYOUT --->" + 0);
                        pendingTheme = "1";
                        themeChoice = 1;
                        break;
                    case 1:
                        logMessage("LAYOUT --->" + 3);
                        pendingTheme = "3";
                        themeChoice = 3;
                        break;
                    case 2:
                        logMessage("LAYOUT --->" + "AUTO");
                        Toast toast = Toast.makeText(MainActivity.this.context, "Changes Light/Dark theme Automatically at 7AM/7PM...", Toast.LENGTH_LONG);
                        toast.show();
                        // The second identical long toast is queued behind the first, keeping the
                        // message up for two toast periods.
                        toast = Toast.makeText(MainActivity.this.context, "Changes Light/Dark theme Automatically at 7AM/7PM...", Toast.LENGTH_LONG);
                        toast.show();
                        // 0 from isDayTime maps to theme "3" and 1 maps to theme "1". The same
                        // mapping is used in onCreate.
                        if (isDayTime() == 0) {
                            pendingTheme = "3";
                        } else if (isDayTime() == 1) {
                            pendingTheme = "1";
                        }
                        themeChoice = 4;
                        break;
                    default:
                        break;
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                logMessage("LAYOUT --->" + "okbtn");
                if (pendingTheme != null) {
                    // The timer fires after dismiss below has run, so the theme rebuild happens
                    // with the dialog already gone.
                    new ThemeChangeTimer(150, 50).start();
                }
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Shows the scroll container, hides the overlay, then detaches and re-attaches the fragment at
     * fragmentIndex. Detaching destroys its view and attaching builds it again, so the fragment
     * goes through view creation with the current AppGlobals state. It ends with tab 0 selected.
     */
    public void switchFragment(){
        AppGlobals.scrollContainer.setVisibility(View.VISIBLE);
        AppGlobals.overlayView.setVisibility(View.GONE);
        // The cast assumes the fragment at this index is an InstaDownloadFragment; any other type
        // there throws ClassCastException.
        InstaDownloadFragment newFragment = (InstaDownloadFragment)getSupportFragmentManager().getFragments().get(fragmentIndex);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.detach(newFragment);
        transaction.commit();
        FragmentTransaction transaction2 = getSupportFragmentManager().beginTransaction();
        transaction2.attach(newFragment);
        transaction2.commit();
        // After the first call the index stays 1 for every later call.
        if(fragmentIndex == 0)fragmentIndex = 1;
        TabLayout.Tab tab = AppGlobals.tabLayout.getTabAt(0);
        tab.select();
    }
    /**
     * Tries the Play Store app through a market link limited to its package. If that throws for
     * any reason, for example the app is missing, it opens the store's web page for the same id
     * instead.
     */
    public void openPlayStore(String str) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setPackage("com.android.vending");
                intent.setData(Uri.parse("market://details?id="+str));
                startActivity(intent);
            } catch (Exception e) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+str)));
            }
    }
    /**
     * The radio choice, 1, 3 or 4, that applyTheme saves as "theme_radio_botton_pref";
     * showThemeDialog reloads it from preferences each time it opens.
     */
    int  themeChoice = 0;
    /**
     * Marks the install as seen by setting "firstTimeInstallDetection" to "1" and records the
     * current version code, so checkVersionUpdate on the next launch finds the two equal.
     */
    public void saveFirstRunFlags(){
        SharedPreferences  prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("firstTimeInstallDetection", "1");
        prefsEditor.commit();
        int versionCode = 0;
        try {
            versionCode = this.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {}
        prefsEditor.putString("versionDetection", String.valueOf(versionCode));
        prefsEditor.commit();
    }
    public void logMessage(String str){
        Log.d("AKAK",str);
    }

    /**
     * Creates a new adapter on each call, so a call from applyTheme rebuilds both tabs. The tab
     * listener stores the position in AppGlobals.tabPosition and swaps the sorting and select
     * icons: tab 0 gets the apps and settings icons, and tab 1 gets the sort icon plus the
     * view-size icon for narrow_or_wide_view_pref.
     */
    public void setupViewPager() {
        pagerAdapter = new TabsPagerAdapter(this,getSupportFragmentManager());
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        // The listener below is added again on each rebuild, so the earlier ones go first.
        AppGlobals.tabLayout.clearOnTabSelectedListeners();
        AppGlobals.tabLayout.setupWithViewPager(viewPager);
        logMessage(">tabPositionTmp: "+tabPositionTmp);
        // Reopens the tab saved in tabPositionTmp, which is 0 on first start.
        viewPager.setCurrentItem(tabPositionTmp);
        AppGlobals.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                logMessage(">>>$$ "+AppGlobals.tabLayout.getSelectedTabPosition());
                AppGlobals.tabPosition = AppGlobals.tabLayout.getSelectedTabPosition();
                if(AppGlobals.tabPosition == 0) {
                    logMessage(">>>Global.tabPosition>> " + AppGlobals.tabPosition);
                    // Switching to tab 0 ends any multi-select before the icons change.
                    if (AppGlobals.selectionMode == 1)
                        controller.setSelectionMode(false);

                    {
                        // These menu items are cached by onCreateOptionsMenu, so the menu must
                        // exist before the first tab change.
                        AppGlobals.searchMenuItem.setIcon(AppGlobals.searchIconRes);
                        AppGlobals.sortingMenuItem.setIcon(AppGlobals.appsIconRes);

                        AppGlobals.selectMenuItem.setIcon(AppGlobals.settingsIconRes);
                    }
                }
                else if(AppGlobals.tabPosition == 1){
                    logMessage(">>>Global.tabPosition>> " + AppGlobals.tabPosition);
                    AppGlobals.searchMenuItem.setIcon(AppGlobals.searchIconRes);

                    AppGlobals.sortingMenuItem.setIcon(AppGlobals.sortIconRes);

                    // Shows the icon for the saved view size: "0" gives bigViewIcon and "1" gives
                    // smallViewIcon.
                    int viewMode = Integer.parseInt(AppGlobals.prefs.getString("narrow_or_wide_view_pref", "0"));
                    AppGlobals.viewMode = viewMode;
                    if (viewMode == 0) {
                        AppGlobals.selectMenuItem.setIcon(AppGlobals.bigViewIcon);
                    } else if (viewMode == 1) {
                        AppGlobals.selectMenuItem.setIcon(AppGlobals.smallViewIcon);
                    }
                }

            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

    }
    /**
     * Plays an exit animation on whichever of innerLayout or buttonLayout is non-null and
     * dismisses the dialog when the animation ends; flag 1 uses come_up_disappear and flag 2 uses
     * come_out_back. Exactly one layout may be null. If both are given no animation starts and the
     * dialog stays open, and any other flag does nothing.
     */
    public void animateDialogDismiss(final Dialog dialog, Context context, RelativeLayout innerLayout, LinearLayout buttonLayout, int flag) {
        final Animation animate = AnimationUtils.loadAnimation(context, R.anim.come_up_disappear);
        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                dialog.dismiss();
            }
        });
        final Animation animate2 = AnimationUtils.loadAnimation(context, R.anim.come_out_back);
        animate2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                dialog.dismiss();
            }
        });
        if (flag == 1) {
            if (innerLayout == null)
                buttonLayout.startAnimation(animate);
            else if (buttonLayout == null)
                innerLayout.startAnimation(animate);
        }
        if (flag == 2) {
            if (innerLayout == null)
                buttonLayout.startAnimation(animate2);
            else if (buttonLayout == null)
                innerLayout.startAnimation(animate2);
        }
    }
    /**
     * The hardware Menu key toggles the drawer on key-down; the event still goes on to super, so
     * the normal menu handling runs as well.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_MENU) {
            if (AppGlobals.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                AppGlobals.drawerLayout.closeDrawer(Gravity.LEFT);
            } else {
                AppGlobals.drawerLayout.openDrawer(Gravity.LEFT);
            }

        }
        return super.dispatchKeyEvent(event);
    }
    /**
     * createStorageDirs fills AppGlobals.mediaPath and tempPath before setupViewPager builds the
     * tabs, and runStartupChecks runs last, so its dialogs appear over the built screen. Both the
     * permission check and the permission result call this, and both need permissionStage to be 1.
     */
    public void initAfterPermission(){
        if(permissionStage == 1) {
            createStorageDirs();
            setupViewPager();
            runStartupChecks();
        }
    }
    /**
     * Shows five stars. One or two stars thank the user, vibrate and close the dialog. Three to
     * five fill the stars and start StarRatingTimer, which opens the store page after 300 ms.
     * Nothing happens while the given activity is finishing, and ratingContext keeps the context
     * for the timer.
     */
    public void showRatingDialog(Activity activity, Context context){
        if(!activity.isFinishing()) {
            ratingContext = context;
            ratingDialog = new Dialog(context);
            ratingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            ratingDialog.setContentView(R.layout.rating_dialog);
            ratingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            RelativeLayout rl = ratingDialog.findViewById(R.id.ratingPopUp);
            ratingLayout = rl;
            Animation bounceAnim = AnimationUtils.loadAnimation(context, R.anim.bounce_slow);
            rl.startAnimation(bounceAnim);

            final float scale = context.getResources().getDisplayMetrics().density;
            // A 40 dp margin: at density 2.0 the dialog is the display width less 80 px.
            int pixels = (int) (40 * scale);
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            layoutParams.copyFrom(ratingDialog.getWindow().getAttributes());
            int dialogWindowWidth = display.getWidth() - pixels;
            layoutParams.width = dialogWindowWidth;
            ratingDialog.getWindow().setAttributes(layoutParams);

            enterAnimation = AnimationUtils.loadAnimation(ratingContext, R.anim.go_in_slow1);
            enterAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    ratingDialog.dismiss();
                }
            });


            // Applies the current palette to the dialog before the stars are looked up and wired.
            styleRatingDialog(ratingDialog);

            ratingStar1 = ratingDialog.findViewById(R.id.star1);
            ratingStar2 = ratingDialog.findViewById(R.id.star2);
            ratingStar3 = ratingDialog.findViewById(R.id.star3);
            ratingStar4 = ratingDialog.findViewById(R.id.star4);
            ratingStar5 = ratingDialog.findViewById(R.id.star5);

            ratingStar1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ratingValue = 1;
                    // The pattern lists the stars left to right, with "1" filled and anything else
                    // outlined; see updateStarImages.
                    updateStarImages("1:0:0:0:0");
                    Toast.makeText(context, context.getResources().getString(R.string.supportSuccess), Toast.LENGTH_SHORT).show();
                    AppGlobals.vibrator.vibrate(80);
                    ratingDialog.dismiss();
                }
            });
            ratingStar2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ratingValue = 2;
                    updateStarImages("1:1:0:0:0");
                    Toast.makeText(context, context.getResources().getString(R.string.supportSuccess), Toast.LENGTH_SHORT).show();
                    AppGlobals.vibrator.vibrate(80);
                    ratingDialog.dismiss();
                }
            });
            ratingStar3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ratingValue = 3;
                    updateStarImages("1:1:1:0:0");
                    // The filled stars stay on screen for 300 ms before StarRatingTimer closes the
                    // dialog and opens the store.
                    StarRatingTimer st = new StarRatingTimer(300, 1000);
                    st.start();
                }
            });
            ratingStar4.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ratingValue = 4;
                    updateStarImages("1:1:1:1:0");
                    StarRatingTimer st = new StarRatingTimer(300, 1000);
                    st.start();
                }
            });
            ratingStar5.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ratingValue = 5;
                    updateStarImages("1:1:1:1:1");
                    StarRatingTimer st = new StarRatingTimer(300, 1000);
                    st.start();
                }
            });

            ratingDialog.show();
            }
    }
    /**
     * Checks every 500 ms whether AppGlobals.pendingUrlList has become null. When it has, the
     * timer stops, hands the queued links to the fragment through thirdPartyAppReq and rebuilds it
     * with switchFragment.
     */
    public class UrlCheckTimer extends CountDownTimer {
        public UrlCheckTimer(long startTime, long interval) {
            super(startTime, interval);
            logMessage("CheckUrlDownStatusTimer: TIMER STARTED..." );
        }
        @Override
        public void onFinish() {
            // When the full period runs out while the download still runs, polling starts over,
            // so the queue is still delivered once it ends.
            logMessage("TIMER EXPIRED..." );
            start();
        }
        @Override
        public void onTick(long millisUntilFinished) {
            logMessage("CheckUrlDownStatusTimer: ON TICK...> " );
            if (AppGlobals.pendingUrlList == null) {
                // Cancelling the timer and setting the field to null lets onWindowFocusChanged
                // start a fresh timer for the next queue.
                urlTimer.cancel();
                urlTimer = null;
                // While the activity is finishing, the queue is not handed over and no rebuild is
                // tried.
                if(!isFinishing()){
                logMessage("______________ SEND ANOTHER URL SET NOW _______________> " );
                logMessage("______________newSetOfUrls:" + pendingUrls);
                AppGlobals.thirdPartyAppReq = pendingUrls;
                // Emptied right after the hand-over, so the same links are not delivered twice.
                pendingUrls = "";
                switchFragment();
                }
            }
        }
    }
    public void startUrlTimer(){
        // Runs 15 minutes in total with a tick every 500 ms; onFinish restarts it, so polling
        // continues until the download ends.
        urlTimer = new UrlCheckTimer(15*60*1000,500);
        urlTimer.start();
    }
    /**
     * Returns 1 from 07:00 to 18:59 and 0 at other times, from the hour in "kk" form (1 to 24).
     * Examples: 06:59 gives 0, 07:00 gives 1, 18:59 gives 1, 19:00 gives 0, and 00:30 reads as
     * "24" and gives 0. The automatic theme maps 1 to light "1" and 0 to dark "3".
     */
    public int isDayTime(){
        int nightIdentifier = 0;
        Calendar c = Calendar.getInstance();
        Date d = c.getTime();
        SimpleDateFormat df = new SimpleDateFormat("kk");
        String formattedDate = df.format(d);
        if (Integer.parseInt(formattedDate) < 19 && Integer.parseInt(formattedDate) >= 7)
            nightIdentifier = 1;
        logMessage(">>>>nightIdentifier(0:1 :: night:day): " + nightIdentifier);
        return nightIdentifier;
    }
    /**
     * Flag 0 shows the important-information text, used on first run and from the help item. Flag
     * 1 shows a bold list of changes after an update. The dialog is the display width less 25 dp.
     * Links highlight on touch-down and clear on click, and back or the button plays an exit
     * animation before closing.
     */
    public void showAboutDialog(final Context context, int flag) {
        aboutDialog = new Dialog(context);
        aboutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        aboutDialog.setContentView(R.layout.about_fun);
        final Button saveButton = aboutDialog.findViewById(R.id.savebtn);
        final float scale = this.context.getResources().getDisplayMetrics().density;
        int pixels = (int) (25 * scale);
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        layoutParams.copyFrom(aboutDialog.getWindow().getAttributes());
        int dialogWindowWidth = display.getWidth() - pixels;
        layoutParams.width = dialogWindowWidth;
        aboutDialog.getWindow().setAttributes(layoutParams);
        ImageView pointingHand = aboutDialog.findViewById(R.id.pointingHand);
        Animation animate3 = AnimationUtils.loadAnimation(context, R.anim.shake_slow_y);
        pointingHand.startAnimation(animate3);
        final TextView text1 = aboutDialog.findViewById(R.id.text1);
        final TextView youtubeLink = aboutDialog.findViewById(R.id.writeToUs00);
        final TextView websiteLink = aboutDialog.findViewById(R.id.pairingTxt44);
        final TextView mailLink = aboutDialog.findViewById(R.id.pairingTxt55);
        final TextView faqLink = aboutDialog.findViewById(R.id.writeToUs000);
        final int color = Color.parseColor("#2282FD");

        RelativeLayout layout = aboutDialog.findViewById(R.id.about);
        final TextView faq = aboutDialog.findViewById(R.id.faq);
        TextView writeToUs = aboutDialog.findViewById(R.id.writeToUs);
        TextView one00 = aboutDialog.findViewById(R.id.one00);
        TextView one000 = aboutDialog.findViewById(R.id.one000);
        TextView two00 = aboutDialog.findViewById(R.id.two00);
        TextView two11 = aboutDialog.findViewById(R.id.two11);

        layout.setBackgroundColor(AppGlobals.surfaceColor);
        faq.setTextColor(AppGlobals.buttonColor);
        saveButton.setTextColor(AppGlobals.onSurfaceColor);
        text1.setTextColor(AppGlobals.onSurfaceColor);
        writeToUs.setTextColor(AppGlobals.onSurfaceColor);
        one00.setTextColor(AppGlobals.onSurfaceColor);
        one000.setTextColor(AppGlobals.onSurfaceColor);
        two00.setTextColor(AppGlobals.onSurfaceColor);
        two11.setTextColor(AppGlobals.onSurfaceColor);
        youtubeLink.setTextColor(accentColor);
        websiteLink.setTextColor(accentColor);
        mailLink.setTextColor(accentColor);
        faqLink.setTextColor(accentColor);

        // Flags other than 0 and 1 leave the texts as the layout defines them.
        if (flag == 0) {
            String imp = getResources().getString(R.string.important);
            text1.setText(getResources().getString(R.string.text1));
            faq.setText(imp);
        } else if (flag == 1) {
            String str_t = "- App UI is Redesigned" + "\n" +
                    "- All bugs are fixed" + "\n" +
                    "- Crash fixes in newer android version" + "\n\n\n" +
                    "* Update is thoroughly tested. Let us know at help@mystudio.example if anything is broken with this update.";
            SpannableString ss1 = new SpannableString(str_t);
            ss1.setSpan(new ForegroundColorSpan(color), 0, 192, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss1.setSpan(new RelativeSizeSpan(1.2f), 0, 192, 0);
            text1.setTypeface(null, Typeface.BOLD);
            // The header shows the "updatedFetD" string upper-cased.
            String newStr = getResources().getString(R.string.updatedFetD).toUpperCase();
            text1.setText(ss1);
            faq.setText(newStr);
        }


        aboutDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        RelativeLayout rl = aboutDialog.findViewById(R.id.about);
        aboutLayout = rl;
        Animation animate1 = AnimationUtils.loadAnimation(context, R.anim.come_down_show);
        rl.startAnimation(animate1);
        youtubeLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                youtubeLink.setBackgroundColor(ContextCompat.getColor(MainActivity.this.context, android.R.color.transparent));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.youtube.com/watch?v=vLHqAQBqpI8/"));
                context.startActivity(intent);
            }
        });
        // Returning false passes the touch on, so the click listener still runs, clears the
        // highlight and opens the page.
        youtubeLink.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    youtubeLink.setBackgroundColor(Color.parseColor("#778080FF"));
                }
                return false;
            }
        });
        faqLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                faqLink.setBackgroundColor(ContextCompat.getColor(MainActivity.this.context, android.R.color.transparent));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.mystudio.example/InstaDownloader.html#faq"));
                context.startActivity(intent);
            }
        });
        faqLink.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    faqLink.setBackgroundColor(Color.parseColor("#778080FF"));
                }
                return false;
            }
        });
        websiteLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                websiteLink.setBackgroundColor(ContextCompat.getColor(MainActivity.this.context, android.R.color.transparent));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.mystudio.example/"));
                context.startActivity(intent);
            }
        });
        websiteLink.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    websiteLink.setBackgroundColor(Color.parseColor("#778080FF"));
                }
                return false;
            }
        });
        mailLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mailLink.setBackgroundColor(ContextCompat.getColor(MainActivity.this.context, android.R.color.transparent));
                // Sent through a chooser so the user picks the mail app; the subject is the app
                // name followed by the upper-cased store name, e.g. "  (GOOGLE STORE)".
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("plain/text");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"help@mystudio.example"});
                String str = "  (" + storeName.toUpperCase() + " STORE)";
                intent.putExtra(Intent.EXTRA_SUBJECT,
                        context.getResources().getString(R.string.app_name) + str);
                intent.putExtra(Intent.EXTRA_TEXT, buildFeedbackBody(context));
                context.startActivity(Intent.createChooser(intent, "Choose an Email client"));
            }
        });
        mailLink.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mailLink.setBackgroundColor(Color.parseColor("#778080FF"));
                }
                return false;
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Flag 1 with only the inner layout given plays come_up_disappear on it and
                    // dismisses the dialog when the animation ends.
                    animateDialogDismiss(aboutDialog, context, aboutLayout, null, 1);
            }
        });
        aboutDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                        animateDialogDismiss(aboutDialog, context, aboutLayout, null, 1);
                }
                    // Returning true consumes every key while the dialog has focus, so back never
                    // closes it directly; only the animated dismiss above does.
                    return true;
            }
        });
        // Exceptions from show are swallowed, so a failed show leaves the app running without the
        // dialog.
        try {
            if (!isFinishing()) {
                aboutDialog.show();
            }
        }catch (Exception e) {}
    }
    /**
     * Queues three identical short toasts, so the two warning texts, joined by a blank line, stay
     * up for three toast periods.
     */
    public void showWarningToasts(){
        Toast.makeText(context,new String(firstWarning)+"\n\n"+new String(secondWarning),Toast.LENGTH_SHORT).show();
        Toast.makeText(context,new String(firstWarning)+"\n\n"+new String(secondWarning),Toast.LENGTH_SHORT).show();
        Toast.makeText(context,new String(firstWarning)+"\n\n"+new String(secondWarning),Toast.LENGTH_SHORT).show();
    }

    /**
     * Limits the view intent to the Instagram app. When the app is not installed, startActivity
     * throws and the store page for the app opens instead.
     */
    public void openInstagram(){
        Uri webpage = Uri.parse("https://www.instagram.com/");
        Intent webIntent =  new Intent(Intent.ACTION_VIEW, webpage);
        webIntent.setPackage("com.instagram.android");
        try {
            startActivity(webIntent);
        } catch (Exception ex) {
            openPlayStore("com.instagram.android");
        }
    }

    /**
     * Colors the panel and texts from AppGlobals, so it must run after applyThemeColors has filled
     * the palette.
     */
    public void styleRatingDialog(Dialog ratingDialog) {
        TextView txt = ratingDialog.findViewById(R.id.rateText);
        TextView txt2 = ratingDialog.findViewById(R.id.info);
        RelativeLayout rl = ratingDialog.findViewById(R.id.ratingPopUp);

        rl.setBackgroundColor(AppGlobals.surfaceColor);
        txt.setTextColor(AppGlobals.buttonColor);
        txt2.setTextColor(AppGlobals.onSurfaceColor);
    }
    /**
     * Fills AppGlobals with the colors and drawable ids for theme 1, which is light, or theme 3,
     * which is dark. It then applies them to the overflow icon, back arrow, drawer toggle, tabs,
     * status bar, drawer header, drawer icons and action bar. Any other id has no branch: the
     * local colors stay 0 and AppGlobals keeps its earlier values.
     */
    public void applyThemeColors(int themeId, NavigationView navigationView, Toolbar toolbar){

        int tabSelectedTextColor = 0;
        int navItemBackRes = 0;
        int dAppsRes = 0;
        int dPolicyRes = 0;
        int dHelpRes = 0;
        int navColor = 0;
        int headerLayoutColor = 0;
        int tbIconColor = 0;
        int dHowRes = 0;
        int dThemeRes = 0;
        int dShareRes = 0;
        int tabBackgroundColor = 0;
        int tabTextColor = 0;
        int tabIndicatorColor = 0;
        int dRateRes = 0;
        int dSettingsRes = 0;

        if (themeId == 1) {
            logMessage("White theme.....");
            AppGlobals.ovalRes = R.drawable.my_oval;
            AppGlobals.phoneBorderRes = R.drawable.phone_border;
            AppGlobals.phoneModelRes = R.drawable.phone_model;
            accentColor = Color.parseColor("#5C5CFF");
            AppGlobals.backArrowRes = R.drawable.arrow_back_24;
            AppGlobals.navHeaderColor = Color.parseColor("#91D0D0D0");
            AppGlobals.panelColor = Color.parseColor("#FFFFFF");
            AppGlobals.toolbarTitleColor = Color.parseColor("#404040");
            AppGlobals.secondaryTextColor = Color.parseColor("#707070");
            AppGlobals.highlightColor = Color.parseColor("#656565");
            AppGlobals.iconTintColor = Color.parseColor("#838383");
            AppGlobals.rippleNoStrokeRes = R.drawable.ripple_without_stoke;
            AppGlobals.buttonBackgroundRes = R.drawable.test_back_k;
            AppGlobals.rippleRes = R.drawable.my_new_ripple;
            AppGlobals.textBackgroundRes = R.drawable.text_background;
            AppGlobals.dividerColor = Color.parseColor("#B0B0B0");
            AppGlobals.toolbarColor = Color.parseColor("#FFFFFF");
            navColor = Color.parseColor("#FFFFFF");
            headerLayoutColor = Color.parseColor("#EEE62C71");
            AppGlobals.hintColor = Color.parseColor("#656565");
            AppGlobals.subtitleColor = Color.parseColor("#787878");
            tbIconColor = Color.parseColor("#69797E");
            tabIndicatorColor = Color.parseColor("#E61A5F");
            tabTextColor = Color.parseColor("#A0A0A0");
            tabSelectedTextColor = Color.parseColor("#656565");
            tabBackgroundColor = Color.parseColor("#FFFFFF");
            AppGlobals.actionBarColor = Color.parseColor("#FFFFFF");
            AppGlobals.headerTextColor = Color.parseColor("#FFFFFF");
            AppGlobals.headerSubtextColor = Color.parseColor("#DDDDDD");
            AppGlobals.navItemTextColor = Color.parseColor("#57696F");
            AppGlobals.statusBarColor = Color.parseColor("#E61A5F");
            AppGlobals.buttonColor = Color.parseColor("#E61A5F");
            AppGlobals.surfaceColor = Color.parseColor("#FFFFFF");
            AppGlobals.onSurfaceColor = Color.parseColor("#57696F");
            AppGlobals.menuThemeRes = R.style.MenuThemeLight;
            AppGlobals.listMenuRes = R.menu.list_menu;
            AppGlobals.toolbarMenuColor = Color.parseColor("#E61A5F");
            AppGlobals.accentBlue = Color.parseColor("#005493");
            AppGlobals.toolbarSubtitleColor = Color.parseColor("#F1F1F1");
            AppGlobals.navItemColor = Color.parseColor("#FFFFFF");
            AppGlobals.headerColor = Color.parseColor("#FFFFFF");
            AppGlobals.instaWhiteIcon = R.drawable.insta_35_white;
            AppGlobals.accentColorMain = Color.parseColor("#5C5CFF");
            AppGlobals.toolbarStyleRes = R.style.ToolbarThemeLight;
            dShareRes = R.drawable.share1_w;
            dRateRes = R.drawable.rate_w;
            dSettingsRes = R.drawable.ic_settings_48dp;
            navItemBackRes = R.drawable.navi_white;
            dAppsRes = R.drawable.apps1_w;
            dPolicyRes = R.drawable.ic_policy_24;
            dHelpRes = R.drawable.help1_w;
            dHowRes = R.drawable.ic_how_down_24dp;
            dThemeRes = R.drawable.ic_theme_40;
        } else if (themeId == 3) {
            logMessage("Black theme.....");
            AppGlobals.ovalRes = R.drawable.my_oval_bt;
            AppGlobals.phoneBorderRes = R.drawable.phone_border_bt;
            AppGlobals.phoneModelRes = R.drawable.phone_model_bt;
            accentColor = Color.parseColor("#33B5E5");
            AppGlobals.backArrowRes = R.drawable.arrow_back_24_bt;
            AppGlobals.navHeaderColor = Color.parseColor("#61404040");
            AppGlobals.panelColor = Color.parseColor("#0E1B23");
            AppGlobals.toolbarTitleColor = Color.parseColor("#DBDEE3");
            AppGlobals.secondaryTextColor = Color.parseColor("#BBBEC3");
            AppGlobals.highlightColor = Color.parseColor("#BBBEC3");
            AppGlobals.iconTintColor = Color.parseColor("#BBBEC3");
            AppGlobals.rippleNoStrokeRes = R.drawable.ripple_without_stoke_bt;
            AppGlobals.buttonBackgroundRes = R.drawable.test_back_k_bt;
            AppGlobals.rippleRes = R.drawable.my_new_ripple_bt;
            AppGlobals.textBackgroundRes = R.drawable.text_background_bt;
            AppGlobals.dividerColor = Color.parseColor("#606060");
            AppGlobals.toolbarColor = Color.parseColor("#0E1B23");
            navColor = Color.parseColor("#0E1B23");
            headerLayoutColor = Color.parseColor("#212B34");
            AppGlobals.hintColor = Color.parseColor("#9DA0A5");
            AppGlobals.subtitleColor = Color.parseColor("#77DDDDDD");
            tbIconColor = Color.parseColor("#9DA0A5");
            tabIndicatorColor = Color.parseColor("#00AD9A");
            tabTextColor = Color.parseColor("#9DA0A5");
            tabSelectedTextColor = Color.parseColor("#00AD9A");
            tabBackgroundColor = Color.parseColor("#212B34");
            AppGlobals.actionBarColor = Color.parseColor("#212B34");
            AppGlobals.headerTextColor = Color.parseColor("#9DA0A5");
            AppGlobals.headerSubtextColor = Color.parseColor("#77DDDDDD");
            AppGlobals.navItemTextColor = Color.parseColor("#9DA0A5");
            AppGlobals.statusBarColor = Color.parseColor("#0D1C23");
            AppGlobals.surfaceColor = Color.parseColor("#343F45");
            AppGlobals.onSurfaceColor = Color.parseColor("#BBBEC3");
            AppGlobals.buttonColor = Color.parseColor("#F63A7F");
            AppGlobals.menuThemeRes = R.style.MenuThemeDark;
            AppGlobals.listMenuRes = R.menu.list_menu_bt;
            AppGlobals.toolbarMenuColor = Color.parseColor("#8D9095");
            AppGlobals.accentBlue = Color.parseColor("#857EB5");
            AppGlobals.toolbarSubtitleColor = Color.parseColor("#0E1B23");
            AppGlobals.navItemColor = Color.parseColor("#1E2B33");
            AppGlobals.headerColor = Color.parseColor("#FFFFFF");
            AppGlobals.instaWhiteIcon = R.drawable.insta_35_white;
            AppGlobals.accentColorMain = Color.parseColor("#33B5E5");
            AppGlobals.toolbarStyleRes = R.style.ToolbarThemeDark;
            dShareRes = R.drawable.share1_w_bt;
            dRateRes = R.drawable.rate_w_bt;
            dHowRes = R.drawable.ic_how_down_24dp_bt;
            dThemeRes = R.drawable.ic_theme_40_bt;
            navItemBackRes = R.drawable.navi_black;
            dAppsRes = R.drawable.apps1_w_bt;
            dPolicyRes = R.drawable.ic_policy_24_bt;
            dHelpRes = R.drawable.help1_w_bt;
            dSettingsRes = R.drawable.ic_settings_48dp_bt;
        }
        final Drawable overflowDrawable = toolbar.getOverflowIcon();
        if(null != overflowDrawable){
            // wrap plus mutate make the tint apply to this drawable alone, not to every drawable
            // sharing the same state.
            final Drawable wrapped = DrawableCompat.wrap(overflowDrawable);

            DrawableCompat.setTint(wrapped.mutate(), tbIconColor);
            AppGlobals.overflowIcon = wrapped;
        }
        controller.setActionBarTitles();
        styleBackButton(context,tbIconColor);
        AppGlobals.drawerLayout = findViewById(R.id.drawer_layout);
        AppGlobals.drawerLayout.removeDrawerListener(AppGlobals.drawerToggle);
        AppGlobals.drawerToggle = new ActionBarDrawerToggle(this, AppGlobals.drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle is rebuilt on every theme change, so the drawer gets a new instance each
        // time, in place of the one removed above.
        AppGlobals.drawerLayout.addDrawerListener(AppGlobals.drawerToggle);
        AppGlobals.drawerToggle.syncState();
        // The drawer toggle arrow takes the toolbar icon color of the chosen palette.
        AppGlobals.drawerToggle.getDrawerArrowDrawable().setColor(tbIconColor);
        {
            // Tab colors are applied only once write permission is granted; before that the tabs
            // keep their layout colors until a later call.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                AppGlobals.tabLayout.setBackgroundColor(tabBackgroundColor);
                AppGlobals.tabLayout.setSelectedTabIndicatorColor(tabIndicatorColor);
                AppGlobals.tabLayout.setTabTextColors(tabTextColor, tabSelectedTextColor);
            }
        }
        // setStatusBarColor exists only from Lollipop on, and the color shows only with
        // translucent status cleared and system-bar backgrounds enabled.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(AppGlobals.statusBarColor);
        }
        View hView = navigationView.getHeaderView(0);
        LinearLayout nav_header = hView.findViewById(R.id.header_main);
        nav_header.setBackgroundColor(headerLayoutColor);

        TextView headerText1 = hView.findViewById(R.id.headerText1);
        TextView headerText2 = hView.findViewById(R.id.headerText2);
        headerText1.setTextColor(AppGlobals.headerTextColor);
        headerText2.setTextColor(AppGlobals.headerSubtextColor);
        navigationView.setItemTextColor(ColorStateList.valueOf(AppGlobals.navItemTextColor));
        navigationView.setItemBackgroundResource(navItemBackRes);
        // A null tint list keeps the drawer icons in their own colors instead of tinting them.
        navigationView.setItemIconTintList(null);
        navigationView.setBackgroundColor(navColor);
        // setThemeIcons picks the toolbar icons from AppGlobals.themeId, not from the themeId
        // parameter of this method.
        setThemeIcons();
        Menu menu = navigationView.getMenu();

        MenuItem how = menu.findItem(R.id.nav_how);

        how.setIcon(dHowRes);

        MenuItem theme = menu.findItem(R.id.nav_theme);
        theme.setIcon(dThemeRes);

        MenuItem settings = menu.findItem(R.id.nav_settings);
        settings.setIcon(dSettingsRes);

        MenuItem rate = menu.findItem(R.id.nav_rate);
        rate.setIcon(dRateRes);

        MenuItem share = menu.findItem(R.id.nav_share);
        share.setIcon(dShareRes);

        MenuItem apps = menu.findItem(R.id.nav_moreapps);
        apps.setIcon(dAppsRes);

        MenuItem help = menu.findItem(R.id.nav_help);
        help.setIcon(dHelpRes);

        MenuItem policy = menu.findItem(R.id.nav_policy);
        policy.setIcon(dPolicyRes);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(AppGlobals.actionBarColor));

        toolbar.getContext().setTheme(AppGlobals.toolbarStyleRes);
    }
    /**
     * Tints the AppCompat back arrow with the given color; SRC_ATOP keeps the arrow's shape and
     * replaces its color. The arrow is then set as the action bar's home button.
     */
    public  void styleBackButton(Context context, int color){
        Drawable upArrow = ContextCompat.getDrawable(context, R.drawable.abc_ic_ab_back_material);
        upArrow.setColorFilter(color , PorterDuff.Mode.SRC_ATOP);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(upArrow);

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
    // Trims shared text to "https://www.instagram.com/<segment>/<segment>" or returns null.
    public String extractInstagramUrl(String str){
        // The prefix is 26 characters long. Example: "see " + prefix + "p/ABC123/?x=1" is cut to
        // start at the prefix. The first "/" after the prefix is at 27, the length passes 35, and
        // the next "/" at 34 ends the result at prefix + "p/ABC123". The input must not be null.
        String url1 = "https://www.instagram.com/";
        String returnStr = null;
        logMessage(">>>str:>>>"+str);
        if(str.contains(url1)){
            returnStr = str.substring(str.indexOf(url1), str.length());
            int pos2 = returnStr.indexOf("/", url1.length());
            if (pos2 == -1) {
                // A single segment after the prefix, e.g. prefix + "user", has no second "/" and
                // gives null.
                returnStr = null;
            } else {
                // At least 9 characters must follow the prefix, counting the "/" separators;
                // prefix + "p/x" is shorter and gives null.
                if (returnStr.length() >= url1.length() + 9) {
                    int pos3 = returnStr.indexOf("/", pos2 + 1);
                    if (pos3 == -1) {
                        // With no third "/", everything to the end of the text is kept, e.g.
                        // prefix + "p/ABC123 wow" stays whole.
                        pos3 = returnStr.length();
                    }
                    returnStr = returnStr.substring(0, pos3);
                } else {
                    returnStr = null;
                }
            }
        }
        logMessage(">>>retStr:>>>"+returnStr);
        return returnStr;
    }
    /**
     * Back closes, in this order of priority: the open drawer, multi-select, then the web view.
     * Only when none applies does it show the exit dialog and open the more-apps screen.
     */
    @Override
    public void onBackPressed() {
        if (AppGlobals.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            AppGlobals.drawerLayout.closeDrawer(Gravity.LEFT);
        }
        else if (AppGlobals.selectionMode == 1) {
            controller.setSelectionMode(false);
        }
        else if (AppGlobals.webViewLayout.getVisibility() == View.VISIBLE) {
                AppGlobals.webViewLayout.setVisibility(View.GONE);
                AppGlobals.barLayout.setVisibility(View.VISIBLE);
                // Only the first back press that closes the web view re-sends the base request;
                // backPressedStage then stays 1 until onCreate resets it.
                if (AppGlobals.backPressedStage == 0) {
                    AppGlobals.backPressedStage = 1;
                    AppGlobals.thirdPartyAppReq = AppGlobals.baseRequest + "*";
                    // Clearing pendingUrlList also makes the next focus change rebuild the
                    // fragment directly instead of queueing.
                    AppGlobals.pendingUrlList = null;
                    switchFragment();

                }
            }
        else {
                showExitDialog(context);
                settings.openMoreApps(context);
        }
    }

    /**
     * When the activity is not finishing and exitDialog exists, it plays the entry animation on
     * the panel and shows the dialog. Otherwise it finishes the activity. Any exception is logged
     * and swallowed.
     */
    public void showExitDialog(Context context) {
        try {
            if (!activity.isFinishing() && exitDialog != null) {
                Log.d("KAKA", "6. >>>>>>>>>>>>>>>> Exit Native Ad is showing >>>>>>>>>>>>>>>>");
                Animation animate = AnimationUtils.loadAnimation(context, R.anim.come_up_disappear3);
                exitNativeLayout.startAnimation(animate);
                exitDialog.show();
            } else {
                Log.d("KAKA", "6. >>>>>>>>>>>>>>>> Exit Native Ad Not Loaded >>>>>>>>>>>>>>>>");
                activity.finish();
            }
        }catch (Exception e){ Log.d("KAKA","DLG PANEL EXCEPTION....");}
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller = new GalleryController(this,this);
        controller.applyLocale(this,this);
        setContentView(R.layout.activity_main);
        logMessage("OnCreate....");

        // Static fields survive a recreated activity, so the selection and dialog state is reset
        // here.
        AppGlobals.spannedTitles=null;
        int startTheme = 0;
        AppGlobals.selectionMode=0;
        AppGlobals.selectAllFlag=0;
        AppGlobals.pendingDialogState = 0;


        AppGlobals.appContext = this;
        AppGlobals.mainActivity = this;
        settings = new FancySettings();
        activity = this;
        window = this;
        context = this;
        AppGlobals.vibrator  = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // verifyPackageName may call finish(); finish does not end onCreate, so the setup below
        // still runs.
        verifyPackageName();
        AppGlobals.startupStage = 0;
        AppGlobals.backPressedStage = 0;
        // Writes the XML defaults for any preference not yet set; values already saved are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preference_settings, true);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        AppGlobals.prefs = prefs;
        AppGlobals.prefsEditor = prefsEditor;
        AppGlobals.themeId = AppGlobals.prefs.getString("layoutSelction", "1");
        // Read first, then updateAdCounter replaces fullScreenAdCount with the advanced value that
        // runStartupChecks compares.
        fullScreenAdCount = Integer.parseInt(prefs.getString("showFullScreenAd", "1"));
        updateAdCounter();
        // The guard in updateAdCounter has just been used, so it is re-armed for the next
        // onCreate.
        AppGlobals.adCounterUpdated = 0;
        AppGlobals.isFirstRun = 0;
        AppGlobals.listOrGrid = 2;
        AppGlobals.vibrateSetting = prefs.getString("vibrator_on_off", "NULL");
        AppGlobals.listOrGrid = Integer.parseInt(prefs.getString("list_or_grid_pref", "2"));
        // The tab layout has to be cached before setupNavigation, whose applyThemeColors colors
        // the tabs, and before checkStoragePermission may build the pager.
        AppGlobals.tabLayout = findViewById(R.id.tabs);
        int theme = Integer.parseInt(AppGlobals.prefs.getString("theme_radio_botton_pref", "1"));
        // Choice 4 is automatic: on each launch the hour picks dark 3 or light 1. Other choices
        // use the saved "layoutSelction".
        if (theme == 4) {
            if (isDayTime() == 0) {
                startTheme = 3;
            } else if (isDayTime() == 1) {
                startTheme = 1;
            }
        } else {
            startTheme = Integer.parseInt(AppGlobals.themeId);
        }
        setupNavigation(startTheme);
        controller.setActionBarTitles();
        checkStoragePermission(1);
        // Cached after the permission step; onBackPressed reads webViewLayout and barLayout.
        AppGlobals.webViewLayout = findViewById(R.id.webViewInsta);
        AppGlobals.webView = findViewById(R.id.webView);
        AppGlobals.barLayout = findViewById(R.id.bar_layout);
        controller.checkPromoDialogs(context,window);
        startBackgroundTask(context,activity);
    }
    /**
     * Caches the three action items in AppGlobals for the tab listener and sets their icons for
     * tabPositionTmp. It returns early if the inflated menu has no Search item, leaving the other
     * two items uncached.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        AppGlobals.searchMenuItem = menu.findItem(R.id.Search);
        if(AppGlobals.searchMenuItem == null)
            return true;
        AppGlobals.sortingMenuItem = menu.findItem(R.id.Sorting);
        AppGlobals.selectMenuItem = menu.findItem(R.id.Select);
        logMessage("onCreateOptionsMenu----->"+AppGlobals.tabPosition);
        {
            AppGlobals.searchMenuItem.setIcon(AppGlobals.searchIconRes);

                AppGlobals.sortingMenuItem.setIcon(tabPositionTmp == 0 ? AppGlobals.appsIconRes : AppGlobals.sortIconRes);

            if (tabPositionTmp == 0) {
                AppGlobals.selectMenuItem.setIcon(AppGlobals.settingsIconRes);
            } else {
                int viewMode = Integer.parseInt(AppGlobals.prefs.getString("narrow_or_wide_view_pref", "0"));
                AppGlobals.viewMode = viewMode;
                if (viewMode == 0) {
                    AppGlobals.selectMenuItem.setIcon(AppGlobals.bigViewIcon);
                } else if (viewMode == 1) {
                    AppGlobals.selectMenuItem.setIcon(AppGlobals.smallViewIcon);
                }
            }
        }
        return true;
    }

    @Override
    public void onDestroy() {
        setMuted(0);
        super.onDestroy();
    }
    /**
     * Stores the new intent, so the next focus gain reads its link through readSharedUrl; without
     * this, getIntent would keep the intent that first started the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        logMessage("onNewIntent....");
    }
    /**
     * The three slots change meaning by tab and selection mode. Search opens Instagram, or shares
     * the selection in tab 1 multi-select. Sorting opens checkAppsDialog, sorting or deletion.
     * Select opens settings, toggles the view size or toggles select-all.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        String filesToShare = "";
        if (id == R.id.Search) {
            if (!AppGlobals.vibrateSetting.equals("2")) {
                AppGlobals.vibrator.vibrate(80);
            }
            int tabPosition = AppGlobals.tabPosition;
            if(tabPosition == 0){
                openInstagram();
            }
            else if (tabPosition == 1) {
                if (AppGlobals.selectionMode == 0) {
                    openInstagram();
                } else {
                    int[] indexedPositions = AppGlobals.selectedPositions;
                    if (indexedPositions != null && indexedPositions.length != 0) {
                        for (int i = 0; i < AppGlobals.selectedPositions.length; i++) {
                            String selectedItem = AppGlobals.sortedItems[AppGlobals.selectedPositions[i]];
                            // Example: entry "x##a.mp4{b.jpg###y" gives "a.mp4{b.jpg", which is
                            // split at "{" into "a.mp4" and "b.jpg".
                            String path = selectedItem.substring(selectedItem.indexOf("##") + 2, selectedItem.indexOf("###"));
                            String[] paths = path.split("\\{");
                            for (int j = 0; j < paths.length; j++) {
                                // Every path gets mediaPath in front and ";" after it, so the
                                // example becomes mediaPath + "a.mp4;" + mediaPath + "b.jpg;".
                                filesToShare = filesToShare + AppGlobals.mediaPath+paths[j]+";";
                            }
                        }
                        controller.shareFiles(filesToShare);
                        controller.setSelectionMode(false);
                    } else
                        Toast.makeText(context, "Select Items", Toast.LENGTH_LONG).show();
                }
            }
            return true;
        }
        else if (id == R.id.Sorting) {
            if (!AppGlobals.vibrateSetting.equals("2")) {
                AppGlobals.vibrator.vibrate(80);
            }
            // In this slot tab 0 runs checkAppsDialog. Tab 1 shows the sort dialog outside selection
            // mode and deletes the selected items inside it.
            if (AppGlobals.tabPosition == 0) {
                controller.checkAppsDialog(context,window);
            }
            else if (AppGlobals.tabPosition == 1) {
                if (AppGlobals.selectionMode == 0) {
                    logMessage("Sorting...");
                    showSortingDialog();
                } else {
                    logMessage("DELETE ITEMS...");
                    logMessage("Global.indexedPositions_archive: " + AppGlobals.selectedPositions);
                    if (AppGlobals.selectedPositions != null && AppGlobals.selectedPositions.length != 0) {
                        String itemsForDeletion = "";
                        for (int i = 0; i < AppGlobals.selectedPositions.length; i++) {
                            String selectedItem = AppGlobals.sortedItems[AppGlobals.selectedPositions[i]];
                            // Whole entries are joined, each followed by "!@#@%%%%%", and passed
                            // to showConfirmDialog with flag 0.
                            itemsForDeletion = itemsForDeletion + selectedItem + "!@#@%%%%%";

                        }
                        controller.showConfirmDialog(context,itemsForDeletion, 0);
                    } else
                        Toast.makeText(context, "Select Items", Toast.LENGTH_LONG).show();
                }
            }
            return true;
        }
        else if (id == R.id.Select) {
            if (!AppGlobals.vibrateSetting.equals("2")) {
                AppGlobals.vibrator.vibrate(80);
            }
            if (AppGlobals.tabPosition == 0) {
                Intent listPref = new Intent(context, FancySettings.class);
                context.startActivity(listPref);
            }
            else if (AppGlobals.tabPosition == 1) {
                if (AppGlobals.selectionMode == 0) {
                    // Toggles the saved size between "0" and "1", and the icon shows the new mode;
                    // e.g. 0 becomes 1 with smallViewIcon.
                    int viewMode = Integer.parseInt(AppGlobals.prefs.getString("narrow_or_wide_view_pref", "0"));
                    AppGlobals.viewMode = viewMode;
                    if (viewMode == 0) {
                        AppGlobals.viewMode = 1;
                        item.setIcon(AppGlobals.smallViewIcon);
                    }
                    else if (viewMode == 1) {
                        AppGlobals.viewMode = 0;
                        item.setIcon(AppGlobals.bigViewIcon);
                    }
                    AppGlobals.prefsEditor.putString("narrow_or_wide_view_pref", "" + AppGlobals.viewMode);
                    AppGlobals.prefsEditor.commit();
                    // The cached bitmaps are dropped before loadMediaAsync runs again.
                    AppGlobals.bitmapCache = null;
                    // A fresh GalleryController reloads the media with argument 1, so the list is
                    // rebuilt for the new size.
                    new GalleryController(this,context).loadMediaAsync(1);
                }
                else if (AppGlobals.selectionMode == 1) {
                    if (AppGlobals.selectAllFlag == 0) {
                        AppGlobals.selectAllFlag = 1;
                        item.setIcon(R.drawable.ic_check_box_40dp);
                                // Select all builds a new list, then calls updateSelection for
                                // every index from 0 to totalItems - 1; the title shows the
                                // resulting count.
                                AppGlobals.selectedIds = new ArrayList<Integer>();
                                AppGlobals.selectedPositions = null;
                                for (int i = 0; i < AppGlobals.totalItems; i++) {
                                    controller.updateSelection(AppGlobals.selectedIds, i, 0, 0);
                                }

                        String title = AppGlobals.selectedIds.size() + " selected";
                        setTitleText(title);
                    }
                    else if (AppGlobals.selectAllFlag == 1) {
                        AppGlobals.selectAllFlag = 0;
                        item.setIcon(R.drawable.ic_check_box_outline_40dp);
                                // Deselect all leaves an empty list rather than null.
                                AppGlobals.selectedIds = null;
                                AppGlobals.selectedPositions = null;
                                AppGlobals.selectedIds = new ArrayList<Integer>();
                        String title = "0 selected";
                        setTitleText(title);
                    }
                    // Refreshes the list so the check marks follow the new selection.
                    AppGlobals.listAdapter.notifyDataSetChanged();
                }
            }
            return true;
        }


        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onPause() {
        Log.d("KAKA","-----------> Main: onPause() -------------->");
        super.onPause();
    }
    /**
     * Re-checks the write permission itself instead of reading grantResults, and any other request
     * code is ignored. On denial nothing runs, so the pager stays unbuilt until a later grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                initAfterPermission();
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onStop() {
        super.onStop();
        setMuted(0);
    }
    /**
     * Clears the previous request on every focus change. On gaining focus it gathers up to two
     * links, one from the intent and one from the clipboard, and either rebuilds the fragment or
     * queues the links.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        AppGlobals.thirdPartyAppReq = null;
        if (hasFocus) {
            String url1 = readSharedUrl();
            String url2 = readClipboardUrl();
            String allUrls = "";
            // Example: shared prefix + "p/AAA111" and copied prefix + "reel/BBB22" give prefix +
            // "p/AAA111*" followed by prefix + "reel/BBB22*".
            if (url1 != null || url2 != null) {
                if (url1 != null) {
                    allUrls = allUrls + url1 + "*";
                }
                if (url2 != null) {
                    allUrls = allUrls + url2 + "*";
                }
            }
            if (allUrls.length() != 0) {
                AppGlobals.thirdPartyAppReq = allUrls;
            }
            logMessage("<<< Global.thirdPartyAppReqStr >>> " + AppGlobals.thirdPartyAppReq);
            // With no download tracked, the fragment is rebuilt now with the new links.
            if(AppGlobals.thirdPartyAppReq != null && AppGlobals.pendingUrlList == null){
                switchFragment();
            }
            else if(AppGlobals.thirdPartyAppReq != null){

                logMessage("DO NOT DETACH AND ATTACH, DOWNLOAD IS ON WITHIN THE FRAGMENT");

                if(urlTimer == null){
                    startUrlTimer();
                }
                String str = "";
                // "".split("\\*") has length 1 and "a*b*c*d*" splits into 4. A batch is therefore
                // added while the queue holds at most four links, and one batch can take it past
                // four.
                if(pendingUrls.split("\\*").length <= 4){
                    pendingUrls = AppGlobals.thirdPartyAppReq + pendingUrls;
                    str = "Downloading Ongoing...\nAdded to Queue...";
                }
                else {
                    str = "Downloading Ongoing...\nQueue Filled...";
                }
                Toast.makeText(context, str, Toast.LENGTH_LONG).show();


                logMessage("+++++++newSetOfUrls:"+pendingUrls);
            }
        }
    }
    // Shows the warning toasts and closes the app when the package name is not the expected one.
    public void verifyPackageName(){
        String pkgName = getStoreInfo(3,context);
        // The array is plain ASCII, so new String gives the same characters in any default
        // charset; appVersionFlag stays 0 on a match.
        String myStr = new String(expectedStoreId);
        AppGlobals.appVersionFlag = 0;
        if(!myStr.equals(pkgName))
        {AppGlobals.appVersionFlag = 1; showWarningToasts(); finish();}
    }
    /**
     * A missing "firstTimeInstallDetection" reads as "2", and both "2" and "0" count as a first
     * run: flags are saved and the about dialog shows. The value is read before saveFirstRunFlags,
     * so a first launch never also runs checkVersionUpdate. The rating prompt starts 4 s later
     * when the counter equals adThreshold and "show_pop_up_flag" is "1".
     */
    public void runStartupChecks(){

        PreferenceManager.setDefaultValues(this, R.xml.preference_settings, true);
        SharedPreferences  prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int firstTimeInstallDetection = Integer.valueOf(prefs.getString("firstTimeInstallDetection", "2"));
        if(firstTimeInstallDetection == 0 || firstTimeInstallDetection == 2) {
            AppGlobals.isFirstRun = 1;
            saveFirstRunFlags();
            showAboutDialog(context,0);
        }
        if(firstTimeInstallDetection == 1 && versionCheckFlag == 1) {
            checkVersionUpdate();
        }
        Integer.parseInt(prefs.getString("show_popup_interval_flag", "1"));
        int adverFlag = Integer.parseInt(prefs.getString("show_pop_up_flag", "1"));
        // openRatingStore sets "show_pop_up_flag" to "0", so after a three-to-five star rating
        // this prompt no longer starts.
        if (fullScreenAdCount == adThreshold && adverFlag == 1) {
            RatePromptTimer ratePrompt = new RatePromptTimer(4000, 1000);
            ratePrompt.start();
        }
    }
    /**
     * Only theme ids "1" and "3" have icon sets; for any other id the icon fields keep their
     * earlier values, which are 0 before any set.
     */
    public void setThemeIcons(){
        if(AppGlobals.themeId.equals("1")){
            logMessage("snocIemehTteg_()-1");
            AppGlobals.searchIconRes = R.drawable.insta_35;
            AppGlobals.shareIconRes = R.drawable.ic_share_black_30dp;
            AppGlobals.appsIconRes = R.drawable.ic_apps_black_30dp;
            AppGlobals.sortIconRes = R.drawable.ic_sort_40dp;
            AppGlobals.deleteIconRes = R.drawable.ic_delete_black_30dp;
            AppGlobals.settingsIconRes = R.drawable.ic_settings_black_30dp;
            AppGlobals.bigViewIcon = R.drawable.ic_view_big_black_30dp;
            AppGlobals.smallViewIcon = R.drawable.ic_view_small_black_30dp;
            AppGlobals.checkboxOutlineIcon = R.drawable.ic_check_box_outline_40dp;
            AppGlobals.checkboxIcon = R.drawable.ic_check_box_40dp;

        }
        else if(AppGlobals.themeId.equals("3")){
            logMessage("snocIemehTteg_()-3");
            AppGlobals.searchIconRes = R.drawable.insta_35_bt;
            AppGlobals.shareIconRes = R.drawable.ic_share_black_30dp_bt;
            AppGlobals.appsIconRes = R.drawable.ic_apps_black_30dp_bt;
            AppGlobals.sortIconRes = R.drawable.ic_sort_40dp_bt;
            AppGlobals.deleteIconRes = R.drawable.ic_delete_black_30dp_bt;
            AppGlobals.settingsIconRes = R.drawable.ic_settings_black_30dp_bt;
            AppGlobals.bigViewIcon = R.drawable.ic_view_big_black_30dp_bt;
            AppGlobals.smallViewIcon = R.drawable.ic_view_small_black_30dp_bt;
            AppGlobals.checkboxOutlineIcon = R.drawable.ic_check_box_outline_40dp_bt;
            AppGlobals.checkboxIcon = R.drawable.ic_check_box_40dp_bt;

        }
    }
    /**
     * Resets the four options to the surface color, then marks the one matching "sorting_pref".
     * The default "2" marks the descending option, and an unknown value leaves all four plain. It
     * works only while the sorting dialog's views are assigned.
     */
    public void updateSortingHighlight(){
        ascView.setBackgroundColor(AppGlobals.surfaceColor);
        descView.setBackgroundColor(AppGlobals.surfaceColor);
        aToZView.setBackgroundColor(AppGlobals.surfaceColor);
        ztoAView.setBackgroundColor(AppGlobals.surfaceColor);
        int pref = Integer.parseInt(prefs.getString("sorting_pref","2"));
        TextView view = null;
        if(pref == 1){
            view = ascView;
        }
        else if(pref == 2){
            view = descView;
        }
        else if(pref == 3){
            view = aToZView;
        }
        else if(pref == 4){
            view = ztoAView;
        }
        else
            return;
        view.setBackgroundResource(R.drawable.option_rectangle);
    }
    /**
     * Commits before refreshing, so updateSortingHighlight reads the value just saved.
     */
    public void saveSortingPref(String key,String value){
        prefsEditor.putString(key, value);
        prefsEditor.commit();
        updateSortingHighlight();
    }
    /**
     * Expects five ":"-separated fields; fewer throws ArrayIndexOutOfBoundsException and a
     * non-number throws NumberFormatException.
     */
    public void updateStarImages(String val){
        String[] valArr = val.split(":");
        if(Integer.parseInt(valArr[0]) == 1)
            ratingStar1.setImageResource(R.drawable.ic_star_filled_58);
        else
            ratingStar1.setImageResource(R.drawable.ic_star_border_58);
        if(Integer.parseInt(valArr[1]) == 1)
            ratingStar2.setImageResource(R.drawable.ic_star_filled_58);
        else
            ratingStar2.setImageResource(R.drawable.ic_star_border_58);
        if(Integer.parseInt(valArr[2]) == 1)
            ratingStar3.setImageResource(R.drawable.ic_star_filled_58);
        else
            ratingStar3.setImageResource(R.drawable.ic_star_border_58);
        if(Integer.parseInt(valArr[3]) == 1)
            ratingStar4.setImageResource(R.drawable.ic_star_filled_58);
        else
            ratingStar4.setImageResource(R.drawable.ic_star_border_58);
        if(Integer.parseInt(valArr[4]) == 1)
            ratingStar5.setImageResource(R.drawable.ic_star_filled_58);
        else
            ratingStar5.setImageResource(R.drawable.ic_star_border_58);
    }
    /**
     * A one-shot 150 ms delay. onFinish applies pendingTheme unless the activity is finishing,
     * then clears it so the next dialog starts with nothing pending.
     */
    public class ThemeChangeTimer extends CountDownTimer {
        public ThemeChangeTimer(long startTime, long interval) {
            super(startTime, interval);
        }
        @Override
        public void onFinish() {
            if (!isFinishing()) {
                applyTheme(pendingTheme);
                pendingTheme = null;
            }
        }
        @Override
        public void onTick(long millisUntilFinished) {
        }
    }
    /**
     * After its delay it shows the thanks toast twice, closes the rating dialog and opens the
     * store; openRatingStore also turns the automatic prompt off.
     */
    public class StarRatingTimer extends CountDownTimer {
        public StarRatingTimer(long startTime, long interval) {
            super(startTime, interval);
        }
        @Override
        public void onFinish() {
            Toast.makeText(ratingContext, ratingContext.getResources().getString(R.string.sameRatingStars) + "  :-) :-) :-) ", Toast.LENGTH_LONG).show();
            Toast.makeText(ratingContext, ratingContext.getResources().getString(R.string.sameRatingStars) + "  :-) :-) :-) ", Toast.LENGTH_LONG).show();
            ratingDialog.dismiss();
            openRatingStore(ratingContext);
            return;
        }
        @Override
        public void onTick(long millisUntilFinished) {
        }
    }
    /**
     * Delays the rating dialog by its start time, 4 s from runStartupChecks; showRatingDialog
     * itself skips a finishing activity.
     */
    public class RatePromptTimer extends CountDownTimer {
        public RatePromptTimer(long startTime, long interval) {
            super(startTime, interval);
        }
        @Override
        public void onFinish() {
            showRatingDialog(MainActivity.this, context);
        }
        @Override
        public void onTick(long millisUntilFinished) {
        }
    }
    /**
     * Builds InstaGetPost under the external storage root, then Media and tmp inside it. The
     * parent comes first because File.mkdir creates only one level. The paths are stored in
     * AppGlobals with a trailing "/" even when mkdir fails, and failures are only logged.
     */
    public void createStorageDirs(){
        String root = Environment.getExternalStorageDirectory().toString();
        File dir = new File(root, AppGlobals.dirName);
        if(!dir.exists()){
            boolean successCreation = dir.mkdir();
            if(!successCreation)
                logMessage(">>> Failed to create directory <<<");
        }
        File myDir = new File(root+"/"+AppGlobals.dirName, AppGlobals.mediaDirName);
        AppGlobals.mediaPath = myDir.getPath()+"/";
        if(!myDir.exists()){
            boolean successCreation = myDir.mkdir();
            if(!successCreation)
                logMessage(">>> Failed to create directory <<<");
        }
        File tempDir = new File(root+"/"+AppGlobals.dirName, AppGlobals.tempDirName);
        AppGlobals.tempPath = tempDir.getPath()+"/";
        if(!tempDir.exists()){
            boolean successCreation = tempDir.mkdir();
            if(!successCreation)
                logMessage(">>> Failed to create directory <<<");
        }
    }
    /**
     * Turns off both rating-prompt flags first, then opens the store picked by storeName. When
     * that store's app is missing, it falls back to the web page from getStoreInfo(1).
     */
    public void openRatingStore(Context context) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putString("show_pop_up_flag", "0");
            prefsEdit.putString("show_popup_interval_flag", "0");
            prefsEdit.commit();
            if(storeName.equals("google")){
                try {
                    // The market link is limited to the Play Store package;
                    // ActivityNotFoundException from a missing app leads to the web page instead.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setPackage("com.android.vending");
                    intent.setData(Uri.parse("market://details?id=" + getStoreInfo(3,context)));
                    context.startActivity(intent);
                    return;
                } catch (ActivityNotFoundException e) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getStoreInfo(1,context))));
                    return;
                }
            }
            else if(storeName.equals("samsung")){
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://ProductDetail/" + getStoreInfo(3,context))));
                    return;
                } catch (ActivityNotFoundException e) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getStoreInfo(1,context))));
                    return;
                }
            }
            else if(storeName.equals("amazon")){
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" +getStoreInfo(3,context))));
                    return;
                } catch (ActivityNotFoundException e) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getStoreInfo(1,context))));
                    return;
                }
            }
            else
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getStoreInfo(1,context))));
            return;
    }
    /**
     * Leaves blank lines and a dashed frame for the user's text, then appends the FAQ address.
     */
    public String buildFeedbackBody(Context context){
        String br = "\n\n\n\n--------------------------------------------------------\n";
        String feedBackBody  = br + "Please write your feedback here...\n" + "--------------------------------------------------------\n\n\n";
        return feedBackBody + "FAQs:-"+"\n"+"www.mystudio.example/InstaDownloader.html"+"\n\n\n";
    }
    /**
     * Posts the toast to the UI thread, so callers on background threads can use it.
     */
    public void showToastOnUi(final String message, final Context context){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Theme id "1" or "3" picked in the theme dialog and not yet applied; null means there is
     * nothing to apply.
     */
    String pendingTheme = null;
}
