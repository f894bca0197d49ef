/*
 * Hosts a multi-page flow for writing a message inside a custom ViewPager. On creation it resets
 * the stored draft table and starts a new draft row. If the launching intent carries both
 * coordinates, it saves them to the draft and passes them to SettingsService. Selecting page 1 or
 * 2 tells that page's fragment it is now visible. Back steps one page back before leaving the
 * screen.
 */
package com.evdevel.hifi.createmessage;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.WindowManager;

import com.evdevel.hifi.R;
import com.evdevel.hifi.createmessage.adapter.CreateMessageViewPagerAdapter;
import com.evdevel.hifi.model.CreateMessage;
import com.evdevel.hifi.persistence.CreateMessageDAO;
import com.evdevel.hifi.services.settings.SettingsService;
import com.evdevel.hifi.util.CustomViewPager;
import com.evdevel.hifi.util.GoogleAnalyticsHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CreateMessageActivity extends FragmentActivity {

    private CustomViewPager mCustomViewPager;
    private String mLatitude;
    private String mLongitude;


    /**
     *  Life-Cycle Methods
     */


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reports this screen to analytics under a fixed name before any layout is built.
        analytics();

        setContentView(R.layout.d_create_message_activity);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The status bar colour set next only takes effect with this flag, so both calls are
            // limited to Lollipop and newer.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_black));
        }

        mCustomViewPager = (CustomViewPager) findViewById(R.id.viewPager);
        final CreateMessageViewPagerAdapter mViewPagerAdapter = new CreateMessageViewPagerAdapter(getSupportFragmentManager(),this,mCustomViewPager);


        mCustomViewPager.setPagingEnabled(false);
        // Keeps up to NUM_OF_PAGE pages on each side of the current one created, so the fragments
        // keep their state while the user moves between pages.
        mCustomViewPager.setOffscreenPageLimit(CreateMessageViewPagerAdapter.NUM_OF_PAGE);
        mCustomViewPager.setAdapter(mViewPagerAdapter);
        // The flow always starts on the first page, whatever was saved before.
        mCustomViewPager.setCurrentItem(0);


        //Table is cleared and a new primary key for this particular create message transaction is set
        CreateMessageDAO mCreateMessageDAO = new CreateMessageDAO(CreateMessageActivity.this);
        mCreateMessageDAO.clearTable();
        mCreateMessageDAO.insertId();


        //Coordinates handed over by the caller, if any
        mLatitude = getIntent().getStringExtra("LAT");
        mLongitude = getIntent().getStringExtra("LNG");


        // Coordinates are used only if both extras are present; with either one missing, nothing
        // is stored and the service is not started.
        if(mLatitude != null && mLongitude != null){

            //Update createMessageDAO object with coordinates
            mCreateMessageDAO.updateLatLng(new CreateMessage(mLatitude,mLongitude,null), CreateMessage.MESSAGE_ID);

            //Hand the coordinates to the settings service
            Intent mIntent = new Intent(getApplicationContext(), SettingsService.class);
            // The service receives the coordinates as strings under the same LAT and LNG keys,
            // together with this custom action.
            mIntent.setAction("android.intent.action.settingsaddressintent");
            mIntent.putExtra("LAT",mLatitude);
            mIntent.putExtra("LNG",mLongitude);
            startService(mIntent);
        }


        mCustomViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Page 0 gets no visibility callback; only pages 1 and 2 are notified.
                if(position == 1){

                        // instantiateItem is used to fetch the fragment for this position; the
                        // cast expects page 1 to be a CreatePageTwo.
                        CreatePageTwo fragment = (CreatePageTwo) mViewPagerAdapter.instantiateItem(mCustomViewPager, position);
                        if (fragment != null) {
                            fragment.fragmentBecameVisible();
                        }
                }
                else if(position == 2){

                        // The cast expects page 2 to be a CreatePageThree.
                        CreatePageThree fragment = (CreatePageThree) mViewPagerAdapter.instantiateItem(mCustomViewPager, position);
                        if (fragment != null) {
                            fragment.fragmentBecameVisible();
                        }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    private void analytics(){
        GoogleAnalyticsHelper.googleAnalyticsHelper(CreateMessageActivity.this,"CREATEMESSAGE_ACTIVITY");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the Calligraphy library so its custom fonts apply to this
        // activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    @Override
    public void onBackPressed() {

        // Back moves one page back from page 1 or 2, so page 2 goes to 1, then 0, and only a press
        // on page 0 closes the activity.
        if(mCustomViewPager.getCurrentItem() == 1)
            mCustomViewPager.setCurrentItem(mCustomViewPager.getCurrentItem() - 1);
        else if(mCustomViewPager.getCurrentItem() == 2)
            mCustomViewPager.setCurrentItem(mCustomViewPager.getCurrentItem() - 1);
        else
            super.onBackPressed();
    }

}
