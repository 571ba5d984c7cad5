/*
 * Serves two roles: as an activity it only inflates the preference screen, and as a plain object
 * its helpers start other apps from whatever Context or Activity the caller passes. Because of
 * that second role the helpers never rely on the object's own activity state. Store targets try
 * the store app first and fall back to the web page when starting that intent throws.
 */
package roid.inpause.instagram_video_download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen (vibration and language, from preference_settings). The app also creates it
 * with new FancySettings() for the share, more-apps and dialog follow-up actions, which only use
 * the context they are given.
 */
public class FancySettings extends PreferenceActivity {
    /**
     * Publisher name added to both the store-app search query and the web fallback, so changing it
     * moves both targets together.
     */
    static final String MAKER_NAME = "Orbiton";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PreferenceActivity keeps these values in the default SharedPreferences, which the tests
        // read back through PreferenceManager.getDefaultSharedPreferences.
        addPreferencesFromResource(R.xml.preference_settings);
    }

    /**
     * Shares the app's name and its store link as plain text.
     */
    public void shareApp(Context context, Activity activity, int flag) {
        // The cast throws ClassCastException unless the activity is a MainActivity, since
        // getStoreInfo lives there.
        MainActivity mainActivity = (MainActivity) activity;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, mainActivity.getStoreInfo(2, context));
        // The subject is the store info for 2; the body is that same text, a newline, then the
        // info for 1, which the tests see as the app name above its store link.
        intent.putExtra(Intent.EXTRA_TEXT, mainActivity.getStoreInfo(2, context) + "\n" + mainActivity.getStoreInfo(1, context));
        // The started intent is the chooser, with the send intent carried inside it as
        // EXTRA_INTENT.
        activity.startActivity(Intent.createChooser(intent, "Share via"));
    }

    /**
     * Opens the maker's page in the store app, else on the web.
     */
    public void openMoreApps(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + MAKER_NAME));
            // Pinning the package makes startActivity throw when no store app can take the intent,
            // and the catch turns that into the web fallback.
            intent.setPackage("com.android.vending");
            startFrom(context, intent);
        } catch (Exception e) {
            // Any exception leads here, not only a missing activity; a failure of this second
            // start is not caught and reaches the caller.
            startFrom(context, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=" + MAKER_NAME)));
        }
    }

    public void onAppsDialogClosed(Context context) {
        openMoreApps(context);
    }

    /**
     * After the promo dialog, which only shows when WhatsApp is installed: opens WhatsApp.
     */
    public void onStatusDialogClosed(Context context, Activity activity, int status) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.whatsapp");
        if (intent != null) {
            activity.startActivity(intent);
        }
    }

    private void startFrom(Context context, Intent intent) {
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK or the
        // platform throws; an activity context keeps the caller's task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
