package com.evdevel.hifi.util;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.drawee.backends.pipeline.Fresco;

public class NetworkHelper extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // SimpleDraweeView is inflated in many layouts
        Fresco.initialize(this);
    }

    /**
     * @param context is the context used to get the connectivity service
     * @return returns boolean true if network is connected
     */
    public static boolean isNetworkConnected(Context context) {

        ConnectivityManager connec = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Either network info is null on a device without that radio. CONNECTING only gets past
        // this first check.
        if (connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && (connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED ||
                connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTING) ||
                connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && (connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTING ||
                connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED)) {
            // The answer also requires an active network that reports connected, so a network that
            // is only connecting returns false.
            NetworkInfo netInfo = connec.getActiveNetworkInfo();

            return netInfo != null && netInfo.isConnected();
        } else {
            return false;
        }
    }
}
