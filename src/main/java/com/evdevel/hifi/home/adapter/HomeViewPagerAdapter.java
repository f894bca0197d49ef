/*
 * Supplies the three pages of a ViewPager, creating a new fragment for each requested position and
 * handing it the sliding panel layout given to the constructor.
 */
package com.evdevel.hifi.home.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import biz.laenger.android.vpbs.ViewPagerBottomSheetBehavior;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.evdevel.hifi.home.deals.DealsFragment;
import com.evdevel.hifi.home.messageforyou.MessagesForYouFragment;
import com.evdevel.hifi.home.useractivity.UserActivityFragment;

public class HomeViewPagerAdapter extends FragmentStatePagerAdapter {

    public static int NUMB_OF_TABS = 3;
    /**
     * The bottom-sheet constructor sets only this field and leaves mLayout null, so pages built
     * through it receive null in setInstance.
     */
    private ViewPagerBottomSheetBehavior mBottomBehavior;
    private SlidingUpPanelLayout mLayout;

    public HomeViewPagerAdapter(FragmentManager fm, ViewPagerBottomSheetBehavior bottomBehavior) {
        super(fm);
        mBottomBehavior = bottomBehavior;
    }

    public HomeViewPagerAdapter(FragmentManager fm, SlidingUpPanelLayout pLayout) {
        super(fm);
        mLayout = pLayout;
    }

    @Override
    public Fragment getItem(int position) {

        Fragment fragment = null;

        // Position 0 is messages, 1 is user activity and 2 is deals; any other position returns
        // null.
        switch (position){
            case 0:
                fragment = new MessagesForYouFragment();
                ((MessagesForYouFragment)fragment).setInstance(mLayout);
                break;
            case 1:
                fragment = new UserActivityFragment();
                ((UserActivityFragment)fragment).setInstance(mLayout);
                break;
            case 2:
                fragment = new DealsFragment();
                ((DealsFragment)fragment).setInstance(mLayout);
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // Reads the mutable static field, so the count agrees with the three cases in getItem only
        // while the field holds 3.
        return NUMB_OF_TABS;
    }


}
