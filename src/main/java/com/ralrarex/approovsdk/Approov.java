/*
 * Offers a static front end over one shared ApproovManager kept in sApproovInternal. initialize
 * must run once before the other calls; each delegating method first checks that the manager
 * exists and throws IllegalStateException if not, and most also reject null arguments, before
 * handing the work to the manager. getSDKVersion and getSDKID are the exceptions, as they work
 * without initialization by building short-lived helper objects. Token fetch outcomes reach
 * callers as TokenFetchResult objects built by the two package-private factory methods at the end.
 */
package com.ralrarex.approovsdk;

import android.content.Context;

import java.util.List;
import java.util.Map;

public final class Approov {
    /**
     * Null until initialize or initializeMocked sets it; each delegating method reads it and
     * throws if it is still null.
     */
    private static ApproovManager sApproovInternal = null;

    /**
     * Receives the outcome of an asynchronous fetchApproovToken call.
     */
    public interface TokenFetchCallback {
        void approovCallback(TokenFetchResult result);
    }

    /**
     * passTokenFetchResult always sets SUCCESS, while failTokenFetchResult takes its status from
     * the caller and pairs it with an empty token.
     */
    public enum TokenFetchStatus {
        SUCCESS,
        NO_NETWORK,
        MITM_DETECTED,
        POOR_NETWORK,
        NO_APPROOV_SERVICE,
        BAD_URL,
        UNKNOWN_URL,
        UNPROTECTED_URL,
        NO_NETWORK_PERMISSION,
        MISSING_LIB_DEPENDENCY,
        INTERNAL_ERROR
    }
    /**
     * Holds one fetch outcome; as a non-static inner class it can only be built with an enclosing
     * Approov instance, which is why the factories at the end are instance methods.
     */
    public class TokenFetchResult {
        private TokenFetchStatus mStatus;
        private String mToken;
        private boolean mIsConfigChanged;
        private byte[] mMeasurementConfig;

        private TokenFetchResult(TokenFetchStatus status, String token, boolean isConfigChanged, byte[] measurementConfig) {
            this.mStatus = status;
            this.mToken = token;
            this.mIsConfigChanged = isConfigChanged;
            this.mMeasurementConfig = measurementConfig;
        }

        /**
         * Gets the token fetch status code.
         * @return TokenFetchStatus enum
         */
        public TokenFetchStatus getStatus() {
            return this.mStatus;
        }

        /**
         * Gets the Approov token.
         * @return A valid Approov token string, or an empty string
         */
        public String getToken() {
            return this.mToken;
        }

        /**
         * Returns a loggable version of the Approov token.
         * @return A loggable string with only a short prefix of the token signature
         */
        public String getLoggableToken() {
            String[] split = this.mToken.split("\\.");
            // The token must split into exactly three dot-separated parts; the empty token of a
            // failed result splits into one part, so the output is the status as error JSON, e.g.
            // {"error":"NO_NETWORK"}.
            if (split.length != 3) {
                return "{\"error\":\"" + this.mStatus.toString() +  "\"}";
            }
            // The header is decoded as URL-safe base64 and must equal the expected string exactly,
            // so any extra whitespace or reordered field gives BAD_JWT_HEADER.
            String jwtHeader = new String(Base64Codec.decodeUrlSafe(split[0]));
            String jwtHeaderGood = "{\"alg\":\"HS256\",\"typ\":\"JWT\"}";
            if (!jwtHeader.equals(jwtHeaderGood)) {
                return  "{\"error\":\"BAD_JWT_HEADER\"}";
            }
            String jwtPayload = new String(Base64Codec.decodeUrlSafe(split[1]));
            // Drops the payload's last character, which the code takes to be the closing brace,
            // and appends a sip field with the first six characters of the signature part; e.g.
            // payload {"exp":1} and signature abcdefgh give {"exp":1,"sip":"abcdef"}.
            return jwtPayload.substring(0, jwtPayload.length()-1) + ",\"sip\":\"" + split[2].substring(0, 6) + "\"}";
        }

        /**
         * Whether the configuration has changed.
         * @return true if it has changed
         */
        public boolean isConfigChanged() {
            return this.mIsConfigChanged;
        }

        /**
         * Access to the measurement configuration data
         * @return the measurement configuration data
         */
        public byte[] getMeasurementConfig() {
            // Returns the stored array itself, not a copy, so a caller's changes are seen by later
            // readers; failed results hold null here.
            return mMeasurementConfig;
        }
    };

    /**
     * Creates the shared manager, passing null for the three service arguments that
     * initializeMocked supplies; a second call throws IllegalArgumentException and keeps the first
     * manager.
     */
    public static void initialize(Context context, String configString, String comment, String devKey) {
        if (sApproovInternal != null)
            throw new IllegalArgumentException("Approov SDK has already been initialized");
        sApproovInternal = new ApproovManager(context, configString, comment, devKey, null, null, null);
    }

    /**
     * Package-private variant that injects PlatformAccess, AttestationServices and NetworkClient
     * objects; unlike initialize it replaces any existing manager without checking.
     */
    static void initializeMocked(Context context, String configString, String comment, String devKey,
                                 PlatformAccess platformAccess,
                                 AttestationServices attestationServices,
                                 NetworkClient networkClient
                                 ) {
        sApproovInternal = new ApproovManager(context, configString, comment, devKey, platformAccess, attestationServices, networkClient);
    }

    /**
     * Checks run in order, so an uninitialized SDK throws IllegalStateException even when the
     * callback or url is also null; the outcome arrives later through the callback.
     */
    public static final void fetchApproovToken(TokenFetchCallback callback, String url) {
        if (sApproovInternal == null)
            throw new IllegalStateException("Approov SDK has not been initialized");
        if (callback == null)
            throw new IllegalArgumentException("Approov callback cannot be null");
        if (url == null)
            throw new IllegalArgumentException("Approov url cannot be null");

        sApproovInternal.fetchTokenAsync(callback, url);
    }

    /**
     * Returns the result of the manager's fetchTokenSync directly instead of through a callback.
     */
    public static final TokenFetchResult fetchApproovTokenAndWait(String url) {
        if (sApproovInternal == null)
            throw new IllegalStateException("Approov SDK has not been initialized");
        if (url == null)
            throw new IllegalArgumentException("Approov url cannot be null");

        return sApproovInternal.fetchTokenSync(url);
    }

    /**
     * Only a null pinType is rejected here; any other value is passed to the manager unchanged.
     */
    public static final Map<String, List<String>> getPins(String pinType) {
        if (sApproovInternal == null)
            throw new IllegalStateException("Approov SDK has not been initialized");
        if (pinType == null)
            throw new IllegalArgumentException("Pin type may not be null");

        return sApproovInternal.getPins(pinType);
    }

    public static final byte[] getDeviceMeasurementProof(byte[] nonce, byte[] configuration) {
        if (sApproovInternal == null)
            throw new IllegalStateException("Approov SDK has not been initialized");
        // The nonce must be exactly 16 bytes, so a 15- or 32-byte array is rejected the same way
        // as null.
        if (nonce==null || nonce.length != 16)
            throw new IllegalArgumentException("Approov measurement proof must be 128-bits");
        if (configuration==null)
            throw new IllegalArgumentException("Approov measurement configuration cannot be null");

        return sApproovInternal.getDeviceProof(nonce, configuration);
    }

    /**
     * Same checks as getDeviceMeasurementProof, but the work goes to the manager's
     * getIntegrityProof.
     */
    public static final byte[] getIntegrityMeasurementProof(byte[] nonce, byte[] configuration) {
        if (sApproovInternal == null)
            throw new IllegalStateException("Approov SDK has not been initialized");
        if (nonce==null || nonce.length != 16)
            throw new IllegalArgumentException("Approov measurement proof must be 128-bits");
        if (configuration==null)
            throw new IllegalArgumentException("Approov measurement configuration cannot be null");

        return sApproovInternal.getIntegrityProof(nonce, configuration);
    }

    public static final String fetchConfig() {
        if (sApproovInternal == null)
            throw new IllegalStateException("Approov SDK has not been initialized");

        return sApproovInternal.fetchConfig();
    }

    public static final void setDataHashInToken(String data) {
        if (sApproovInternal == null)
            throw new IllegalStateException("Approov SDK has not been initialized");
        if (data == null)
            throw new IllegalArgumentException("setPayloadHashInToken data cannot be null");

        sApproovInternal.setDataHash(data);
    }

    /**
     * Needs no initialization: builds a fresh AndroidPlatform with a null first argument just to
     * read the version.
     */
    public static final String getSDKVersion(Context appContext) {
        return new AndroidPlatform(null, appContext).getSdkVersion();
    }

    /**
     * Arguments are passed on unchecked to hmacMeasurement, with mkey placed before mtext in that
     * call.
     */
    public static final String getMeasurementProof(byte[] nonce, String mtext, String mkey) {
        if (sApproovInternal == null)
            throw new IllegalStateException("Approov SDK has not been initialized");

        return sApproovInternal.hmacMeasurement(nonce, mkey, mtext);
    }

    /**
     * Before initialization this builds a temporary AttestationServicesAndroid with a null
     * context, whose constructor loads the native library, instead of asking the manager.
     */
    public static final long getSDKID() {
        if (sApproovInternal == null) {
            return new AttestationServicesAndroid(null).getSdkId();
        } else {
            return sApproovInternal.getSdkId();
        }
    }

    /**
     * Failed results carry an empty token and a null measurement config, so getLoggableToken on
     * them yields the status error JSON.
     */
    TokenFetchResult failTokenFetchResult(TokenFetchStatus tfs, boolean isConfigChanged) {
        return new TokenFetchResult(tfs, "", isConfigChanged, null);
    }

    /**
     * Successful results carry the given token together with the measurement configuration.
     */
    TokenFetchResult passTokenFetchResult(String rspToken, boolean isConfigChanged, byte[] measurementConfig) {
        return new TokenFetchResult(TokenFetchStatus.SUCCESS, rspToken, isConfigChanged, measurementConfig);
    }
}
