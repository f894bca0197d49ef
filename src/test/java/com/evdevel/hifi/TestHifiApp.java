package com.evdevel.hifi;

import com.evdevel.hifi.util.NetworkHelper;
import com.facebook.soloader.SoLoader;

/**
 * The app's Application under Robolectric: its ApplicationInfo has no native library dir, so
 * Fresco's SoLoader needs test mode before NetworkHelper.onCreate initialises Fresco.
 */
public class TestHifiApp extends NetworkHelper {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
