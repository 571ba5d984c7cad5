/*
 * Checks MainActivity's start-up rules, one path per test. The pure helpers (extractInstagramUrl,
 * isDayTime, getStoreInfo) are called on an activity that was never started. The ad counter,
 * version check and promo dialogs are checked through full starts instead. start() first writes
 * chosen values into the default SharedPreferences and then launches a fresh AppDriver, so each
 * test sets up the record of earlier launches it needs. Dialogs and toasts are read back from
 * Robolectric's shadows, and the time zone changed for the clock tests is restored after each
 * test.
 */
package roid.inpause.instagram_video_download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

/** The rules that downloads, shared links, theme, drawer and start-up prompts rest on, one test a path, grouped by rule. */
@RunWith(RobolectricTestRunner.class)
public class StartupRulesTest {
    /**
     * Holds the default time zone at construction; stop() restores it because AppDriver.clockAt
     * sets the clock through the zone.
     */
    final TimeZone zone = TimeZone.getDefault();
    AppDriver app;

    @After
    public void stop() {
        TimeZone.setDefault(zone);
        if (app != null) app.close();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts the app after the given launches' record: key, value, key, value... */
    MainActivity start(String... stored) throws Exception {
        // Every start counts as a repeat launch of version 1 unless the given pairs override these
        // keys. They can, because a later put of the same key wins.
        SharedPreferences.Editor editor = prefs().edit().putString("firstTimeInstallDetection", "1").putString("versionDetection", "1");
        // Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < stored.length; i += 2) editor.putString(stored[i], stored[i + 1]);
        editor.commit();
        // A second start in one test closes the first app, so only one app is live at a time.
        if (app != null) app.close();
        app = new AppDriver();
        return app.activity;
    }

    static MainActivity bare() {
        // The activity is built but not created, so onCreate never runs. Only methods that need no
        // start-up state can be called on it.
        return Robolectric.buildActivity(MainActivity.class).get();
    }

    // extractInstagramUrl

    @Test
    public void extractInstagramUrl_textWithoutTheInstagramPrefixGivesNull() {
        // Plain http without www is not taken as an Instagram address.
        assertNull(bare().extractInstagramUrl("see http://instagram.com/p/PhotoPost1/"));
    }

    @Test
    public void extractInstagramUrl_noSlashAfterTheFirstSegmentGivesNull() {
        assertNull(bare().extractInstagramUrl("https://www.instagram.com/nature_lover"));
    }

    @Test
    public void extractInstagramUrl_tooShortGivesNull() {
        // This fails on length: the post code "ab" leaves the URL too short.
        assertNull(bare().extractInstagramUrl("https://www.instagram.com/p/ab"));
    }

    @Test
    public void extractInstagramUrl_cutsBeforeTheText_andAfterTheSecondSegment() {
        // Text before the address is dropped, and the cut falls at the slash after "PhotoPost1",
        // which also removes the query.
        assertEquals("https://www.instagram.com/p/PhotoPost1", bare().extractInstagramUrl("Look https://www.instagram.com/p/PhotoPost1/?igsh=x"));
    }

    @Test
    public void extractInstagramUrl_withoutAThirdSlashKeepsTheRest() {
        // With no slash after the second segment nothing is cut, so trailing text such as " wow"
        // stays.
        assertEquals("https://www.instagram.com/reel/VideoPost1 wow", bare().extractInstagramUrl("https://www.instagram.com/reel/VideoPost1 wow"));
    }

    // isDayTime: the device's clock is set through its time zone (AppDriver.clockAt)

    @Test
    public void isDayTime_dayFrom700To1859() {
        // Day runs from 7:00 to 18:59 inclusive and gives 1; 6:59, 19:00 and midnight give 0.
        AppDriver.clockAt(7, 0);
        assertEquals(1, bare().isDayTime());
        AppDriver.clockAt(18, 59);
        assertEquals(1, bare().isDayTime());
    }

    @Test
    public void isDayTime_nightAt659From1900AndAtMidnight() {
        AppDriver.clockAt(6, 59);
        assertEquals(0, bare().isDayTime());
        AppDriver.clockAt(19, 0);
        assertEquals(0, bare().isDayTime());
        AppDriver.clockAt(0, 0);
        assertEquals(0, bare().isDayTime());
    }

    // updateAdCounter: once a start, 1..10

    @Test
    public void updateAdCounter_countsUpOnceAStart() throws Exception {
        // Each start adds one to the stored counter, so 3 becomes 4.
        start("showFullScreenAd", "3");
        assertEquals("4", prefs().getString("showFullScreenAd", ""));
    }

    @Test
    public void updateAdCounter_wrapsFromTenToOne() throws Exception {
        // 10 wraps to 1, so the counter stays within 1 to 10.
        start("showFullScreenAd", "10");
        assertEquals("1", prefs().getString("showFullScreenAd", ""));
    }

    // getStoreInfo's flags

    @Test
    public void getStoreInfo_flag1IsTheStoreListing() {
        assertEquals("https://play.google.com/store/apps/details?id=roid.inpause.instagram_video_download",
                bare().getStoreInfo(1, RuntimeEnvironment.getApplication()));
    }

    @Test
    public void getStoreInfo_flag2IsTheAppName() {
        assertEquals("DownReels", bare().getStoreInfo(2, RuntimeEnvironment.getApplication()));
    }

    @Test
    public void getStoreInfo_flag3IsThePackageName() {
        assertEquals("roid.inpause.instagram_video_download", bare().getStoreInfo(3, RuntimeEnvironment.getApplication()));
    }

    @Test
    public void getStoreInfo_otherFlagsGiveNull() {
        // Flags other than 1, 2 and 3 give null; 0 is the case shown here.
        assertNull(bare().getStoreInfo(0, RuntimeEnvironment.getApplication()));
    }

    // checkVersionUpdate: stored versionDetection against the app's version code (1)

    @Test
    public void checkVersionUpdate_afterAnUpgradeShowsTheNotesOnceAndResetsTheCounters() throws Exception {
        // A stored version of 0, below the app's 1, counts as an upgrade. The notes dialog shows,
        // the stored version becomes 1, and both counters end at "1". So showFullScreenAd is not
        // the 6 that a plain count-up from 5 would give.
        MainActivity activity = start("versionDetection", "0", "showFullScreenAd", "5", "show_popup_interval_flag", "0");
        Dialog notes = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.updatedFetD).toUpperCase(), ((TextView) notes.findViewById(R.id.faq)).getText().toString());
        assertTrue(((TextView) notes.findViewById(R.id.text1)).getText().toString().startsWith("- App UI is Redesigned"));
        assertEquals("1", prefs().getString("versionDetection", ""));
        assertEquals("1", prefs().getString("showFullScreenAd", ""));
        assertEquals("1", prefs().getString("show_popup_interval_flag", ""));

        // A second start now finds version 1 stored and shows no further dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        app.close();
        app = new AppDriver();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void checkVersionUpdate_sameVersionShowsNothing() throws Exception {
        start();
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void checkVersionUpdate_olderAppThanStoredAsksToUpdate() throws Exception {
        // A stored version above the app's own triggers an update request by toast and shows no
        // dialog.
        start("versionDetection", "5");
        assertEquals("Please update to new version...", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }

    // checkPromoDialogs' day steps (the first, past 20 days, is in AppShellJobsTest's start-up prompts)

    Dialog promoAfter(int days, String... stored) throws Exception {
        // install_date is added as the last pair, after the caller's pairs, using the days-ago
        // date as formatted by AppDriver.daysAgo.
        String[] all = java.util.Arrays.copyOf(stored, stored.length + 2);
        all[stored.length] = "install_date";
        all[stored.length + 1] = AppDriver.daysAgo(days);
        // Only dialogs shown during this start are searched, so earlier ones in the same test are
        // ignored.
        int before = ShadowDialog.getShownDialogs().size();
        start(all);
        // The search below only sees dialogs that have been shown by the time runFor(1500)
        // returns.
        DeviceStandIn.runFor(1500);
        for (Dialog dialog : ShadowDialog.getShownDialogs().subList(before, ShadowDialog.getShownDialogs().size())) {
            // The promo is the dialog that has an R.id.howToSetStatus view; null is returned when
            // none appeared.
            if (dialog.findViewById(R.id.howToSetStatus) != null) return dialog;
        }
        return null;
    }

    static String step(Dialog promo) {
        return ((TextView) promo.findViewById(R.id.howText0)).getText().toString();
    }

    static String text(int id) {
        // Braces are removed from the resource string before it is compared with the step text.
        return RuntimeEnvironment.getApplication().getString(id).replaceAll("[{}]", "");
    }

    @Test
    public void checkPromoDialogs_noneWithoutWhatsApp() throws Exception {
        // Without WhatsApp installed there is no promo even at day 71, and statusSet stays unset
        // or "no".
        assertNull(promoAfter(71));
        assertEquals("no", prefs().getString("statusSet", "no"));
    }

    @Test
    public void checkPromoDialogs_firstStartRecordsTodayAsTheInstallDate() throws Exception {
        AppDriver.installWhatsApp();
        start();
        // With no install_date stored, the first start records today.
        assertEquals(AppDriver.daysAgo(0), prefs().getString("install_date", ""));
    }

    @Test
    public void checkPromoDialogs_noneUpToDay20() throws Exception {
        AppDriver.installWhatsApp();
        assertNull(promoAfter(20));
        assertEquals("no", prefs().getString("statusSet", "no"));
    }

    @Test
    public void checkPromoDialogs_secondPastDay40AfterTheFirst() throws Exception {
        AppDriver.installWhatsApp();
        // Day 41 with statusSet set to yes gives the second promo, whose first step is status0_3,
        // and it sets websiteSet.
        assertEquals(text(R.string.status0_3), step(promoAfter(41, "statusSet", "yes")));
        assertEquals("yes", prefs().getString("websiteSet", ""));
    }

    @Test
    public void checkPromoDialogs_thirdPastDay70AfterBoth_thenNoMore() throws Exception {
        AppDriver.installWhatsApp();
        // Day 71 with both flags set gives the third promo, status0_2, and it sets usersSet.
        assertEquals(text(R.string.status0_2), step(promoAfter(71, "statusSet", "yes", "websiteSet", "yes")));
        assertEquals("yes", prefs().getString("usersSet", ""));
        // The prefs kept from the start above hold all three flags set, so a further start at day
        // 71 shows nothing.
        assertNull(promoAfter(71));
    }
}
