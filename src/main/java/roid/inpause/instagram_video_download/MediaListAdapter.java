/*
 * Binds each record of MainActivity.globals.sortedItems to a row showing a thumbnail, a media-type
 * badge, a duration, the uploader's name and icon, and a description with coloured hashtags. The
 * row count is globals.totalItems, so sortedItems must hold at least that many records. getView
 * splits the record into marker-delimited fields and looks up bitmaps in the shared caches by user
 * name and file name. It draws the menu button as an overflow icon or a checkbox according to
 * globals.selectionMode. Coloured descriptions are built once per position and cached in
 * globals.spannedTitles by highlightHashtags. The adapter's own GalleryController handles menu
 * taps and selection toggles.
 */
package roid.inpause.instagram_video_download;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Arrays;

public class MediaListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    int itemLayout;
    Activity activity;
    Context context;
    GalleryController controller;

    /**
     * mainContext is only handed to the controller; the inflater comes from the activity's system
     * service.
     */
    public MediaListAdapter(Context mainContext, Activity a, int layout, int defaultImageRes) {
        inflater = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemLayout = layout;
        this.activity = a;
        this.context = mainContext;
        controller = new GalleryController(a,context);
    }

    /**
     * Returns the description for a row with each run starting at a '#' coloured accentBlue,
     * building the spans only the first time a position is asked for.
     */
    public SpannableString highlightHashtags(int position,String description)
    {
        SpannableString string;

        // The cache is rebuilt when totalItems changes or a sort or reload has cleared it
        // (sortMedia and reloadMediaList set it to null). Entries are keyed by position alone.
        if(MainActivity.globals.spannedTitles==null || MainActivity.globals.itemCount!=MainActivity.globals.totalItems) {
            MainActivity.globals.itemCount = MainActivity.globals.totalItems;

            MainActivity.globals.spannedTitles = new SpannableString[MainActivity.globals.totalItems];
            Arrays.fill(MainActivity.globals.spannedTitles, null);
        }

        // A filled slot is returned as is, even if the description passed now differs from the one
        // it was built from.
        if(MainActivity.globals.spannedTitles[position] == null) {
            MainActivity.globals.spannedTitles[position] = new SpannableString(description);

            //find all items with hashtags and apply coloured spans for them...

            int startIndex, endIndex;
            String searchTag = "#";

            //Find the first occurrence of the "#" char
            startIndex = description.indexOf(searchTag);
            int highlightColour = MainActivity.globals.accentBlue;

            /**
             * If there are no more characters to be read, so break the loop
             */
            while (startIndex >= 0) {
                // A span ends at the next space or at the end of the text, so punctuation or a
                // line break after a tag is coloured too. For "hi #cat #dog", the spans cover 3 to
                // 7 and 8 to 12.
                int temp = description.indexOf(" ", startIndex);
                if (temp == -1)
                    endIndex = description.length();
                else
                    endIndex = temp;
                MainActivity.globals.spannedTitles[position].setSpan(
                        new ForegroundColorSpan(highlightColour),
                        startIndex,
                        endIndex,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );

                /**
                 * Find the next hashtag
                 */
                startIndex = description.indexOf(searchTag, startIndex + 1);
            }

            // Both branches return the instance stored in the array, so later changes to it would
            // show in every row bound to this position.
            string = MainActivity.globals.spannedTitles[position];
        }
        else{
            //reuse highlighted description
            string = MainActivity.globals.spannedTitles[position];
        }

        return string;
    }
    @Override
    public int getCount() {
        return MainActivity.globals.totalItems;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the record; code that needs the data reads
        // sortedItems directly.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int viewIndex, View view, ViewGroup parent) {

        ViewHolder holder;
        // A recycled row keeps its ViewHolder as the tag, so findViewById runs only when a row is
        // first inflated.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(itemLayout, null);

            holder.thumbnail = view.findViewById(R.id.mediaThumbnail);
            holder.identifier = view.findViewById(R.id.identifier);
            holder.menuIcon = view.findViewById(R.id.menuIcon);
            holder.profileIcon = view.findViewById(R.id.profileIcon);
            holder.profileName = view.findViewById(R.id.profileName);
            holder.description = view.findViewById(R.id.des);
            holder.duration = view.findViewById(R.id.videoDuration);
            holder.dataStrip = view.findViewById(R.id.dataViewStrip);
            holder.profileIconLayout = view.findViewById(R.id.profileIconLayout1);

            view.setTag(holder);
        } else {

            holder = (ViewHolder)view.getTag();
        }

        // Each field is cut at the first occurrence of its marker, so no field may contain those
        // characters before its own end marker, and a missing marker makes substring throw. For
        // "2$0:15$$#a.mp4###bob####hi***" this yields media type 2, duration 0:15, file a.mp4, user
        // bob and description hi.
        String item = MainActivity.globals.sortedItems[viewIndex];

        String username = item.substring(
        item.indexOf("###") + 3,
                item.indexOf("####"));

        String description = item.substring(
                item.indexOf("####") + 4,
                item.indexOf("***"));

        String fileName = item.substring(
                item.indexOf("#") + 1,
                item.indexOf("##"));

        String mediaType = item.substring(
                0,
                item.indexOf("$"));

        // parseInt throws NumberFormatException if the text before the first '$' is not an
        // integer.
        int identifierIndex = Integer.parseInt(mediaType);

        String videoDuration = item.substring(
                item.indexOf("$") + 1,
                item.indexOf("$$"));

        // The listener is replaced on each bind, so a recycled row's button acts on its current
        // viewIndex and not on the row it showed before.
        holder.menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (MainActivity.globals.selectionMode==0) {
                    controller.showItemMenu(view, MainActivity.globals.sortedItems[viewIndex]);
                } else {
                    controller.toggleSelection(viewIndex);
                }
            }
        });

        Bitmap targetImage;
        // Either cache may be null or lack the key; both cases fall back to the placeholder, so a
        // recycled row never keeps the previous row's picture.
        if(MainActivity.globals.bitmapCache != null && (targetImage = MainActivity.globals.bitmapCache.get(username))!=null)
        {
            holder.profileIcon.setImageBitmap(targetImage);
        }
        else {
            holder.profileIcon.setImageResource(R.drawable.ic_person_pink_100dp);
        }
        if(MainActivity.globals.thumbnailCache != null && (targetImage = MainActivity.globals.thumbnailCache.get(fileName))!=null)
        {
            holder.thumbnail.setImageBitmap(targetImage);
        }
        else {
            holder.thumbnail.setImageResource(R.drawable.ic_default_image);
        }

        // A leading number above 0 picks the drawable at that index in mediaTypeIcons, so it
        // must be inside that array. A value of 0 or less hides the badge.
        if(identifierIndex>0) {
            holder.identifier.setVisibility(View.VISIBLE);
            holder.identifier.setImageResource(MainActivity.globals.mediaTypeIcons[identifierIndex]);
        }
        else{
            holder.identifier.setVisibility(View.GONE);
        }
        // The value "%" in the duration slot means no duration; the text view is then hidden.
        if(!videoDuration.equals("%")) {
            holder.duration.setVisibility(View.VISIBLE);
            holder.duration.setText(videoDuration);
        } else{
            holder.duration.setVisibility(View.GONE);
        }

        holder.profileName.setText(username);

        //highlight hashtags in description text
        SpannableString string = highlightHashtags(viewIndex,Html.fromHtml(description).toString());

        // The description is HTML-decoded before highlighting, so span offsets and the cached text
        // both refer to the decoded string.
        holder.description.setText(string);

        // In selection mode the box is drawn empty unless viewIndex appears somewhere in
        // selectedPositions; a null array leaves every box empty.
        if(MainActivity.globals.selectionMode==0)
        {
            holder.menuIcon.setImageDrawable(MainActivity.globals.overflowIcon);
        }
        else{
            holder.menuIcon.setImageResource(R.drawable.ic_check_box_outline_40dp);

            if(MainActivity.globals.selectedPositions!=null)
            {
                for(int i=0;i<MainActivity.globals.selectedPositions.length;i++)
                {
                    if (MainActivity.globals.selectedPositions[i] == viewIndex) {
                        holder.menuIcon.setImageResource(R.drawable.ic_check_box_40dp);
                    }
                }
            }
        }
        holder.dataStrip.setBackgroundResource(MainActivity.globals.rippleRes);
        holder.profileIconLayout.setBackgroundResource(MainActivity.globals.buttonBackgroundRes);
        holder.description.setTextColor(MainActivity.globals.secondaryTextColor);
        holder.profileName.setTextColor(MainActivity.globals.toolbarTitleColor);

        holder.position = viewIndex;

        return view;

    }

    class ViewHolder {

        ImageView thumbnail;
        ImageView identifier;
        LinearLayout dataStrip;
        ImageView menuIcon;
        ImageView profileIcon;
        RelativeLayout profileIconLayout;
        TextView profileName;
        TextView description;
        TextView duration;
        int position;

    }
}
