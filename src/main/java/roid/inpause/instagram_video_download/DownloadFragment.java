/*
 * Shows the downloads tab, a list of saved media whose rows the user can open or select.
 * onCreateView inflates the layout and stores the list and grid views in the shared
 * MainActivity.globals. It then attaches the click handlers, styles the list divider, creates a
 * GalleryController and asks it to load the media. The click handlers read the shared
 * selectionMode and sortedItems at tap time, so they act on whatever state the controller and
 * adapter currently keep in globals.
 */
package roid.inpause.instagram_video_download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

/**
 * Fragment showing the list of downloaded media.
 */
public class DownloadFragment extends Fragment {
    /**
     * activity, context and controller are all set in onCreateView, so loadArchive and the row
     * listeners work only after that has run.
     */
    Activity activity;
    Context context;
    GalleryController controller;

    /** The root view of this fragment. */
    View rootView = null;

    /**
     * Create a new instance of DownloadFragment, passing the given values
     * as its arguments.
     */
    public static DownloadFragment newInstance(int num,int num2, String str) {
        // The three values are stored under the keys param1, param2 and param3; for example,
        // TabsPagerAdapter passes 1, 2 and "Fragment_2" here.
        DownloadFragment f = new DownloadFragment();

        // Supply the inputs as arguments.
        Bundle args = new Bundle();
        args.putInt("param1", num);
        args.putInt("param2", num2);
        args.putString("param3",str);
        f.setArguments(args);

        return f;
    }

    public void loadArchive()
    {
        // Passes 1 to the controller's loadMediaAsync; controller is null until onCreateView
        // creates it, so calling this earlier throws.
        controller.loadMediaAsync(1);
    }

    public void setItemListeners()
    {
        // A long press turns selection mode on and toggles the pressed row; returning true
        // consumes the press, so a normal click is not delivered as well.
        MainActivity.globals.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                controller.setSelectionMode(true);
                controller.toggleSelection(position);
                return true;
            }
        });
        MainActivity.globals.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With selection mode off (0), a tap opens the item; in any other mode, a tap only
                // toggles that row's selection.
                if (MainActivity.globals.selectionMode==0) {
                    String mediaData = MainActivity.globals.sortedItems[position];
                    // MediaActivity is started only when checkMediaFiles returns 1 for the row's
                    // record; any other result leaves the tap without effect.
                    if(controller.checkMediaFiles(mediaData)==1) {

                        Intent i = new Intent(activity, MediaActivity.class);
                        // The extra is the row index in the current sortedItems order, not an id,
                        // so it matches only while that order is unchanged.
                        i.putExtra("pos", position);
                        activity.startActivity(i);
                    }
                } else {
                    controller.toggleSelection(position);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the download list and wires up its listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.download_fragment_layout, container, false);

        activity = getActivity();
        context = getActivity().getApplicationContext();
        // This must be stored before setItemListeners runs, because that method attaches its
        // listeners to whatever globals.listView holds.
        MainActivity.globals.listView = rootView.findViewById(R.id.list_archive);
        MainActivity.globals.backupGridView = rootView.findViewById(R.id.grid_archive);

        setItemListeners();


        LinearLayout viewFlipperLayout = rootView.findViewById(R.id.openedWindows);
        viewFlipperLayout.setBackgroundColor(MainActivity.globals.toolbarColor);

        // Divider height of 8dp in pixels
        float scale = context.getResources().getDisplayMetrics().density;
        // The cast truncates: at density 2.75, for example, 8 dp gives 22 px.
        int dpAsPixels = (int)(8*scale);
        MainActivity.globals.listView.setDivider(new ColorDrawable(MainActivity.globals.dividerColor));
        MainActivity.globals.listView.setDividerHeight(dpAsPixels);

        // The listeners read controller only when they fire, so creating it after setItemListeners
        // is fine, but it must exist before loadArchive.
        controller = new GalleryController(activity,context);
        loadArchive();

        return rootView;
    }

}
