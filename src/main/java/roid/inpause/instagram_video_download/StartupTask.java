/*
 * Holds the three references until onPostExecute, which runs on the UI thread after the background
 * step and passes them to MainActivity.createExitNativeDialog.
 */
package roid.inpause.instagram_video_download;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

/**
 * Background start-up work that MainActivity.onCreate starts. When it is done it builds the exit
 * dialog on the UI thread, so that back can show it. The exit dialog's strip was made for a
 * native ad from an ad service; no ad is loaded here and the strip stays empty.
 */
public class StartupTask extends AsyncTask<Object, Void, Void> {
    private final MainActivity mainActivity;
    private final Activity activity;
    private final Context context;

    public StartupTask(MainActivity mainActivity, Activity activity, Context context) {
        this.mainActivity = mainActivity;
        this.activity = activity;
        this.context = context;
    }

    @Override
    protected Void doInBackground(Object... params) {
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Skips the dialog when the activity is already finishing, so nothing is built for a
        // closing window.
        if (!activity.isFinishing()) {
            mainActivity.createExitNativeDialog(context, activity);
        }
    }
}
