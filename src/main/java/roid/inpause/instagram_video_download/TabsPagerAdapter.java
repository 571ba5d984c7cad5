/*
 * Supplies the two pages of the main tab bar, an InstaDownloadFragment at position 0 and a
 * DownloadFragment at position 1, with titles from a fixed array.
 */
package roid.inpause.instagram_video_download;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Pager adapter for the two tabs: the Instagram page and the downloads list.
 */

public class TabsPagerAdapter extends FragmentPagerAdapter {
    @SuppressLint("SupportAnnotationUsage")
    private static final String titles[] = {"INSTAGRAM", "DOWNLOADS"};

    public TabsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A position outside 0 to 1 throws ArrayIndexOutOfBoundsException; the pager asks only for
        // positions below getCount.
        return titles[position];
    }

    @Override
    public Fragment getItem(int position) {
        // Each page gets (position, position + 1, label); page 1, for example, receives 1, 2 and
        // "Fragment_2".
        switch (position) {
            case 0:
                return InstaDownloadFragment.newInstance(position,position+1, "Fragment_1");
            case 1:
                return DownloadFragment.newInstance(position,position+1, "Fragment_2");

            default:
                break;
        }
        // Null is reached only for positions the pager never requests while getCount is 2.
        return null;
    }
}
