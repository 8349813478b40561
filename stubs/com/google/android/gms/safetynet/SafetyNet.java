/*
 * Stand-in for Google Play services' SafetyNet entry point (play-services-safetynet, not served
 * here): only the member that GmsAttestor calls.
 */
package com.google.android.gms.safetynet;

import android.content.Context;

public final class SafetyNet {
    private SafetyNet() {
    }

    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient(context);
    }
}
