/*
 * Stand-in for Google Play services' SafetyNetClient (play-services-safetynet, not served here).
 * Google's attestation service is not rebuilt: the attestation answers at once with an unsigned
 * JWS (alg "none") whose payload carries the nonce and the package name.
 */
package com.google.android.gms.safetynet;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

public class SafetyNetClient {
    private final Context context;

    SafetyNetClient(Context context) {
        this.context = context;
    }

    /**
     * apiKey is ignored here, while the real client sends it to Google's attestation service.
     */
    public Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
        try {
            JSONObject payload = new JSONObject()
                    .put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP))
                    .put("timestampMs", System.currentTimeMillis())
                    .put("apkPackageName", context.getPackageName());
            int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
            String jws = Base64.encodeToString("{\"alg\":\"none\"}".getBytes(), flags) + "."
                    + Base64.encodeToString(payload.toString().getBytes(), flags) + ".";
            return Tasks.forResult(new SafetyNetApi.AttestationResponse(jws));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
