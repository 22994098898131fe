/*
 * Supplies the home pager with its pages. The caller gives a fixed count and title array, and the
 * adapter returns a DiscoverFragment at position 0 and a ChannelsFragment at every other position.
 */
package pk.norlavex.playit;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class HomePagerAdapter extends FragmentStatePagerAdapter {

    CharSequence titles[];
    int count;

    public HomePagerAdapter(FragmentManager fm, CharSequence mTitles[], int mCount) {
        super(fm);
        titles = mTitles;
        count = mCount;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Fragment getItem(int i) {
        // A new instance is made on each call. FragmentStatePagerAdapter calls this only when it
        // has no fragment for that position.
        if(i == 0){
            return new DiscoverFragment();
        } else {
            return new ChannelsFragment();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // titles must hold at least count entries, or asking for a later position throws
        // ArrayIndexOutOfBoundsException.
        return titles[position];
    }
}
