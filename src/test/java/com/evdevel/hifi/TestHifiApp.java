/*
 * Extends the app's NetworkHelper Application so Robolectric tests run the real onCreate, with two
 * steps placed before it; moving either after super.onCreate() would let app code run without
 * them.
 */
package com.evdevel.hifi;

import com.evdevel.hifi.util.NetworkHelper;
import com.facebook.soloader.SoLoader;

/**
 * The app's Application under Robolectric: its ApplicationInfo has no native library dir, so
 * Fresco's SoLoader needs test mode before NetworkHelper.onCreate initialises Fresco. The backend
 * stand-in is started before any app code, so the app's Constants.URL names it.
 */
public class TestHifiApp extends NetworkHelper {
    @Override
    public void onCreate() {
        BackendRule.start();
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
