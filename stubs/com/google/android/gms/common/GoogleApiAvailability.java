/*
 * Stand-in for Google Play services' GoogleApiAvailability (play-services-base), which does not
 * load under Robolectric: only the members that GmsAttestor calls. The services count as available
 * when their package, com.google.android.gms, is installed on the device.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * @return 0 (SUCCESS) when the Google Play services package is installed, else 1 (SERVICE_MISSING)
     */
    public int isGooglePlayServicesAvailable(Context context) {
        // Only the package's presence is checked; the real method also reports outdated, disabled
        // or invalid installs.
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }
}
