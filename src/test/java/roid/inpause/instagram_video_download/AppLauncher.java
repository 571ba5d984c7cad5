/*
 * main passes the links to a JUnit test run under Robolectric through a system property, runs it
 * with JUnitCore, prints any failure traces and exits 0 only on success. The inner Screen test
 * builds one AppDriver and downloads the links one after another. After each step it prints the
 * toolbar, tabs, strip, download rows, recent names, open dialogs, new toasts and folder contents.
 * At the end it writes a picture of the screen.
 */
package roid.inpause.instagram_video_download;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start (not a test): launches MainActivity under Robolectric with storage permission
 * granted and the Instagram stand-in (stubs/) serving stubs/posts, types each link given as an
 * argument into the URL field, taps the download button, does the WebView's part
 * (DeviceStandIn), lets the app finish and prints what the screen shows.
 */
public class AppLauncher {
    public static void main(String[] args) {
        // Robolectric loads Screen in its own class loader: the links go through a property.
        System.setProperty("launcher.links", String.join(" ", args).trim());
        // runClasses blocks until Screen's test has finished, so the exit code reflects its
        // result.
        Result result = JUnitCore.runClasses(Screen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // System.exit ends the JVM even if threads started during the run are still alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {
        /**
         * Number of toasts already printed, so each step prints only the toasts that are new since
         * the previous one.
         */
        int toastsSeen = 0;

        @Test
        public void run() throws Exception {
            try (AppDriver app = new AppDriver()) {
                DeviceStandIn.runFor(1200);
                print(app, "start");
                String links = System.getProperty("launcher.links", "");
                // An empty property gives no links, because splitting an empty string would yield
                // one empty link.
                for (String link : links.isEmpty() ? new String[0] : links.split("\\s+")) {
                    app.download(link);
                    print(app, link);
                }
                // Runs after all links, so the picture shows the final state.
                saveScreen(app.activity);
            }
        }

        void print(AppDriver app, String step) {
            MainActivity activity = app.activity;
            System.out.println("==== " + step);
            System.out.println("Toolbar: " + activity.getSupportActionBar().getTitle() + " / " + activity.getSupportActionBar().getSubtitle());
            TabLayout tabs = activity.findViewById(R.id.tabs);
            List<String> tabTitles = new ArrayList<>();
            for (int i = 0; i < tabs.getTabCount(); i++) {
                tabTitles.add(String.valueOf(tabs.getTabAt(i).getText()));
            }
            System.out.println("Tabs: " + tabTitles + " (selected " + tabs.getSelectedTabPosition() + ")");
            View strip = activity.findViewById(R.id.dataViewStrip);
            // The strip is printed only when the layout has it and it is visible.
            if (strip != null && strip.getVisibility() == View.VISIBLE) {
                System.out.println("Strip: " + texts(strip));
            }
            ListView list = MainActivity.AppGlobals.listView;
            if (list != null && list.getAdapter() != null) {
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    // getView with a null convertView builds a fresh row view for each position.
                    View row = list.getAdapter().getView(i, null, list);
                    View badge = row.findViewById(R.id.identifier);
                    // The badge name comes from the record's first character, read as an index
                    // into mediaTypeIcons; for example, a record "1###..." picks mediaTypeIcons[1]
                    // and prints that resource's entry name. Rows with a hidden badge print no
                    // badge.
                    String kind = badge.getVisibility() != View.VISIBLE ? "" : row.getContext().getResources()
                            .getResourceEntryName(MainActivity.AppGlobals.mediaTypeIcons[Integer.parseInt(MainActivity.AppGlobals.sortedItems[i].substring(0, 1))]);
                    System.out.println("Download row " + i + ": " + texts(row) + (kind.isEmpty() ? "" : " [badge " + kind + "]"));
                }
            }
            if (MainActivity.AppGlobals.recentNames != null) {
                System.out.println("Recent: " + String.join(", ", MainActivity.AppGlobals.recentNames));
            }
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // getShownDialogs keeps every dialog ever shown, so only those still showing are
                // printed.
                if (dialog.isShowing()) {
                    System.out.println("Dialog: " + texts(dialog.getWindow().getDecorView()));
                }
            }
            List<String> toasts = app.toasts();
            // Starts at toastsSeen; for example, with 2 already seen and 3 shown, only the third
            // is printed.
            for (int i = toastsSeen; i < toasts.size(); i++) {
                System.out.println("Toast: " + toasts.get(i).replace("\n", " "));
            }
            toastsSeen = toasts.size();
            for (String folder : new String[] {MainActivity.AppGlobals.mediaPath, MainActivity.AppGlobals.tempPath}) {
                // A null folder, or a missing directory for which File.list returns null, prints
                // nothing; names are sorted so the output is stable.
                String[] names = folder == null ? null : new File(folder).list();
                if (names != null) {
                    java.util.Arrays.sort(names);
                    System.out.println("Files in " + folder + ": " + String.join(", ", names));
                }
            }
        }

        static String texts(View view) {
            List<String> out = new ArrayList<>();
            collect(view, out);
            return String.join(" | ", out);
        }

        static void collect(View view, List<String> out) {
            // Returning before the recursion skips a hidden view together with all of its
            // children.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            // Buttons are TextViews too, so their labels are collected; empty texts are left out
            // and newlines become spaces so each text stays on one line.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.add(((TextView) view).getText().toString().replace("\n", " "));
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    collect(((ViewGroup) view).getChildAt(i), out);
                }
            }
        }

        static void saveScreen(MainActivity activity) {
            try {
                View root = activity.getWindow().getDecorView();
                // Each side is at least 1 because createBitmap throws on a zero size, as for a
                // window that has not been laid out.
                Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                // target is relative to the working directory, and mkdirs does nothing when it
                // already exists.
                new File("target").mkdirs();
                try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Screen saved to target/screen.png");
            } catch (Exception | LinkageError e) {
                System.out.println("No screen picture: " + e);
            }
        }
    }
}
