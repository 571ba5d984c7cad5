/*
 * Each AppDriver is one app session. The constructor resets leftover static state, grants storage
 * permission and starts the stub server before it builds MainActivity, so the activity finds both
 * ready. download and settle then run the looper through DeviceStandIn until the Instagram tab
 * shows no download running and no links queued. close stops the server. The static helpers set up
 * installed apps, stored dates and the local clock for single tests.
 */
package roid.inpause.instagram_video_download;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.EditText;
import android.widget.Toast;

import instagramstub.InstagramStubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app as a user would, for the start and the tests: MainActivity with storage permission
 * granted, the Instagram stand-in serving stubs/posts, and the device's part done by DeviceStandIn.
 */
final class AppDriver implements AutoCloseable {
    /**
     * Serves the post pages under stubs/posts, relative to the working directory.
     */
    InstagramStubServer stub = new InstagramStubServer(new File("stubs/posts"));
    final MainActivity activity;

    AppDriver() throws Exception {
        freshProcess();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        stub.start();
        // setup() runs create, start and resume, so onCreate's permission check sees the grant
        // above.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets DeviceStandIn run for 300 before returning, so work queued during start-up gets its
        // turn.
        DeviceStandIn.runFor(300);
    }

    /**
     * Robolectric keeps static fields between tests; a new process starts with their defaults
     * (AppGlobals, and FileProvider's roots, which hold the previous test's storage folder).
     */
    static void freshProcess() throws ReflectiveOperationException {
        // sCache is FileProvider's private static map of path roots; clearing it makes the next
        // FileProvider call read the roots again for the new storage folder.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        for (java.lang.reflect.Field field : MainActivity.AppGlobals.class.getDeclaredFields()) {
            // Fields ending in DirName, and dirName itself, keep their values; every other static
            // field is set back to 0, false or null according to its type.
            if (!field.getName().endsWith("DirName") && !field.getName().equals("dirName")) {
                field.set(null, field.getType() == int.class ? (Object) 0 : field.getType() == boolean.class ? (Object) false : null);
            }
        }
    }

    InstaDownloadFragment instagramTab() {
        for (Object fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof InstaDownloadFragment) {
                return (InstaDownloadFragment) fragment;
            }
        }
        // Null until the tab's fragment is attached, which needs the tabs and so the storage
        // grant; settle and the edited download use the result without a check.
        return null;
    }

    /** Types the link into the URL field, taps the download button and lets the app finish. */
    void download(String link) throws Exception {
        EditText urlInput = activity.findViewById(R.id.urlInput);
        urlInput.setText(link);
        activity.findViewById(R.id.instaDownBtn).performClick();
        // Returns only once settle sees the tab idle.
        settle();
    }

    /** As download(link), with the post page changed by edit before the app reads it. */
    void download(String link, java.util.function.UnaryOperator<String> edit) throws Exception {
        ((EditText) activity.findViewById(R.id.urlInput)).setText(link);
        activity.findViewById(R.id.instaDownBtn).performClick();
        // Marking the page as loaded and rendering the edited text by hand takes the place of the
        // load that settle would finish, so the app reads the changed page.
        instagramTab().pageLoaded = 1;
        DeviceStandIn.runFor(300);
        DeviceStandIn.render(edit.apply(DeviceStandIn.lastPage(stub.baseUrl())));
        settle();
    }

    /** Runs the app, finishing each post page it loads, until no download runs or is queued. */
    void settle() throws Exception {
        // Each poll first completes any page load the tab is waiting on, then checks that
        // downloadState is 0 and pendingUrlList is null, giving up after 30000.
        DeviceStandIn.runUntil(() -> {
            try {
                DeviceStandIn.finishPageLoad(instagramTab(), stub.baseUrl());
            } catch (java.io.IOException e) {
                // Wrapped as unchecked because the supplier cannot throw IOException.
                throw new IllegalStateException(e);
            }
            return instagramTab().downloadState == 0 && MainActivity.AppGlobals.pendingUrlList == null;
        }, 30000);
        // A further 600 lets work posted as the download ends also run before the caller inspects
        // the screen.
        DeviceStandIn.runFor(600);
    }

    String mediaData() {
        // The stored download records, or an empty string when none have been saved yet.
        return MainActivity.AppGlobals.prefs.getString("media_data", "");
    }

    List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            try {
                Object shadow = Shadow.extract(toast);
                // Robolectric's toast shadow keeps the text in a private field named text, read
                // here by reflection; if that field cannot be found, this throws
                // IllegalStateException.
                java.lang.reflect.Field text = shadow.getClass().getDeclaredField("text");
                text.setAccessible(true);
                texts.add(String.valueOf(text.get(shadow)));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return texts;
    }

    /** An app installed on the device whose activity answers the action (and scheme), as the package manager knows it. */
    static void install(String pkg, String action, String category, String scheme) {
        // The component is named pkg plus ".Main"; with its filter, the package manager resolves
        // matching intents to this package, which tests using checkActivities rely on.
        android.content.ComponentName component = new android.content.ComponentName(pkg, pkg + ".Main");
        android.content.IntentFilter filter = new android.content.IntentFilter(action);
        filter.addCategory(category);
        // A null scheme leaves the filter without data, as a launcher entry needs.
        if (scheme != null) filter.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    static void installWhatsApp() {
        // A MAIN/LAUNCHER entry is what getLaunchIntentForPackage resolves, so the promo and
        // onStatusDialogClosed find the app.
        install("com.whatsapp", android.content.Intent.ACTION_MAIN, android.content.Intent.CATEGORY_LAUNCHER, null);
    }

    /** The date N days back as the app stores install_date (dd/MM/yyyy). */
    static String daysAgo(int days) {
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.add(java.util.Calendar.DAY_OF_YEAR, -days);
        // Uses the default time zone, so an earlier clockAt call shifts which day this returns.
        return new java.text.SimpleDateFormat("dd/MM/yyyy").format(day.getTime());
    }

    /**
     * Sets the device's local time to hour:minute (and 30 s) through its time zone: the app reads the
     * hour with Calendar/SimpleDateFormat, which Robolectric's clock does not reach. Tests restore the zone.
     */
    static void clockAt(int hour, int minute) {
        long day = 24 * 3600 * 1000L;
        // The offset is the wanted time of day minus the current UTC time, modulo one day; for
        // example, wanting 12:00:30 when UTC is 10:00:30 gives two hours.
        long offset = Math.floorMod(hour * 3600 * 1000L + minute * 60 * 1000L + 30 * 1000L - System.currentTimeMillis(), day);
        // Offsets over half a day become negative, keeping the zone between -12 and +12 hours; for
        // example, 20 hours becomes -4 hours.
        java.util.TimeZone.setDefault(new java.util.SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "device"));
    }

    @Override
    public void close() {
        // Called by the launcher's try-with-resources and the tests' @After, so the server stops
        // even when a run fails.
        stub.stop();
    }
}
