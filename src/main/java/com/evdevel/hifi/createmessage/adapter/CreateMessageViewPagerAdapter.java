/*
 * Supplies the three pages of the create-message pager. It builds a new fragment for each position
 * requested and passes it the pager through getInstance; the first page also gets the activity.
 */
package com.evdevel.hifi.createmessage.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.evdevel.hifi.createmessage.CreateMessageActivity;
import com.evdevel.hifi.createmessage.CreatePageOne;
import com.evdevel.hifi.createmessage.CreatePageThree;
import com.evdevel.hifi.createmessage.CreatePageTwo;
import com.evdevel.hifi.util.CustomViewPager;

public class CreateMessageViewPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * getCount returns this value. getItem handles only positions 0 to 2, so raising it without a
     * new case gives a null fragment.
     */
    public static int NUM_OF_PAGE = 3;
    private CreateMessageActivity createMessageActivity;
    private CustomViewPager mCustomViewPager;

    public CreateMessageViewPagerAdapter(FragmentManager fm, CreateMessageActivity createMessageActivity, CustomViewPager customViewPager) {
        super(fm);
        this.createMessageActivity = createMessageActivity;
        this.mCustomViewPager = customViewPager;
    }

    @Override
    public Fragment getItem(int position) {
        // Any position outside 0 to 2 falls through to default and returns null.
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new CreatePageOne();
                ((CreatePageOne) fragment).getInstance(createMessageActivity, mCustomViewPager);
                break;

            case 1:
                fragment = new CreatePageTwo();
                ((CreatePageTwo) fragment).getInstance(mCustomViewPager);
                break;

            case 2:
                fragment = new CreatePageThree();
                ((CreatePageThree) fragment).getInstance(mCustomViewPager);
                break;

            default:
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return NUM_OF_PAGE;
    }

}
