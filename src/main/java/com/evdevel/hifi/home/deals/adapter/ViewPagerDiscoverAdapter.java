/*
 * Serves a list of DiscoverChildFragment pages to a ViewPager and can tear all of them down.
 * addFrag appends without notifying, so callers call notifyDataSetChanged after adding.
 * removeFragment removes each fragment through the FragmentManager, then empties the list and
 * notifies; because getItemPosition returns POSITION_NONE, the pager then drops every existing
 * page.
 */
package com.evdevel.hifi.home.deals.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;

import com.evdevel.hifi.home.deals.DiscoverChildFragment;

import java.util.ArrayList;

/**
 * Viewpager of discover fragments
 */
public class ViewPagerDiscoverAdapter extends FragmentStatePagerAdapter {

    /**
     * Kept for the remove transactions in destroyFragmentView.
     */
    private FragmentManager manager;
    private final ArrayList<DiscoverChildFragment> mFragmentList = new ArrayList<>();

    public ViewPagerDiscoverAdapter(FragmentManager manager) {
        super(manager);
        this.manager = manager;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    public void addFrag(DiscoverChildFragment fragment) {
        mFragmentList.add(fragment);
    }

    /**
     * Clear all item in container
     */
    private void clearList() {
        mFragmentList.clear();
        notifyDataSetChanged();
    }

    /**
     * Remove all fragment
     */
    public void removeFragment() {
        int count = mFragmentList.size();
        if (count > 0) {
            for (int position = 0; position < count; position++) {
                Fragment pastFragment = mFragmentList.get(position);
                destroyFragmentView(pastFragment);
            }
        }
        clearList();
    }


    /**
     * Remove fragment
     *
     * @param fragment
     */
    private void destroyFragmentView(Fragment fragment) {
        FragmentTransaction trans = manager.beginTransaction();
        trans.remove(fragment);
        // Unlike commit, this does not throw after the host's state has been saved; in that case
        // the removal is not kept in the saved state.
        trans.commitAllowingStateLoss();
    }

    @Override
    public int getItemPosition(Object object) {
        //Forces all pages to be recreated on notifyDataSetChanged
        return POSITION_NONE;
    }
}
