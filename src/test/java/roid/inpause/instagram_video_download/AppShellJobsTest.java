/*
 * Each test starts a fresh app session through AppDriver and acts as a user would: clicking views,
 * tapping drawer items and pressing back. It checks the results through Robolectric shadows:
 * started intents, shown dialogs, toasts, vibration, preferences and view colours. Shared helpers
 * read the next started activity, the latest dialog and the default preferences. stop closes the
 * driver and restores the time zone and locale, which clockAt and the language setting change.
 */
package roid.inpause.instagram_video_download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;
import java.time.Duration;
import java.util.Locale;
import java.util.TimeZone;

/** Permission, toolbar, settings, theme, drawer, back, start-up prompts, "Our app" rows (the package check: PackageCheckTest). */
@RunWith(RobolectricTestRunner.class)
public class AppShellJobsTest {
    /**
     * The session under test and its activity; start replaces both.
     */
    AppDriver app;
    MainActivity a;

    /**
     * The zone and locale as they were when the test object was built, restored after each test.
     */
    final TimeZone zone = TimeZone.getDefault();
    final Locale locale = Locale.getDefault();

    @After
    public void stop() {
        if (app != null) app.close();
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    void start() throws Exception {
        // Closing first stops the previous stub server before the new session starts its own,
        // which a restart within one test needs.
        if (app != null) app.close();
        app = new AppDriver();
        a = app.activity;
        assertFalse(a.isFinishing()); // under its own package name the package check passes
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    static Intent next() {
        // Each call removes and returns the oldest started-activity intent not yet taken, so tests
        // read intents in order, and null once none are left.
        return shadowOf(context()).getNextStartedActivity();
    }

    static Dialog dialog() {
        // The most recently shown dialog, which may have been dismissed since; tests check
        // isShowing separately.
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static boolean vibrated() {
        return shadowOf((Vibrator) context().getSystemService(Vibrator.class)).isVibrating();
    }

    /** The screen's frames for ms of the clock: drawing moves the drawer's slide along, as on a device. */
    void frames(long ms) {
        View root = a.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws one frame and advances the main looper 16 ms per step, so frames(500) draws 32
        // frames.
        for (long t = 0; t < ms; t += 16) {
            root.draw(new Canvas(screen));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** Taps a drawer item; tells whether the tap vibrated. */
    boolean drawer(int item) {
        // Resetting the vibrator shadow keeps a vibration from an earlier tap from counting for
        // this one.
        ShadowVibrator.reset();
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return vibrated();
    }

    @Test
    public void storagePermissionIsRequestedExplainedAndGrantedIntoFoldersAndTabs() throws Exception {
        // No grant is made here, so the first start must request both storage permissions with
        // request code 1 and build no tabs.
        AppDriver.freshProcess();
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(first).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[1]);
        assertEquals(0, ((TabLayout) first.findViewById(R.id.tabs)).getTabCount());

        // After a decline the next start explains first; its button asks again.
        shadowOf(context().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        AppDriver.freshProcess();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        Dialog info = dialog();
        assertEquals("INFO", text(info, R.id.faq));
        assertTrue(text(info, R.id.msg).startsWith("1. \"WRITE_EXTERNAL_STORAGE\" Permission is needed"));
        assertEquals("I UNDERSTAND", text(info, R.id.cancelbtn));
        info.findViewById(R.id.cancelbtn).performClick();
        assertFalse(info.isShowing());
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(context()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The shadow does not answer a permission request by itself, so the test grants both and
        // delivers the result; the app then makes both folders and the two tabs.
        activity.onRequestPermissionsResult(1, shadowOf(activity).getLastRequestedPermission().requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        DeviceStandIn.runFor(300);
        assertTrue(new File(MainActivity.AppGlobals.mediaPath).isDirectory());
        assertTrue(new File(MainActivity.AppGlobals.tempPath).isDirectory());
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
    }

    @Test
    public void instagramTabToolbarOpensInstagramTheAppsDialogAndSettings() throws Exception {
        start();
        // The button with id Sorting opens the apps dialog; its cancel button starts the publisher
        // search in the store app.
        a.findViewById(R.id.Sorting).performClick();
        Dialog apps = dialog();
        assertEquals(a.getString(R.string.appsBtnOption1), text(apps, R.id.how1));
        assertEquals(a.getString(R.string.appsBtnOption3), text(apps, R.id.cancelbtn));
        apps.findViewById(R.id.cancelbtn).performClick();
        // checkActivities is still off, so the shadow records the store-app intent even though no
        // store app is installed.
        assertEquals("market://search?q=pub:Orbiton", next().getDataString());
        DeviceStandIn.runFor(1500);
        // The dialog is checked only after time has passed, since it is not closed at the moment
        // of the tap.
        assertFalse(apps.isShowing());

        a.findViewById(R.id.Select).performClick();
        assertEquals(FancySettings.class.getName(), next().getComponent().getClassName());

        // Instagram opens by package when installed, else its store page in the store app, else on the web.
        shadowOf(context()).checkActivities(true);
        // With checkActivities on, only installed handlers resolve; with just an https browser
        // present, the app's first choices fail and the web store page opens.
        AppDriver.install("com.android.chrome", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "https");
        a.findViewById(R.id.Search).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.instagram.android", next().getDataString());
        // A market handler lets the store-app intent resolve, so it now wins over the web page.
        AppDriver.install("com.android.vending", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "market");
        a.findViewById(R.id.Search).performClick();
        assertEquals("market://details?id=com.instagram.android", next().getDataString());
        // Once the Instagram package handles https, the app's package-targeted intent resolves and
        // is started first.
        AppDriver.install("com.instagram.android", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "https");
        a.findViewById(R.id.Search).performClick();
        Intent opened = next();
        assertEquals("com.instagram.android", opened.getPackage());
        assertEquals("https://www.instagram.com/", opened.getDataString());
    }

    @Test
    public void ourAppRowsOpenTheirStorePageInTheStoreAppElseOnTheWeb() throws Exception {
        start();
        // With only a browser installed, a row falls back to its web store page.
        shadowOf(context()).checkActivities(true);
        AppDriver.install("com.android.chrome", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "https");
        a.findViewById(R.id.twitBtn).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.twitter_video_download", next().getDataString());

        // After the store app is installed, every row opens its listing there; rows and app names
        // are paired by index, so instaBtn goes with whatsapp_status_download.
        AppDriver.install("com.android.vending", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "market");
        int[] rows = {R.id.instaBtn, R.id.faceBtn, R.id.twitBtn};
        String[] apps = {"whatsapp_status_download", "facebook_video_download", "twitter_video_download"};
        for (int i = 0; i < rows.length; i++) {
            a.findViewById(rows[i]).performClick();
            Intent store = next();
            assertEquals("com.android.vending", store.getPackage());
            assertEquals("market://details?id=com.example." + apps[i], store.getDataString());
        }
    }

    @Test
    public void settingsTurnVibrationOffAndSetTheLanguageAtTheNextStart() throws Exception {
        start();
        a.findViewById(R.id.Select).performClick();
        // Builds the settings screen from the intent the app itself started, as a user would reach
        // it.
        FancySettings settings = Robolectric.buildActivity(FancySettings.class, next()).setup().get();
        ListPreference vibration = (ListPreference) settings.findPreference("vibrator_on_off");
        ListPreference language = (ListPreference) settings.findPreference("manualLangSelection");
        // Defaults: vibration "1", under which drawer taps vibrate, and language "100", under
        // which the app stays English.
        assertEquals("1", vibration.getValue());
        assertEquals("100", language.getValue());
        assertTrue(drawer(R.id.nav_moreapps));
        assertEquals("en", a.getResources().getConfiguration().getLocales().get(0).getLanguage());

        vibration.setValue("2"); // what the list's "Off" does
        language.setValue("1"); // "Spanish"
        // setValue writes to the default preferences at once; a new session is needed to see both
        // values take effect.
        start();
        assertFalse(drawer(R.id.nav_moreapps));
        assertEquals("es", a.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void themeDialogAppliesTheChoiceAfterOkOnlyAndKeepsItAtTheNextStart() throws Exception {
        start();
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(1).select();
        drawer(R.id.nav_theme);
        Dialog theme = dialog();
        assertTrue(((CompoundButton) theme.findViewById(R.id.radio1)).isChecked());
        theme.findViewById(R.id.radio2).performClick();
        // The current theme's toggle is kept so that after the change the test can show it no
        // longer follows the drawer.
        ActionBarDrawerToggle lightToggle = MainActivity.AppGlobals.drawerToggle;
        theme.findViewById(R.id.okbtn).performClick();
        assertFalse(theme.isShowing());
        DeviceStandIn.runFor(300);
        // Dark is stored as "3" under both keys; the radio3 choice later stores "4" under the
        // radio key.
        assertEquals("3", prefs().getString("layoutSelction", ""));
        assertEquals("3", prefs().getString("theme_radio_botton_pref", ""));
        assertDark(true);
        assertEquals(1, ((TabLayout) a.findViewById(R.id.tabs)).getSelectedTabPosition());
        // The drawer and the tabs answer through the new theme's listeners alone.
        DrawerLayout layout = a.findViewById(R.id.drawer_layout);
        layout.openDrawer(Gravity.START, false);
        // Opening the drawer leaves the old toggle's arrow at progress 0, so the old theme's
        // drawer listener is gone.
        assertEquals(0, lightToggle.getDrawerArrowDrawable().getProgress(), 0);
        layout.closeDrawer(Gravity.START, false);
        // Clearing the log lets the count below cover only this one tab change.
        ShadowLog.clear();
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(0).select();
        // Exactly one tab-change log starting with ">>>$$" under tag AKAK means only one tab
        // listener answered.
        assertEquals(1, ShadowLog.getLogsForTag("AKAK").stream().filter(log -> log.msg.startsWith(">>>$$")).count());

        // Light then Cancel changes nothing, neither then nor at the next OK.
        drawer(R.id.nav_theme);
        dialog().findViewById(R.id.radio1).performClick();
        dialog().findViewById(R.id.cancelbtn).performClick();
        // Dark is still checked on reopening, so Cancel did not keep the Light choice.
        drawer(R.id.nav_theme);
        assertTrue(((CompoundButton) dialog().findViewById(R.id.radio2)).isChecked());
        dialog().findViewById(R.id.okbtn).performClick();
        DeviceStandIn.runFor(300);
        assertEquals("3", prefs().getString("layoutSelction", ""));
        assertDark(true);

        // A restart reads the stored theme, so the screen stays dark.
        start();
        assertDark(true);
        // With choice "4" the clock decides: noon applies light, and a restart at 22:00 gives
        // dark.
        AppDriver.clockAt(12, 0);
        drawer(R.id.nav_theme);
        dialog().findViewById(R.id.radio3).performClick();
        dialog().findViewById(R.id.okbtn).performClick();
        DeviceStandIn.runFor(300);
        assertEquals("4", prefs().getString("theme_radio_botton_pref", ""));
        assertDark(false);
        AppDriver.clockAt(22, 0);
        start();
        assertDark(true);
    }

    void assertDark(boolean dark) {
        // Each pair is the dark colour and then the light one for one surface: toolbar, status
        // bar, tabs, drawer and the dialogs' surface colour.
        assertEquals(dark ? 0xFF212B34 : 0xFFFFFFFF, ((ColorDrawable) a.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals(dark ? 0xFF0D1C23 : 0xFFE61A5F, a.getWindow().getStatusBarColor());
        assertEquals(dark ? 0xFF212B34 : 0xFFFFFFFF, ((ColorDrawable) a.findViewById(R.id.tabs).getBackground()).getColor());
        assertEquals(dark ? 0xFF0E1B23 : 0xFFFFFFFF, ((ColorDrawable) a.findViewById(R.id.nav_view).getBackground()).getColor());
        assertEquals(dark ? 0xFF343F45 : 0xFFFFFFFF, MainActivity.AppGlobals.surfaceColor); // the dialogs' colour
    }

    @Test
    public void drawerItemsOpenTheirPartsVibrateAndCloseTheDrawer() throws Exception {
        start();
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(1).select();
        DrawerLayout layout = a.findViewById(R.id.drawer_layout);
        layout.openDrawer(Gravity.START);
        // Drawing frames lets the drawer's slide finish, both before the tap and before the
        // checks.
        frames(500);
        assertTrue(drawer(R.id.nav_how));
        frames(500);
        assertFalse(layout.isDrawerOpen(Gravity.START));
        assertEquals(0, ((TabLayout) a.findViewById(R.id.tabs)).getSelectedTabPosition());
        // The how-to item shows test_layout; its no-media button launches Instagram through a
        // launcher entry, and the understand button hides the layout again.
        assertEquals(View.VISIBLE, a.findViewById(R.id.test_layout).getVisibility());
        AppDriver.install("com.instagram.android", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
        a.findViewById(R.id.noMediaBtn).performClick();
        assertEquals("com.instagram.android", next().getComponent().getPackageName());
        a.findViewById(R.id.understandBtn).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.test_layout).getVisibility());

        assertTrue(drawer(R.id.nav_rate));
        // A two-star rating shows the supportSuccess toast and closes the dialog at once.
        dialog().findViewById(R.id.star2).performClick();
        assertEquals(a.getString(R.string.supportSuccess), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog().isShowing());
        assertTrue(drawer(R.id.nav_rate));
        Dialog rating = dialog();
        rating.findViewById(R.id.star4).performClick();
        // Stars up to the tapped one are filled and the later ones stay empty, checked by the
        // resource each drawable was created from.
        assertEquals(R.drawable.ic_star_filled_58, shadowOf(((ImageButton) rating.findViewById(R.id.star4)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_star_border_58, shadowOf(((ImageButton) rating.findViewById(R.id.star5)).getDrawable()).getCreatedFromResId());
        // A four-star rating closes after a delay, shows the sameRatingStars toast, stores
        // show_pop_up_flag "0" and opens the app's store listing.
        DeviceStandIn.runFor(400);
        assertFalse(rating.isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(a.getString(R.string.sameRatingStars)));
        assertEquals("0", prefs().getString("show_pop_up_flag", ""));
        assertEquals("market://details?id=" + a.getPackageName(), next().getDataString());

        assertTrue(drawer(R.id.nav_share));
        // The started intent is the chooser; the share itself is its EXTRA_INTENT.
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("DownReels\nhttps://play.google.com/store/apps/details?id=" + a.getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(drawer(R.id.nav_moreapps));
        assertEquals("market://search?q=pub:Orbiton", next().getDataString());
        assertTrue(drawer(R.id.nav_policy));
        assertEquals("https://www.mystudio.example/privacy-policy/downloader/policy.html", next().getDataString());

        assertTrue(drawer(R.id.nav_help));
        Dialog help = dialog();
        assertEquals(a.getString(R.string.text1), text(help, R.id.text1));
        // Each help link starts a view intent for its address, in tap order; the last one,
        // pairingTxt55, starts an email chooser instead.
        help.findViewById(R.id.writeToUs00).performClick();
        assertEquals("https://www.youtube.com/watch?v=vLHqAQBqpI8/", next().getDataString());
        help.findViewById(R.id.writeToUs000).performClick();
        assertEquals("https://www.mystudio.example/InstaDownloader.html#faq", next().getDataString());
        help.findViewById(R.id.pairingTxt44).performClick();
        assertEquals("https://www.mystudio.example/", next().getDataString());
        help.findViewById(R.id.pairingTxt55).performClick();
        for (int link : new int[] {R.id.writeToUs000, R.id.pairingTxt44, R.id.pairingTxt55}) // tapped links lose their pressed colour
            assertEquals(0, ((ColorDrawable) help.findViewById(link).getBackground()).getColor());
        Intent mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("help@mystudio.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The mail body must equal buildFeedbackBody for this activity.
        assertEquals(a.buildFeedbackBody(a), mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backClosesDrawerLeavesSelectionThenAsksToExit() throws Exception {
        start();
        DrawerLayout layout = a.findViewById(R.id.drawer_layout);
        // The menu key toggles the drawer: the first press opens it and the second closes it.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        frames(500);
        assertTrue(layout.isDrawerOpen(Gravity.START));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        frames(500);
        assertFalse(layout.isDrawerOpen(Gravity.START));
        layout.openDrawer(Gravity.START);
        frames(500);
        // With the drawer open, back only closes it and the activity stays.
        a.onBackPressed();
        frames(500);
        assertFalse(layout.isDrawerOpen(Gravity.START));

        app.download("https://www.instagram.com/p/PhotoPost1/");
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(1).select();
        DeviceStandIn.runFor(300);
        // A long press on row 0 starts selection mode, shown in the title as the count selected.
        MainActivity.AppGlobals.listView.getOnItemLongClickListener().onItemLongClick(MainActivity.AppGlobals.listView, null, 0, 0);
        assertEquals("1 selected", a.getSupportActionBar().getTitle().toString());
        // Back in selection mode ends it and restores the app title without showing the exit
        // dialog.
        a.onBackPressed();
        assertEquals("DownReels", a.getSupportActionBar().getTitle().toString());
        assertFalse(dialog().isShowing());

        // Only a back press with nothing left to undo shows the exit dialog; its cancel button
        // keeps the app, and its exit button finishes it.
        a.onBackPressed();
        Dialog exit = dialog();
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.cancelBtn).performClick();
        assertFalse(exit.isShowing());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        exit.findViewById(R.id.exitBtn).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void startupShowsIntroRatingOnTheNinthCountAndWhatsAppPromo() throws Exception {
        start();
        // The first start shows the important dialog and stores "1" under both the first-install
        // and the version keys.
        assertEquals(a.getString(R.string.important), text(dialog(), R.id.faq));
        assertEquals("1", prefs().getString("firstTimeInstallDetection", ""));
        assertEquals("1", prefs().getString("versionDetection", ""));

        // A stored count of 8 becomes 9 at the next start, the count on which the rating prompt
        // appears after a delay rather than at once.
        prefs().edit().putString("showFullScreenAd", "8").commit();
        start();
        assertEquals("9", prefs().getString("showFullScreenAd", ""));
        // No star button yet, because the rating dialog is not the latest one until the delay has
        // passed.
        assertNull(dialog().findViewById(R.id.star1));
        DeviceStandIn.runFor(1500);
        assertTrue(dialog().isShowing());
        dialog().findViewById(R.id.star5).performClick();
        DeviceStandIn.runFor(400);
        // Five stars open the store listing after a short delay.
        assertEquals("market://details?id=" + a.getPackageName(), next().getDataString());
        // Rated: the prompt does not come back at the next ninth count.
        Dialog rated = dialog();
        // After a rating, reaching 9 again shows no new dialog, so the latest dialog is still the
        // rated one.
        prefs().edit().putString("showFullScreenAd", "8").commit();
        start();
        DeviceStandIn.runFor(1500);
        assertEquals(rated, dialog());

        AppDriver.installWhatsApp();
        // With WhatsApp installed and an install date 21 days back, the promo dialog appears at
        // start after a delay.
        prefs().edit().putString("install_date", AppDriver.daysAgo(21)).commit();
        start();
        assertNull(dialog().findViewById(R.id.howToSetStatus));
        DeviceStandIn.runFor(1500);
        Dialog promo = dialog();
        // Braces are stripped from the string resource before comparing, since the dialog shows
        // the text without them.
        assertEquals(a.getString(R.string.status0_1).replaceAll("[{}]", ""), text(promo, R.id.howText0));
        promo.findViewById(R.id.howToSetStatus).performClick();
        // The how-to button opens a video through the vnd.youtube scheme.
        assertEquals("vnd.youtube:A92WBpWAo0C", next().getDataString());
        promo.findViewById(R.id.cancelbtn).performClick();
        // Cancel launches WhatsApp through its launcher intent, and the dialog closes after a
        // delay.
        assertEquals("com.whatsapp", next().getComponent().getPackageName());
        DeviceStandIn.runFor(1000);
        assertFalse(promo.isShowing());
    }
}
