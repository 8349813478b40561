/*
 * Stand-in for Google Play services' SafetyNetApi (play-services-safetynet, not served here): only
 * the attestation response that GmsAttestor reads.
 */
package com.google.android.gms.safetynet;

public interface SafetyNetApi {
    class AttestationResponse {
        private final String jwsResult;

        AttestationResponse(String jwsResult) {
            this.jwsResult = jwsResult;
        }

        public String getJwsResult() {
            return jwsResult;
        }
    }
}
