/*
 * Behaves as a plain RobolectricTestRunner except for one build property: the path of the resource
 * package, which getBuildSystemApiProperties points at resources-repackaged.ap_.
 */
package roid.inpause.instagram_video_download;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.util.Properties;

/**
 * Runs the app as built under another package name: the build makes resources-repackaged.ap_ with
 * aapt --rename-manifest-package, as someone repackaging the app would, and Robolectric loads that
 * package instead of resources.ap_.
 */
public class RepackagedAppRunner extends RobolectricTestRunner {
    static final String PACKAGE = "roid.inpause.repackaged";

    public RepackagedAppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties properties = new Properties();
        // All of the parent's properties are copied first, so every other build setting stays as
        // it is.
        properties.putAll(super.getBuildSystemApiProperties());
        // Only the file name within the path changes. If the property is absent, getProperty gives
        // null and replace throws.
        properties.setProperty("android_resource_apk",
                properties.getProperty("android_resource_apk").replace("resources.ap_", "resources-repackaged.ap_"));
        return properties;
    }
}
