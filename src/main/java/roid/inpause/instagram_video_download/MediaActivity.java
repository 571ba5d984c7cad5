/*
 * Builds a vertical gallery at run time, adding views to the layout's container in list order.
 * Each name gets either a video player followed by a duration label, or an image view. The title
 * is the post record's text between its first "###" and "####" markers.
 */
package roid.inpause.instagram_video_download;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows one post's files, in order, from the names that GalleryController.checkMediaFiles left in
 * AppGlobals.itemPaths: images in an ImageView, videos in a VideoView with their duration from
 * AppGlobals.itemDurationTexts. "pos" is the row in sortedItems, or -1 with the record in "entry".
 */
public class MediaActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media);

        int pos = getIntent().getIntExtra("pos", -1);
        // With a position, the record comes from the sorted list, so pos must be a valid index;
        // with -1 the caller must pass the record, or entry is null and the next line throws.
        String entry = pos == -1 ? getIntent().getStringExtra("entry") : MainActivity.AppGlobals.sortedItems[pos];
        // Example: for "1###name####rest", indexOf gives 1 and 8, so the title is substring(4, 8),
        // "name".
        setTitle(entry.substring(entry.indexOf("###") + 3, entry.indexOf("####")));

        LinearLayout container = findViewById(R.id.mediaContainer);
        String[] names = MainActivity.AppGlobals.itemPaths;
        for (int i = 0; i < names.length; i++) {
            String path = MainActivity.AppGlobals.mediaPath + names[i];
            if (names[i].endsWith(".mp4")) {
                VideoView videoView = new VideoView(this);
                videoView.setMediaController(new MediaController(this));
                videoView.setVideoPath(path);
                // Videos get the full width and a fixed height of 600 pixels; images size
                // themselves from their bitmap through adjustViewBounds.
                container.addView(videoView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 600));
                TextView duration = new TextView(this);
                // Durations use the same index i as the names, so itemDurationTexts must be at
                // least as long as itemPaths.
                duration.setText(MainActivity.AppGlobals.itemDurationTexts[i]);
                container.addView(duration);
            } else {
                ImageView imageView = new ImageView(this);
                imageView.setAdjustViewBounds(true);
                // decodeFile loads the full-size image here in onCreate and returns null for an
                // unreadable file, which leaves the view empty.
                imageView.setImageBitmap(BitmapFactory.decodeFile(path));
                container.addView(imageView);
            }
        }
    }
}
