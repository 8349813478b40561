/*
 * Supplies the Android implementations of the platform hooks: wall-clock time, logcat output,
 * connectivity checks, and app and device identity strings. Lookup failures are sent to the event
 * reporter as error codes. Connectivity changes are caught by an inner broadcast receiver that
 * exists only while listening is enabled. The receiver sets a flag that hasConnectivityChanged
 * reads and clears, so setConnectivityListening(true) must be called before any change can be
 * seen. The app label, app version and device id lookups return placeholder strings instead of
 * throwing when package info or the hash algorithm is unavailable.
 */
package com.ralrarex.approovsdk;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

class AndroidPlatform extends PlatformAccess {

    private static final String LOG_CAT_TAG = "Approov";
    private static final String sdkVersion = "2.0.5";

    /**
     * Non-static inner class so onReceive can reach the outer context and reporter.
     */
    class ConnectivityReceiver extends BroadcastReceiver {
        private boolean connectionChanged;

        ConnectivityReceiver() {
            this.connectionChanged = false;
        }

        /**
         * Reads and clears the flag, so each flagged change is reported to a caller once.
         */
        boolean consumeChange() {
            boolean change = this.connectionChanged;
            this.connectionChanged = false;
            return change;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Holding the permission decides whether the active network is queried or the intent
            // extras are read; each branch reports which path it took.
            if (AndroidPlatform.this.context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
                reporter.report(ErrorCode.DLE_CONN_CHANGE_PERM_GRANTED);
                // we have permission to read the network state - we'll make no assumptions
                // about what intent information we are being given about the change and instead we
                // will determine the connectivity change from the connectivity service
                ConnectivityManager connectivityService = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityService == null)
                    return;
                NetworkInfo info = connectivityService.getActiveNetworkInfo();
                // Only an active network that is currently connected counts, so a broadcast about
                // losing the connection leaves the flag untouched.
                if ((info == null) || (info.getState() != NetworkInfo.State.CONNECTED))
                    return;
            } else {
                reporter.report(ErrorCode.DLE_CONN_CHANGE_PERM_DENIED);
                // we do not have permission to read the network state - we will inspect the
                // intent information to see if we are being told about a change in connection status
                Bundle extras = intent.getExtras();
                if (extras == null)
                    return;
                Object info0 = extras.get(ConnectivityManager.EXTRA_NETWORK_INFO);
                if ((info0 == null) || !(info0 instanceof NetworkInfo))
                    return;
                NetworkInfo info = (NetworkInfo)info0;
                NetworkInfo.State state = info.getState();
                // A change is flagged only for a connected network or a disconnected VPN; for
                // example, a disconnected WIFI network returns here, while a disconnected VPN
                // falls through.
                if (!((state == NetworkInfo.State.DISCONNECTED) && info.getTypeName().equals("VPN")) && (state != NetworkInfo.State.CONNECTED))
                    return;
            }
            // The flag stays set until consumeChange, so several broadcasts before the next poll
            // collapse into a single change.
            this.connectionChanged = true;
        }
    }

    private EventReporter reporter;
    private Context context;
    private ConnectivityReceiver receiver;

    AndroidPlatform(EventReporter reporter, Context context) {
        // Fails fast, since every platform query below dereferences the context.
        if (context == null)
            throw new IllegalArgumentException("App context cannot be null");
        this.reporter = reporter;
        this.context = context;
        // A null receiver means connectivity listening is off.
        this.receiver = null;
    }

    @Override
    long now() {
        return System.currentTimeMillis();
    }

    @Override
    void logError(String error) {
        Log.e(LOG_CAT_TAG, error);
    }

    @Override
    void logEvent(final String agentId, final long sdkId) {
        // The SDK id is appended to the SDK version, for example "agent, pkg, 2.0.5(42),
        // deviceId".
        Log.i(LOG_CAT_TAG, agentId + ", " + getPackageName() + ", " + getSdkVersion() + "("+sdkId+"), " + getDeviceId());
    }

    @Override
    void setConnectivityListening(final boolean enabled) {
        // Repeating the current setting does nothing, so at most one receiver is registered;
        // disabling discards it, so a later enable starts with the flag cleared.
        if (enabled && (this.receiver == null)) {
            this.receiver = new ConnectivityReceiver();
            context.registerReceiver(this.receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else if (!enabled && (this.receiver != null)) {
            context.unregisterReceiver(this.receiver);
            this.receiver = null;
        }
    }

    @Override
    String getSdkVersion() {
        return sdkVersion;
    }

    @Override
    boolean checkConnectivity() {
        // Returns true only when the active network is connected, reporting its subtype name; a
        // missing service, missing network info or unconnected network are each reported under
        // their own code.
        ConnectivityManager connectivityService = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityService == null) {
            reporter.report(ErrorCode.DLE_NO_CONNECTIVITY_SERVICE);
        } else {
            NetworkInfo info = connectivityService.getActiveNetworkInfo();
            if (info == null) {
                reporter.report(ErrorCode.DLE_NO_NETWORK_INFO);
            } else if (info.isConnected()) {
                reporter.report(ErrorCode.DLE_CONNECTED, info.getSubtypeName());
                return true;
            } else {
                reporter.report(ErrorCode.DLE_NOT_CONNECTED);
            }
        }
        return false;
    }

    @Override
    boolean hasConnectivityChanged() {
        // With listening disabled no change is ever reported.
        if (this.receiver != null)
            return this.receiver.consumeChange();
        return false;
    }

    @Override
    String getPackageName() {
        return context.getPackageName();
    }

    @Override
    String getAppLabel() {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The failure is reported and the method falls through to the "Unknown" label.
            reporter.report(ErrorCode.DLE_APP_INFO_NOT_FOUND, e.toString());
        }
        if (applicationInfo != null) {
            return (String)packageManager.getApplicationLabel(applicationInfo);
        }
        return "Unknown";
    }

    @Override
    String getAppVersion() {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            reporter.report(ErrorCode.DLE_PACKAGE_INFO_NOT_FOUND, e.toString());
        }
        if (packageInfo != null) {
            String version = "?";
            // A missing or empty version name becomes "?", so versionName "1.2" with versionCode 7
            // gives "1.2(7)", an empty name gives "?(7)", and an unknown package gives "?".
            if ((packageInfo.versionName != null) && !packageInfo.versionName.equals(""))
                version = packageInfo.versionName;
            return version + "(" + packageInfo.versionCode + ")";
        }
        return "?";
    }

    @Override
    String getDeviceId() {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            reporter.report(ErrorCode.DLE_NO_SUCH_ALGO, e.toString());
            // Returns before the Android id is read, so no partial hash is produced.
            return "?";
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The package name is hashed after the Android id, so the same device gives each app a
        // different id.
        md.update(androidId.getBytes());
        md.update(context.getPackageName().getBytes());
        byte[] data = md.digest();
        // Keeps the first 16 of the 32 SHA-256 bytes; 16 bytes encode to 24 Base64 characters, the
        // last two being "=" padding.
        byte[] fp = new byte[16];
        for (int i = 0; i < 16; ++i)
            fp[i] = data[i];
        return new String(Base64.encode(fp, Base64.NO_WRAP));
    }

    @Override
    String getDeviceInfo() {
        // Comma-separated fields end with the default locale's language code, such as "en".
        return "Android " + Build.VERSION.RELEASE + ", " + Build.MODEL + ", " + Build.BRAND + ", " + Build.DEVICE + ", " + Locale.getDefault().getLanguage();
    }

    @Override
    String getDeviceSerial() {
        return Build.SERIAL;
    }

}
