package com.galmerel.lib;

import android.content.res.Configuration;

/**
 * Facts about the device the app runs on.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * A device counts as a tablet from the large screen size class upwards.
     */
    public static boolean isTablet() {
        int size = PrefsApplication.getContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
