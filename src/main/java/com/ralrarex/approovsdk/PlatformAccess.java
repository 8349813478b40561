/*
 * Declares the abstract platform hooks for time, logging, connectivity tracking and app and device
 * identity strings; AndroidPlatform implements every one of them.
 */
package com.ralrarex.approovsdk;

abstract class PlatformAccess {
    abstract long now();

    abstract void logError(String error);

    abstract void logEvent(String agentId, long sdkId);

    abstract String getSdkVersion();
    /**
     * In AndroidPlatform, hasConnectivityChanged reports changes only while listening is enabled
     * here.
     */
    abstract void setConnectivityListening(final boolean enabled);
    abstract boolean checkConnectivity();
    abstract boolean hasConnectivityChanged();

    abstract String getPackageName();
    abstract String getAppLabel();
    abstract String getAppVersion();
    abstract String getDeviceId();
    abstract String getDeviceInfo();
    abstract String getDeviceSerial();
}
