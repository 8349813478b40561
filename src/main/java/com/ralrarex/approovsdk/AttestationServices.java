package com.ralrarex.approovsdk;

/**
 * Handles the integration to a specific platform implementation (e.g. Android).
 */
abstract class AttestationServices {
    // The request style identifier
    protected enum RequestType {
        REQUEST_BASIC,
        REQUEST_ATTEST,
        REQUEST_CALIBRATION
    }

    // The result format for a service attestation call
    class ServiceResult {
        String token;
        boolean valid;
        int code;
        byte[] data = null;

        /**
         * Holds the raw response bytes together with the token, validity flag and status code.
         */
        ServiceResult(byte[] result, String token, boolean valid, int code) {
            this.data = result;
            this.token = token;
            this.valid = valid;
            this.code = code;
        }

        /**
         * A token-only result: data stays null, valid is false and code is 0.
         */
        ServiceResult(String token) {
            this.token = token;
            this.valid = false;
            this.code = 0;
        }
    }

    // The identity information supplied with a request
    class ServiceInfo {
        /**
         * The identity values travel together into createSession for a single request.
         */
        String keyId;
        String keySecret;
        String deviceId;
        String appId;

        ServiceInfo(String keyId, String keySecret, String deviceId, String appId) {
            super();
            this.keyId = keyId;
            this.keySecret = keySecret;
            this.deviceId = deviceId;
            this.appId = appId;
        }
    }

    // The representation of the device attestation summary
    class DeviceRecord {
        /**
         * Header, payload and signature are kept as separate strings, alongside the nonce, times
         * and claims taken from them.
         */
        String header;
        String payload;
        String signature;
        
        String nonce;
        String issuedAt;
        String expiresAt;
        String claims;

        // Initializes a device record type
        DeviceRecord(String header, String payload, String signature, String nonce, String issuedAt, String expiresAt, String claims) {
            this.header = header;
            this.payload = payload;
            this.signature = signature;
            this.nonce = nonce;
            this.issuedAt = issuedAt;
            this.expiresAt = expiresAt;
            this.claims = claims;
        }
    }

    /**
     * Determines whether the service is available.
     *
     * @return true when the service is available.
     */
    abstract boolean isAvailable();

    // The time vended by the platform in milliseconds.
    abstract long getTimeMillis();

    // Identifies the service version.
    abstract String getVersion();

    // Retrieves the raw bytes stored under the key.
    abstract byte[] getRawBytes(String key);

    // Stores the value under the specified key id.
    abstract void storeValue(int keyId, String value);

    /**
     * Creates an attestation session for a given nonce.
     *
     * @param requestType describes the use-case for the attestation (basic, attest, calibration)
     * @param nonce is the nonce to be used
     * @param pubKeyHash is a hash of the public key
     * @param cachedRecord is the device record
     * @param info is the identity information for the request
     * @return the service response summary
     */
    abstract ServiceResult createSession(RequestType requestType, String nonce, String pubKeyHash, DeviceRecord cachedRecord, ServiceInfo info);

    // Builds a request from the token, device record and connection parameters.
    abstract String buildRequest(String token, DeviceRecord cachedRecord, String connectionParameters);

    // Retrieves the secure data associated with the specified key identifier.
    abstract byte[] getSecureBytes(String keyId, byte[] value);

    // Returns the platform value for the key.
    abstract String getPlatformValue(String key);

    // Signs the challenge data using the provided key and device record.
    abstract byte[] signData(String keyId, DeviceRecord data, byte[] challenge);

    // Retrieves the string associated with the specified key identifier.
    abstract String getSecureString(String keyId, String initialValue);

    // Determines whether an entry with the specified key identifier exists.
    abstract boolean containsKey(String keyId);

    // Verifies the signature on the data.
    abstract boolean verifySignature(byte[] data);

    // Provides access to the calling application package name
    abstract String getPackageName();

    // Provides access to the execution properties
    abstract String getProperty(String key);

    // Whether the last attestation asked for its token to be dropped on an IP change
    abstract boolean isConnectivityListeningRequired();
}
