/*
 * Lists recently used profiles as rows with a picture and a name. When the cache is null or has no
 * bitmap for a name, the row shows a placeholder person icon. Rows are recycled through a
 * ViewHolder kept as the view tag, and their colours and backgrounds come from resources held in
 * globals.
 */
package roid.inpause.instagram_video_download;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Adapter over MainActivity.globals.recentNames. getCount reads its length, so recentNames must be set
 * before the adapter is attached. Each entry is both the fullSizeCache key and the displayed name.
 */
public class RecentProfilesAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    int itemLayout;

    /**
     * Only the activity, for its inflater, and the layout id are kept.
     */
    public RecentProfilesAdapter(Activity a, int layout, int defaultImageRes) {
        inflater = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemLayout = layout;
    }

    @Override
    public int getCount() {
        return MainActivity.globals.recentNames.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the name; callers index recentNames themselves.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int viewIndex, View view, ViewGroup parent) {

        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(itemLayout, null);

            holder.item = view.findViewById(R.id.recentLayoutItem);
            holder.profileIconLayout = view.findViewById(R.id.profileIconLayout1);
            holder.profileImage = view.findViewById(R.id.profileImage);
            holder.profileName = view.findViewById(R.id.profileName);
            view.setTag(holder);
        } else {

            holder = (ViewHolder)view.getTag();
        }

        // The image's view id becomes the row position, replacing its layout id; this holder still
        // reaches the view because it keeps a direct reference.
        holder.profileImage.setId(viewIndex);

        String item = MainActivity.globals.recentNames[viewIndex];

        Bitmap targetImage;

        if(MainActivity.globals.fullSizeCache != null && (targetImage = MainActivity.globals.fullSizeCache.get(item))!=null)
        {
            holder.profileImage.setImageBitmap(targetImage);
        }
        else {
            // Resetting to the placeholder stops a recycled row from keeping the previous
            // profile's picture.
            holder.profileImage.setImageResource(R.drawable.ic_person_pink_100dp);
        }

        holder.profileName.setText(item);

        holder.item.setBackgroundResource(MainActivity.globals.rippleNoStrokeRes);
        holder.profileIconLayout.setBackgroundResource(MainActivity.globals.buttonBackgroundRes);
        holder.profileName.setTextColor(MainActivity.globals.iconTintColor);

        holder.position = viewIndex;

        return view;

    }

    class ViewHolder {

        LinearLayout item;
        RelativeLayout profileIconLayout;
        ImageView profileImage;
        TextView profileName;
        int position;
    }
}
