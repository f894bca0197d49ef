/*
 * Shows one public message passed in as a serialized ProfilePublic: sender name and avatar, post
 * text, location, creation time, vote count, an optional attached photo and a static map of the
 * coordinates. The ProfilePublic receivers are split by whether their received-on value is empty,
 * and the two groups feed the public created-on and received-on adapters in separate recycler
 * views. All work is done once in onCreate. The back image ends the activity through the shared
 * onClick. The location image calls openMap, which opens the Google Maps app or falls back to a
 * toast.
 */
package com.evdevel.hifi.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.picasso.Picasso;
import com.evdevel.hifi.R;
import com.evdevel.hifi.model.ProfilePublic;
import com.evdevel.hifi.settings.adapter.ProfileMyPublicCreatedOnAdapter;
import com.evdevel.hifi.settings.adapter.ProfileMyPublicReceivedOnAdapter;
import com.evdevel.hifi.util.DateConversion;
import com.evdevel.hifi.util.GoogleAnalyticsHelper;
import com.evdevel.hifi.util.ToastHelper;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MyPublicActivity extends AppCompatActivity implements View.OnClickListener {


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each id looked up below must exist in this layout, or findViewById returns null and the
        // later call on it throws.
        setContentView(R.layout.f_profile_publicmessage_item_activity);

        analytics();
        // setStatusBarColor needs API 21, and the flag lets the window paint the status bar with
        // the public color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_public));
        }

        // Needs a Bundle under this key; if the extra is absent getBundleExtra returns null and
        // the next line throws.
        Bundle bundleActivity = getIntent().getBundleExtra("PROFILEVIEWACTIVITY");
        // The serializable must be a ProfilePublic, not a Profile, or the cast throws
        // ClassCastException; it is final because the location listener captures it.
        final ProfilePublic mProfile = (ProfilePublic) bundleActivity.getSerializable("PROFILEVIEWACTIVITY");

        NestedScrollView nestedScrollView = (NestedScrollView) findViewById(R.id.scrollView);
        ImageView mImgBack = (ImageView) findViewById(R.id.img_back);
        SimpleDraweeView mImg_Avatar = (SimpleDraweeView) findViewById(R.id.img_profile);
        TextView mTxtHead = (TextView) findViewById(R.id.txt_head);
        ImageView mImgAttachment = (ImageView) findViewById(R.id.img_sharephoto);
        TextView mTxtPost = (TextView) findViewById(R.id.txt_content);
        ImageView mImgBgMap = (ImageView) findViewById(R.id.img_map);
        TextView mTxtLocation = (TextView) findViewById(R.id.txt_address);
        TextView mTxtCreatedOn = (TextView) findViewById(R.id.txt_createdon);
        RecyclerView mCreatedOnRecyclerView = (RecyclerView) findViewById(R.id.createdon_recyclerview);
        RecyclerView mReceivedOnRecyclerView = (RecyclerView) findViewById(R.id.receivedon_recyclerview);
        TextView mTxt_VoteCount = (TextView) findViewById(R.id.txt_vote_count);
        ImageView mImgLocation = (ImageView) findViewById(R.id.img_address);

        final List<ProfilePublic> mListViewReceiverItems;

        mImgBack.setOnClickListener(this);

        mImgLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // openMap builds its destination from lat and lng, so a post without them opens
                // nothing.
                if(mProfile.getmPostID() == null || mProfile.getmLat().isEmpty() || mProfile.getmLng().isEmpty()) {
                    // Do nothing
                } else {
                    // Reached only with a non-null post id and two non-empty coordinates; the
                    // getters must not return null, as isEmpty is called on them.
                    openMap(mProfile);
                }
            }
        });

        mTxtPost.setText(mProfile.getmPost());
        mTxtLocation.setText(mProfile.getmLocation());
        mTxtCreatedOn.setText(DateConversion.convertUTCToLocal(mProfile.getmCreatedOn()));

        mListViewReceiverItems = mProfile.getmListViewReceiverItems();

        // Fills the vote count view that this public layout provides with the message's count.
        mTxt_VoteCount.setText(mProfile.getmCount());

        mTxtHead.setText(mProfile.getmSenderName());
        // Leaves the avatar at its layout visibility when the string is empty, since there is no
        // else branch.
        if(!mProfile.getmSenderAvatar().isEmpty()) {
            Uri uri = Uri.parse(mProfile.getmSenderAvatar());
            mImg_Avatar.setVisibility(View.VISIBLE);
            mImg_Avatar.setImageURI(uri);
        }
        // Hiding with GONE rather than INVISIBLE removes the photo's space when there is no
        // attachment.
        if(!mProfile.getmAttachment().isEmpty()) {
            mImgAttachment.setVisibility(View.VISIBLE);
            Picasso.with(this)
                    .load(mProfile.getmAttachment())
                    .into(mImgAttachment);
        } else {
            mImgAttachment.setVisibility(View.GONE);
        }

        // Lat 1.5 and lng 103.8 yield center=1.5,103.8&zoom=17&size=1000x1000; nothing is loaded
        // unless both are set, and load errors show grey.
        if(!mProfile.getmLat().isEmpty() && !mProfile.getmLng().isEmpty()) {
            Picasso.with(this)
                    .load("https://maps.googleapis.com/maps/api/staticmap?center=" + mProfile.getmLat() + "," + mProfile.getmLng() + "&zoom=17&size="+1000+"x"+1000)
                    .error(R.color.color_grey)
                    .into(mImgBgMap)
            ;
        }

        final List<ProfilePublic> createdList = new ArrayList<>();
        final List<ProfilePublic> receivedList = new ArrayList<>();
        // getmListViewReceiverItems must return a list, never null; an empty list leaves both
        // groups empty.
        final int sizeList = mListViewReceiverItems.size();

        if(sizeList == 0) {

        } else {
            for(int x1 = 0; x1 < sizeList; x1++) {
                ProfilePublic profileList = mListViewReceiverItems.get(x1);

                // For receivers A with "", B with a value and C with "", createdList becomes [A,
                // C] and receivedList becomes [B].
                if(profileList.getmReceiverReceivedOn().isEmpty()) {
                    createdList.add(profileList);
                } else {
                    receivedList.add(profileList);
                }
            }
        }

        // A LinearLayoutManager can be attached to only one RecyclerView, so each list gets its
        // own.
        LinearLayoutManager mCreatedOn_LayoutManager = new LinearLayoutManager(this);
        ProfileMyPublicCreatedOnAdapter mCreatedOnAdapter = new ProfileMyPublicCreatedOnAdapter(this, createdList);
        mCreatedOnRecyclerView.setLayoutManager(mCreatedOn_LayoutManager);
        mCreatedOnRecyclerView.setAdapter(mCreatedOnAdapter);

        LinearLayoutManager mReceivedOn_LayoutManager = new LinearLayoutManager(this);
        ProfileMyPublicReceivedOnAdapter mReceivedOnAdapter = new ProfileMyPublicReceivedOnAdapter(this, receivedList);
        mReceivedOnRecyclerView.setLayoutManager(mReceivedOn_LayoutManager);
        mReceivedOnRecyclerView.setAdapter(mReceivedOnAdapter);

        // Runs last so the screen opens at the top of the filled content.
        nestedScrollView.fullScroll(View.FOCUS_UP);
    }

    private void analytics() {
        // Uses the same label as MyMessagePublicActivity, so views of both screens are counted
        // together.
        GoogleAnalyticsHelper.googleAnalyticsHelper(this,
                "MYPUBLICMESSAGE_VIEW_ACTIVITY");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy fonts apply only to views inflated through this wrapped context, so the wrap
        // must happen here, before setContentView.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onClick(View v) {
        // Handles only the back image; clicks from any other view are ignored.
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
        }
    }

    /**
     * For example, lat 1.5 and lng 103.8 give daddr=1.5,103.8.
     */
    private void openMap(ProfilePublic profile) {
        String lat = profile.getmLat();
        String lng = profile.getmLng();
        String map = "http://maps.google.com/maps?daddr=" + lat + "," + lng;
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(map));
        // With the package set, resolveActivity returns null when Google Maps is not installed,
        // and the toast is shown instead of startActivity throwing.
        intent.setPackage("com.google.android.apps.maps");

        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            ToastHelper.show(this, getResources().getString(R.string.txt_home_app_notinstalled));
        }
    }

}
