/*
 * Stand-in for what a device gives an app, set up under Robolectric: an ANDROID_ID, which
 * Robolectric leaves null, and a connected active network, which Robolectric reports as not
 * connected.
 */
package com.ralrarex.approovsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

public final class HostDevice {
    private HostDevice() {
    }

    /**
     * @return the app's context on a device with an ANDROID_ID and a connected network
     */
    public static Context prepare() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d5e6f");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return app;
    }
}
