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

    // The state information supplied with a request
    class ServiceInfo {
        /**
         * The state values travel together into createSession for a single request.
         */
        String nonce;
        String metrics;
        String reason;
        String dataHash;

        ServiceInfo(String nonce, String metrics, String reason, String dataHash) {
            super();
            this.nonce = nonce;
            this.metrics = metrics;
            this.reason = reason;
            this.dataHash = dataHash;
        }
    }

    // The representation of the device attestation summary
    class DeviceRecord {
        /**
         * The device and app facts, with the backend key hash and the config's source and base
         * version, kept as separate strings.
         */
        String serial;
        String pubKeyHash;
        String appLabel;
        
        String packageName;
        String appVersion;
        String configSource;
        String baseVersionJson;

        // Initializes a device record type
        DeviceRecord(String serial, String pubKeyHash, String appLabel, String packageName, String appVersion, String configSource, String baseVersionJson) {
            this.serial = serial;
            this.pubKeyHash = pubKeyHash;
            this.appLabel = appLabel;
            this.packageName = packageName;
            this.appVersion = appVersion;
            this.configSource = configSource;
            this.baseVersionJson = baseVersionJson;
        }
    }

    /**
     * Determines whether the service is available.
     *
     * @return true when the service is available.
     */
    abstract boolean isAvailable();

    // The SDK identifier vended by the platform.
    abstract long getSdkId();

    // Identifies the service version.
    abstract String getVersion();

    // Retrieves the measurement configuration for the nonce.
    abstract byte[] getMeasurementConfig(String nonce);

    // Stores the value under the specified key id.
    abstract void storeValue(int keyId, String value);

    /**
     * Creates an attestation session for a given calibration vector.
     *
     * @param requestType describes the use-case for the attestation (basic, attest, calibration)
     * @param calibration is the calibration vector, if one was received
     * @param deviceId is the device identifier
     * @param cachedRecord is the device record
     * @param info is the state information for the request
     * @return the service response summary
     */
    abstract ServiceResult createSession(RequestType requestType, String calibration, String deviceId, DeviceRecord cachedRecord, ServiceInfo info);

    // Computes the integrity measurement hash from the device identifier, device record and nonce.
    abstract String getIntegrityHash(String deviceId, DeviceRecord cachedRecord, String nonce);

    // Computes the device proof for the device identifier and the given value.
    abstract byte[] getDeviceProof(String deviceId, byte[] value);

    // Returns the hash of the command list.
    abstract String hashCommandList(String commandList);

    // Signs the challenge data using the device identifier and device record.
    abstract byte[] signData(String deviceId, DeviceRecord data, byte[] challenge);

    // Computes the device measurement hash for the device identifier and nonce.
    abstract String getDeviceHash(String deviceId, String nonce);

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
