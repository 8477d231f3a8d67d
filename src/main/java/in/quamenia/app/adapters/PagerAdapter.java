package in.quamenia.app.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import in.quamenia.app.fragments.AwardFragment;
import in.quamenia.app.fragments.GarbaQueenFragment;
import in.quamenia.app.fragments.KhelUtsavFragment;

/**
 * Pages of the events tabs, in tab order: 0 Award, 1 Khel Utsav, 2 Garba Queen. The page count is
 * the tab count given by EventsTabFragment.
 */
public class PagerAdapter extends FragmentStatePagerAdapter {
    private int mNumOfTabs;

    public PagerAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new AwardFragment();
            case 1:
                return new KhelUtsavFragment();
            case 2:
                return new GarbaQueenFragment();
            default:
                // Only reached with more tabs than the three event categories.
                throw new IllegalArgumentException("No events page at position " + position);
        }
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
