/*
 * Feeds a list of fragments to a ViewPager and lets the caller replace the whole set at once.
 */
package com.misarex.cheaper.adpter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;

import java.util.List;

public class ViewPagerAdapter extends FragmentPagerAdapter {

    private FragmentManager fm;
    private List<Fragment> mfragments;

    public ViewPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fm = fm;
        this.mfragments = fragments;
    }

    @Override
    public Fragment getItem(int pos) {

        return mfragments != null ? mfragments.get(pos) : null;
    }

    @Override
    public int getCount() {

        return mfragments != null ? mfragments.size() : 0;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and rebuild every page after notifyDataSetChanged,
        // which setFragments relies on.
        return POSITION_NONE;
    }

    /**
     * 设置新的Fragments
     *
     * @param fragments
     */
    public void setFragments(List<Fragment> fragments) {
        // The old fragments are removed and the transaction is executed at once. Otherwise
        // FragmentPagerAdapter would find them again by their position-based tag and reuse them
        // instead of calling getItem for the new list.
        if (this.mfragments != null) {
            FragmentTransaction ft = fm.beginTransaction();
            for (Fragment f : mfragments) {
                ft.remove(f);
            }
            ft.commit();
            fm.executePendingTransactions();
        }
        this.mfragments = fragments;
        notifyDataSetChanged();
    }
}
