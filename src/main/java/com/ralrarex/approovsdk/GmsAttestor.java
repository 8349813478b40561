/*
 * Calls Google Play services through reflection only. getStatus asks GoogleApiAvailability whether
 * the services are usable. getToken makes a SafetyNet attestation over a fresh nonce and blocks
 * until its JWS result arrives. setConfig must come first, since getToken gives null until a
 * digest algorithm is set. Every reflective failure, including classes absent from the app,
 * becomes a fail status or a null token rather than an exception.
 */
package com.ralrarex.approovsdk;

import android.content.Context;

import java.lang.reflect.Method;
import java.security.MessageDigest;

/**
 * Reaches Google Play services for their availability and a SafetyNet attestation. They are
 * reached by class name, as AttestationCallback probes for them, so the SDK builds and runs
 * without them.
 */
class GmsAttestor {
    private Context context;
    /**
     * Null until setConfig; getToken treats it as the sign that the attestor is configured.
     */
    private String alg;
    private String key;

    GmsAttestor(Context context) {
        this.context = context;
    }

    /**
     * @return GoogleApiAvailability's status for this device (0 when the services are available)
     */
    int getStatus() {
        try {
            Class<?> availability = Class.forName("com.google.android.gms.common.GoogleApiAvailability");
            Object instance = availability.getMethod("getInstance").invoke(null);
            // Any exception, such as ClassNotFoundException where the services library isn't in
            // the app, gives GMS_STATUS_FAIL.
            return (Integer) availability.getMethod("isGooglePlayServicesAvailable", Context.class)
                    .invoke(instance, context);
        } catch (Exception e) {
            return AttestationCallback.GMS_STATUS_FAIL;
        }
    }

    /**
     * Keeps the attestation settings.
     *
     * @param alg is the digest algorithm for the attestation nonce
     * @param key is the API key for the attestation
     */
    void setConfig(String alg, String key) {
        this.alg = alg;
        this.key = key;
    }

    /**
     * Makes a SafetyNet attestation and waits for it.
     *
     * @return the JWS result, or null before setConfig and on any failure
     */
    String getToken() {
        if (alg == null) {
            return null;
        }
        try {
            // The nonce hashes the package name and the current time in milliseconds, so calls in
            // different milliseconds get different nonces; with SHA-256 it is 32 bytes.
            MessageDigest md = MessageDigest.getInstance(alg);
            md.update(context.getPackageName().getBytes());
            md.update(Long.toString(System.currentTimeMillis()).getBytes());
            byte[] nonce = md.digest();

            Object client = Class.forName("com.google.android.gms.safetynet.SafetyNet")
                    .getMethod("getClient", Context.class).invoke(null, context);
            Object task = Class.forName("com.google.android.gms.safetynet.SafetyNetClient")
                    .getMethod("attest", byte[].class, String.class).invoke(client, nonce, key);
            Method await = Class.forName("com.google.android.gms.tasks.Tasks")
                    .getMethod("await", Class.forName("com.google.android.gms.tasks.Task"));
            // Tasks.await blocks the calling thread until the attestation task completes.
            Object response = await.invoke(null, task);
            return (String) Class.forName("com.google.android.gms.safetynet.SafetyNetApi$AttestationResponse")
                    .getMethod("getJwsResult").invoke(response);
        } catch (Exception e) {
            // Also covers an unknown alg name and a failed attestation, which reflection delivers
            // wrapped in InvocationTargetException.
            return null;
        }
    }
}
