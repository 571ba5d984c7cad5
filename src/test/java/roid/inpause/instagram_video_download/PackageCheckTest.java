/*
 * Starts MainActivity with resources whose manifest package has been renamed, loaded through
 * RepackagedAppRunner. It checks that the app notices the foreign package name, shows its warning
 * and finishes at once.
 */
package roid.inpause.instagram_video_download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** The package check: started under another package name, the app warns and closes. */
@RunWith(RepackagedAppRunner.class)
public class PackageCheckTest {
    @Test
    public void underAnotherPackageNameTheAppWarnsAndFinishes() throws Exception {
        AppDriver.freshProcess();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Confirms that the runner's renamed package really took effect, so the finish below comes
        // from the package check.
        assertEquals(RepackagedAppRunner.PACKAGE, activity.getPackageName());
        assertTrue(activity.isFinishing());
        assertEquals(3, ShadowToast.shownToastCount()); // the warning, three times: its two lines
        // The warning text holds a blank line between its two lines.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("\n\n"));
    }
}
