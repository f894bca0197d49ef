package com.evdevel.hifi.util;

import android.content.Context;

import com.evdevel.hifi.model.Constants;
import com.facebook.drawee.backends.pipeline.Fresco;

public class ClearCacheHelper {

    /**
     * Empties Fresco's memory caches and the app's cache directory, which holds Fresco's disk cache.
     */
    public static void deleteCache(Context context) {
        Fresco.getImagePipeline().clearMemoryCaches();
        Constants.deleteDirectory(context.getCacheDir());
    }

    /**
     * The same wipe at logout, at sign-in and after an avatar change, so no image cached for the
     * previous user or avatar is shown.
     */
    public static void deleteCacheLogout(Context context) {
        deleteCache(context);
    }
}
