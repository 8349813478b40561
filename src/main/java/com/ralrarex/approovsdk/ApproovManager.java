package com.ralrarex.approovsdk;

import android.content.Context;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The top level manager, which passes on the work to the various specialist managers.
 */
final class ApproovManager {

    // Services used to interact with the underlying platform
    private ConfigStore config;
    private PlatformAccess platform;
    private AttestationServices services;
    private AttestationState state;
    private EventReporter logger;
    private ProofProvider measurements;
    private TaskExecutor dispatcher;

    // The state revision last seen by getPins and setDataHash
    private int pinsRevision;
    private int dataHashRevision;

    private MetricsCollector metrics;

    /**
     * Class for internal use to support the synchronous token fetch request.
     */
    private class SyncCallback implements Approov.TokenFetchCallback {
        /**
         * Counted down once by approovCallback, which releases the thread blocked in await.
         */
        private CountDownLatch latch;
        private Approov.TokenFetchResult result;

        SyncCallback(CountDownLatch latch) {
            this.latch = latch;
            // Preset so that a wait interrupted before the callback fires still returns a status,
            // NO_APPROOV_SERVICE, rather than null.
            this.result = dispatcher.buildResult(Approov.TokenFetchStatus.NO_APPROOV_SERVICE, false);
        }

        Approov.TokenFetchResult getResult() {
            return result;
        }

        @Override
        public void approovCallback(Approov.TokenFetchResult result) {
            // Written on the worker thread before countDown; a thread returning from await sees
            // this value because of the latch's happens-before ordering.
            this.result = result;
            latch.countDown();
        }
    }

    /**
     * Constructs the ApproovManager.
     *
     * @param androidContext is the Android context (e.g. application context)
     * @param configString is the base config string, which must not be null
     * @param updateConfig is an optional config update to apply (nullable)
     * @param comment is passed on to the config store
     * @param platformAccess Android-specific platform access (nullable)
     * @param attestationServices is the attestation service access (nullable)
     * @param client is the internal network interface access (nullable)
     */
    ApproovManager(Context androidContext, String configString, String updateConfig,
        String comment, PlatformAccess platformAccess, AttestationServices attestationServices, 
        NetworkClient client) {
        if (configString == null) {
            throw new IllegalArgumentException("Base configuration cannot be null");
        }

        // The order matters: the reporter needs the services, the default network client needs the
        // reporter, and the config store needs both.
        services = attestationServices;
        if (services == null) {
            services = new AttestationServicesAndroid(androidContext);
        }
        logger = new EventReporter(services);

        // Establish network access for the internal sdk requests
        if (client == null) {
            client = new DefaultNetworkClient(logger);
        }

        // Establish the config
        config = new ConfigStore(logger, configString, comment, client);

        // Establish the storage/logging access
        platform = platformAccess;
        // The platform access must exist before the update is applied, because the update check
        // takes its device id.
        if (platform == null) {
            platform = new AndroidPlatform(logger, androidContext);
        }

        // Apply a config update if one was supplied
        if (updateConfig != null) {
            // A rejected update is only reported, and the base config stays in use.
            if (!config.updateConfig(updateConfig, platform.getDeviceId(), false)) {
                logger.report(ErrorCode.DLE_UPDATE_CONFIG_REJECTED);
            }
        }

        // These are built after any update, so they see the final config.
        state = new AttestationState(logger);
        measurements = new ProofProvider(logger, platform, services, config);
        dispatcher = new TaskExecutor(logger, config, platform);
        metrics = new MetricsCollector(logger);

        // Setup the tracking for changes to the settings
        pinsRevision = -1;
        // Set to -1 because the state revision starts at 0, so the first getPins or setDataHash
        // call always reports.
        dataHashRevision = -1;

        // Log the account id usage
        platform.logEvent(config.getAccountId(), services.getSdkId());
    }

    /**
     * Fetches the current config string.
     *
     * @return the config string
     */
    String fetchConfig() {
        logger.report(ErrorCode.DLE_CALLED_FETCH_CONFIG);
        metrics.increment(MetricsCollector.Metric.FETCH_CONFIG_CALLS);

        // If the config is not yet fetched then we perform a fetch
        if (config.getState() == ConfigStore.ConfigState.Initial) {
            // Only an Initial config triggers a fetch; later calls return the current payload
            // without blocking.
            CountDownLatch latch = new CountDownLatch(1);
            Approov.TokenFetchCallback callback = new SyncCallback(latch);

            TokenFetchTask task = new TokenFetchTask(callback, null, services, logger, config, state, 
                                                     platform, dispatcher, metrics);
            // The caller blocks until the task invokes the callback. The fetch result is ignored
            // and only the config payload is returned.
            dispatcher.execute(task);

            try {
                latch.await();
            } catch (InterruptedException e) {
                // An interrupt is reported, then the payload is returned whatever the fetch
                // outcome.
                logger.report(ErrorCode.DLE_FETCH_SYNC_INTERRUPTED, e.toString());
            }
        }
        return config.getConfigPayload();
    }

    /************************************************************************************************
     * ################## INTEGRITY MEASUREMENT APIS ##################
     ***********************************************************************************************/
    /**
     * Gets the device proof from a caller supplied nonce and the supplied measurement configuration.
     *
     * @param nonce is the 16 byte nonce to be used for the proof.
     * @param measurementConfig is the measurement configuration.
     * @return the proof computed. An exception is thrown on failure.
     */
    byte[] getDeviceProof(byte[] nonce, byte[] measurementConfig) {
        logger.report(ErrorCode.DLE_CALLED_DEVICE_MEASUREMENT_PROOF);
        metrics.increment(MetricsCollector.Metric.GET_DEVICE_PROOF_CALLS);

        // Check the input parameters
        if (measurementConfig == null) {
            // The config is checked first, so a call with both arguments null reports the config.
            throw new IllegalArgumentException("MeasurementConfig cannot be null");
        }
        if (nonce == null) {
            throw new IllegalArgumentException("Nonce cannot be null");
        }
        if (nonce.length != 16) {
            throw new IllegalArgumentException("Nonce must be 16 bytes (128-bits) in length");
        }

        // Compute the proof
        byte[] proof = measurements.getDeviceProof(nonce, measurementConfig);
        // Null from the provider is turned into an exception, so callers never receive a null
        // proof.
        if (proof == null) {
            throw new IllegalArgumentException("Unable to compute device measurement proof, "
                                             + "config may be corrupted");
        }
        return proof;
    }

    /**
     * Gets the integrity measurement proof from a caller supplied nonce and the supplied measurement
     * configuration.
     *
     * @param nonce is the 16 byte nonce to be used for the proof.
     * @param measurementConfig is the measurement configuration.
     * @return the proof computed. An exception is thrown on failure.
     */
    byte[] getIntegrityProof(byte[] nonce, byte[] measurementConfig) {
        logger.report(ErrorCode.DLE_CALLED_INTEGRITY_MEASUREMENT_PROOF);
        metrics.increment(MetricsCollector.Metric.GET_INTEGRITY_PROOF_CALLS);

        // Check the input parameters
        if (measurementConfig == null) {
            throw new IllegalArgumentException("MeasurementConfig cannot be null");
        }
        if (nonce == null) {
            throw new IllegalArgumentException("Nonce cannot be null");
        }
        if (nonce.length != 16) {
            throw new IllegalArgumentException("Nonce must be 16 bytes (128-bits) in length");
        }

        // Compute the proof
        byte[] proof = measurements.getIntegrityProof(nonce, measurementConfig);
        // As with the device proof, a null result becomes an exception rather than a null return.
        if (proof == null) {
            throw new IllegalArgumentException("Unable to compute integrity measurement proof, "
                    + "config may be corrupted");
        }
        return proof;
    }

    /**
     * A locally computed HMAC-SHA256 signature of the nonce and measurement using the supplied
     * proof key.
     * 
     * @param nonce is the 16 byte nonce.
     * @param proofKey is the encoded 16 byte key for the HMAC.
     * @param measurement is the encoded 32 byte measurement value.
     * @return the encoded HMAC signature computed.
     */
    String hmacMeasurement(byte[] nonce, String proofKey, String measurement) {
        // Check the input parameters
        if (nonce == null || nonce.length != 16) {
            // Unlike the other APIs this one logs nothing and counts no metric; bad input fails
            // straight away.
            throw new IllegalArgumentException("Nonce in incorrect format");
        }
        byte[] key = Base64Codec.decode(proofKey);
        // A null decode result and a wrong length are rejected alike; the key must decode to
        // exactly 16 bytes.
        if (key == null || key.length != 16) {
            throw new IllegalArgumentException("Measurement proof key in incorrect format");
        }
        byte[] value = Base64Codec.decode(measurement);
        // The measurement must decode to exactly 32 bytes, so the HMAC message is nonce plus
        // measurement, 48 bytes.
        if (value == null || value.length != 32) {
            throw new IllegalArgumentException("Measurement in incorrect format");
        }

        // Compute the HMAC signature
        try {
            // Compute the HMAC explicitly from SHA-256 digests
            MessageDigest sha = MessageDigest.getInstance("SHA-256");

            // Pad the key to match the digest block size
            byte[] k = new byte[64];
            // Only the first 16 bytes are copied; bytes 16 to 63 keep Java's default zero, as HMAC
            // requires for a key shorter than the block.
            for (int i = 0; i < key.length; i++) {
                k[i] = key[i];
            }

            // Setup the ipad and opad byte strings
            byte[] ipad = new byte[64];
            for (int i = 0; i < 64; i++) {
                // 0x36 is the HMAC inner pad byte, XORed across all 64 key bytes.
                ipad[i] = (byte)(k[i] ^ 0x36);
            }
            byte[] opad = new byte[64];
            for (int i = 0; i < 64; i++) {
                // 0x5c is the HMAC outer pad byte.
                opad[i] = (byte)(k[i] ^ 0x5c);
            }

            // Compute the HMAC single digest steps
            sha.update(ipad);
            // The order is fixed: ipad, then nonce, then measurement. Changing it changes the
            // signature.
            sha.update(nonce);
            sha.update(value);
            byte[] hmac = sha.digest();

            // Compute the remaining final set of digest steps for the complete HMAC
            sha = MessageDigest.getInstance("SHA-256");
            // Outer hash over opad followed by the 32-byte inner digest.
            sha.update(opad);
            sha.update(hmac);
            hmac = sha.digest();

            // Return the signature
            return Base64Codec.encode(hmac);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required JDK algorithm, so this path should not occur; it is surfaced
            // as an argument error.
            throw new IllegalArgumentException(e.toString());
        }
    }

    /************************************************************************************************
     * ################## PINNING APIS ##################
     ***********************************************************************************************/
    /**
     * Gets the set of pins in a map for the given pin type.
     *
     * @param pinType is the set of pins required.
     * @return the map of pin entries, with key representing the entry name.
     */
    Map<String, List<String>> getPins(String pinType) {
        // Log the call for internal reporting
        if (state.getRevision() != pinsRevision) {
            // This is reported once per state revision, while the metric below counts every call.
            logger.report(ErrorCode.DLE_CALLED_GET_PINS);
            pinsRevision = state.getRevision();
        }
        metrics.increment(MetricsCollector.Metric.GET_PINS_CALLS);
        return config.getPinsByType(pinType);
    }

    /************************************************************************************************
     * ################## TOKEN APIS ##################
     ***********************************************************************************************/
    /**
     * Fetches the Approov token in a background thread.
     *
     * @param callback   is the callback used to respond to the request once it has been completed.
     * @param url        is the URL of the API domain for which an Approov token is being requested.
     */
    void fetchTokenAsync(Approov.TokenFetchCallback callback, String url) {
        logger.report(ErrorCode.DLE_CALLED_FETCH_ASYNC, url);
        metrics.increment(MetricsCollector.Metric.FETCH_ASYNC_CALLS);

        // Returns at once; the callback receives the result from the dispatcher's task.
        TokenFetchTask task = new TokenFetchTask(callback, url, services, logger, config, state, platform, dispatcher, metrics);
        dispatcher.execute(task);
    }

    /**
     * Fetches the Approov token, in a blocking manner.
     *
     * @param url        is the URL giving the domain for the API.
     * @return TokenFetchResult providing the requested token, or a status indication as to
     *         the reason it was unsuccessful.
     */
    Approov.TokenFetchResult fetchTokenSync(String url) {
        logger.report(ErrorCode.DLE_CALLED_FETCH_SYNC, url);
        metrics.increment(MetricsCollector.Metric.FETCH_SYNC_CALLS);

        // Queue the token fetch
        CountDownLatch latch = new CountDownLatch(1);
        SyncCallback callback = new SyncCallback(latch);

        TokenFetchTask task = new TokenFetchTask(callback, url, services, logger, config, state, platform, dispatcher, metrics);
        dispatcher.execute(task);

        // Wait for the result of the token fetch
        try {
            // This blocks the calling thread until the task calls back.
            latch.await();
        } catch (InterruptedException e) {
            // After an interrupt, the preset NO_APPROOV_SERVICE result is returned unless the
            // callback has already run.
            logger.report(ErrorCode.DLE_FETCH_SYNC_INTERRUPTED, e.toString());
        }

        // Now return the result of the token fetch
        return callback.getResult();
    }

    /**
     * Sets the data hash held in the attestation state.
     *
     * @param hash is the data hash value.
     */
    void setDataHash(String hash) {
        // Log the call for internal reporting
        if (state.getRevision() != dataHashRevision) {
            // This is reported once per state revision, and the hash is stored on every call.
            logger.report(ErrorCode.DLE_CALLED_SET_DATA_HASH);
            dataHashRevision = state.getRevision();
        }
        metrics.increment(MetricsCollector.Metric.SET_DATA_HASH_CALLS);
        state.setDataHash(hash);
    }

    /**
     * Gets the SDK identifier from the attestation services.
     * 
     * @return the SDK identifier
     */
    long getSdkId() {
        return services.getSdkId();
    }
}
