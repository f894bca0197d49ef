/*
 * Geocodes a typed address on the device and hands the best match back to the calling screen as a
 * position plus map bounds, then closes. The search button passes the field's text to
 * searchAddress, which shows the progress bar and picks a lookup path by release: a listener on
 * Android 13 and later, or GeocodeAsyncTask on older releases. Both paths end in showAddress,
 * which moves to the UI thread, hides the progress bar and then either shows the no-match toast or
 * sets the result and finishes. Leaving with the back arrow sets no result.
 */
package com.evdevel.hifi.home.ui;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.evdevel.hifi.R;
import com.evdevel.hifi.model.Constants;
import com.evdevel.hifi.model.CreateMessage;
import com.evdevel.hifi.model.GeofenceConstants;
import com.evdevel.hifi.util.GoogleAnalyticsHelper;
import com.evdevel.hifi.util.ToastHelper;

import java.util.List;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Finds a typed address with the device's Geocoder. The first match goes back to HomeActivity
 * with result code CreateMessage.SEARCHRESULTCODE: "LAT", "LNG" and the "LATLNGBOUNDS" to show.
 * An address with no match is reported and the screen stays.
 */
public class SearchAddressActivity extends AppCompatActivity {

    /**
     * Read only when the search button is tapped; the text goes to the Geocoder as typed, with no
     * trimming or empty check.
     */
    private EditText mEdtAddress;
    /**
     * Made visible at the start of every search and hidden again in showAddress on every outcome,
     * whether or not a match was found.
     */
    private ProgressBar mProgressBar;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the Calligraphy library can apply its fonts to every view this
        // screen inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.b_home_search_address_activity);
        GoogleAnalyticsHelper.googleAnalyticsHelper(this, Constants.ANALYTICS_SEARCH_ACTIVITY);
        // setStatusBarColor only exists from API 21, so older releases keep the theme's default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_main_bg));
        }
        ImageView mImgBack = (ImageView) findViewById(R.id.img_back);
        TextView mTxtSearch = (TextView) findViewById(R.id.txt_search);
        mEdtAddress = (EditText) findViewById(R.id.edt_address);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mTxtSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchAddress(mEdtAddress.getText().toString());
            }
        });
    }

    /**
     * The lookup asks for at most one result on both paths, so only the best match can ever reach
     * showAddress.
     */
    private void searchAddress(String address) {
        mProgressBar.setVisibility(View.VISIBLE);
        // Results come back in the device's default locale.
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 and later answer on a listener, on a thread of their own.
            geocoder.getFromLocationName(address, 1, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(final List<Address> addresses) {
                    showAddress(addresses);
                }

                @Override
                public void onError(String errorMessage) {
                    showAddress(null);
                }
            });
        } else {
            // The blocking lookup runs on the task's background thread; onPostExecute is already
            // on the UI thread, so showAddress's runOnUiThread then runs its body immediately.
            new GeocodeAsyncTask(geocoder).execute(address);
        }
    }

    /**
     * A null list stands for any failure, either the listener's onError or an exception in the
     * task, and it is handled exactly like an empty list.
     */
    private void showAddress(final List<Address> addresses) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(View.GONE);
                if (addresses == null || addresses.isEmpty()) {
                    ToastHelper.show(SearchAddressActivity.this, getResources().getString(R.string.txt_search_address_nomatch));
                    return;
                }
                // Worked example: a match at lat 48.0, lng 11.0 gives bounds with corners
                // (47.9985, 10.9985) and (48.0015, 11.0015).
                double lat = addresses.get(0).getLatitude();
                double lng = addresses.get(0).getLongitude();
                // About 300 m around the place, so the map shows its streets.
                LatLngBounds bounds = new LatLngBounds.Builder()
                        .include(new LatLng(lat - 0.0015, lng - 0.0015))
                        .include(new LatLng(lat + 0.0015, lng + 0.0015))
                        .build();
                // The coordinates go as strings rather than doubles, so the receiver has to parse
                // them; the bounds go as a Parcelable.
                setResult(CreateMessage.SEARCHRESULTCODE, new Intent()
                        .putExtra(GeofenceConstants.LAT, String.valueOf(lat))
                        .putExtra(GeofenceConstants.LNG, String.valueOf(lng))
                        .putExtra(GeofenceConstants.LATLNGBOUNDS, bounds));
                // The result is set before finish so that the caller's onActivityResult receives
                // it.
                finish();
            }
        });
    }

    /**
     * Reuses the Geocoder built in searchAddress. Any exception from the lookup, an IOException
     * included, is turned into null, so the user sees the same no-match toast as for an address
     * that was not found.
     */
    private class GeocodeAsyncTask extends AsyncTask<String, Void, List<Address>> {
        private Geocoder geocoder;

        private GeocodeAsyncTask(Geocoder geocoder) {
            this.geocoder = geocoder;
        }

        @Override
        protected List<Address> doInBackground(String... strings) {
            try {
                return geocoder.getFromLocationName(strings[0], 1);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Address> addresses) {
            super.onPostExecute(addresses);
            showAddress(addresses);
        }
    }
}
