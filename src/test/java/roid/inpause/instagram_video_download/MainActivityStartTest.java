/*
 * Starts MainActivity once, as on a first install, and checks what the user sees first. That
 * covers the action bar title and subtitle, the two tabs in order, the media and temp folders it
 * creates, and the intro dialog.
 */
package roid.inpause.instagram_video_download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The start: toolbar, drawer, tabs, folders and the intro dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void firstStartShowsTitlesTabsFoldersAndIntro() {
        // Both storage permissions are granted before the activity is built, so start-up runs with
        // them already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper runs the work posted during start-up, so the intro dialog is
        // shown before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("DownReels", activity.getSupportActionBar().getTitle().toString());
        assertEquals("By: Orbiton", activity.getSupportActionBar().getSubtitle().toString());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("INSTAGRAM", tabs.getTabAt(0).getText().toString());
        assertEquals("DOWNLOADS", tabs.getTabAt(1).getText().toString());
        assertTrue(new File(MainActivity.AppGlobals.mediaPath).isDirectory());
        assertTrue(new File(MainActivity.AppGlobals.tempPath).isDirectory());
        // Both paths end with a slash, and the Media and tmp folders sit side by side under
        // InstaGetPost.
        assertTrue(MainActivity.AppGlobals.mediaPath.endsWith("InstaGetPost/Media/"));
        assertTrue(MainActivity.AppGlobals.tempPath.endsWith("InstaGetPost/tmp/"));

        // The newest dialog is the intro, and its R.id.faq text is the R.string.important string.
        Dialog intro = ShadowDialog.getLatestDialog();
        assertTrue(intro.isShowing());
        TextView title = intro.findViewById(R.id.faq);
        assertEquals(activity.getString(R.string.important), title.getText().toString());
    }
}
