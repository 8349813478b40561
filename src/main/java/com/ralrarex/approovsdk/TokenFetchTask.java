package com.ralrarex.approovsdk;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one token or config fetch and hands exactly one result to the callback through the
 * TaskExecutor. The fetch itself runs under the configured backstop timeout, and a run may make no
 * network call at all when the current token is still valid.
 */
class TokenFetchTask implements Runnable
{

    enum FetchMode {
        None,
        Normal,
        Measurement,
        ConfigOnly
    }

    private Approov.TokenFetchCallback tokenFetchCallback;
    private String url;
    private AttestationServices requestBuilder;
    private EventReporter logger;
    private ConfigStore configStore;
    private AttestationState tokenStore;
    private PlatformAccess systemInfo;
    private TaskExecutor taskExecutor;
    private MetricsCollector metrics;

    /**
     * Constructs a new TokenFetchTask.
     * @param tokenFetchCallback the TokenFetchCallback to use upon check success or failure
     * @param url the url to use either for token retrieval or measurement
     * @param requestBuilder the AttestationServices that builds the requests
     * @param logger the EventReporter for attestation and networking events
     * @param configStore the ConfigStore that stores the SDK configuration
     * @param tokenStore the AttestationState that stores the Approov token
     * @param systemInfo the PlatformAccess
     * @param taskExecutor the TaskExecutor
     * @param metrics the MetricsCollector
     */
    TokenFetchTask(Approov.TokenFetchCallback tokenFetchCallback, String url, AttestationServices requestBuilder, EventReporter logger,
                   ConfigStore configStore, AttestationState tokenStore, PlatformAccess systemInfo, TaskExecutor taskExecutor,
                   MetricsCollector metrics)
    {
        this.tokenFetchCallback = tokenFetchCallback;
        this.url = url;
        this.requestBuilder = requestBuilder;
        this.logger = logger;
        this.configStore = configStore;
        this.tokenStore = tokenStore;
        this.systemInfo = systemInfo;
        this.taskExecutor = taskExecutor;
        this.metrics = metrics;
    }


    /**
     * Builds the JSON request to send to the Approov cloud.
     *
     * @param type, rule definition
     * @param calibration, calibration vector, if exists
     */
    private AttestationServices.ServiceResult buildRequest(NetworkRules.RuleType type, String calibration)
    {
        // A failover transaction builds no session request. The state machine reaches NR_FAILOVER
        // only after another transaction has failed.
        if (type == NetworkRules.RuleType.NR_FAILOVER) {
            return requestBuilder.new ServiceResult("failover");
        }
        // NR_CONFIG, NR_REFRESH and NR_REPORT fall through to a basic request.
        AttestationServices.RequestType requestType = AttestationServices.RequestType.REQUEST_BASIC;
        if (type == NetworkRules.RuleType.NR_CALIBRATE) {
            requestType = AttestationServices.RequestType.REQUEST_CALIBRATION;
        } else if (type == NetworkRules.RuleType.NR_ATTEST || type == NetworkRules.RuleType.NR_REATTEST) {
            requestType = AttestationServices.RequestType.REQUEST_ATTEST;
        }
        String deviceId = systemInfo.getDeviceId();
        // parse device parameters
        AttestationServices.DeviceRecord devRec = buildDeviceParams();
        // dynamic request servicing
        String nonce = tokenStore.getNonce();
        // The current metrics go out in every request. fetchToken resets them only after an attest
        // or reattest transaction gets a response without MITM.
        String metrics = this.metrics.toJson();
        String reason = tokenStore.getReason().getValue();
        String datahash = tokenStore.getDataHash();
        AttestationServices.ServiceInfo request = requestBuilder.new ServiceInfo(nonce, metrics, reason, datahash);
        return requestBuilder.createSession(requestType, calibration, deviceId, devRec, request);
    }

    /**
     * Interact with the cloud to fetch an Approov token.
     *
     * @param fetchMode if the call only retrieves the configuration or attest
     * @param hostname the hostname for which measurement needs to be evaluated
     * @return the outcome of the fetch, with the measurement if one was made
     */
    private FetchOutcome fetchToken(FetchMode fetchMode, String hostname)
    {
        // The connectivity check comes before any wait or request, so a device with no network
        // returns at once without sleeping.
        try {
            // return straightaway if there isn't any connectivity
            if (!systemInfo.checkConnectivity()) {
                metrics.increment(MetricsCollector.Metric.RESULT_NO_NETWORK);
                return new FetchOutcome(Approov.TokenFetchStatus.NO_NETWORK, null);
            }
        }
        catch (SecurityException ex) {
            logger.report(ErrorCode.DLE_NO_NETWORK_PERMISSION, ex.toString());
            return new FetchOutcome(Approov.TokenFetchStatus.NO_NETWORK_PERMISSION, null);
        }

        // wait out the minimum refresh time since the last fetch
        long timeSinceFetch = systemInfo.now() - tokenStore.getFetchTime();
        long minRefreshTime = tokenStore.getMinRefreshTime();
        if (timeSinceFetch < minRefreshTime) {
            long sleepTime = minRefreshTime - timeSinceFetch;
            logger.report(ErrorCode.DLE_TOKEN_REFRESH_SLEEP, sleepTime + "ms");
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException ex) {
                // Restoring the interrupt flag makes the loop below break before any transaction,
                // so the outcome is POOR_NETWORK.
                Thread.currentThread().interrupt();
                logger.report(ErrorCode.DLE_REFRESH_SLEEP_INTERRUPTED, ex.toString());
            }
        }

        // initiate the network stack flow
        NetworkRules engine = configStore.getNetworkRules();
        // The engine's interrupted flag is per fetch. It is cleared here so that a POOR_NETWORK
        // result at the end reflects only this fetch.
        engine.resetInterrupted();
        NetworkRules.RuleType rule = chooseInitialRule(fetchMode);
        boolean mitmDetected = false;
        byte[] measurement = null;
        String calibration = null;
        boolean isAttestation = false;
        // Every transition in nextRule moves forward, so the loop always ends. The longest path is
        // REFRESH, ATTEST, CALIBRATE, REATTEST, FAILOVER, REPORT, which is six transactions.
        while (rule != NetworkRules.RuleType.NR_FAIL && rule != NetworkRules.RuleType.NR_PASS) {
            // check for interruption
            if (Thread.currentThread().isInterrupted()) {
                break;
            }

            // indicates if we should attempt to use SSL pinning
            isAttestation = rule == NetworkRules.RuleType.NR_ATTEST || rule == NetworkRules.RuleType.NR_REATTEST;

            // request payload construction
            AttestationServices.ServiceResult serviceResult = buildRequest(rule, calibration);
            // A request that could not be built counts as a failed transaction. nextRule gets null
            // JSON, so it moves the same way as after a network failure.
            if (serviceResult.token == null) {
                logger.report(ErrorCode.DLE_REQ_MESSAGE_CREATE_ERROR);
                rule = nextRule(rule, null, false);
                continue;
            }
            // Only NR_ATTEST, not NR_REATTEST, updates the minimum refresh time that the start of
            // the next fetch waits on.
            if (rule == NetworkRules.RuleType.NR_ATTEST) {
                // record the minimum token refresh time and monitor IP changes if requested
                tokenStore.setMinRefreshTime(serviceResult.code);
                logger.report(ErrorCode.DLE_SET_MIN_TOKEN_REFRESH, serviceResult.code + "ms");
                systemInfo.setConnectivityListening(serviceResult.valid);
                if (serviceResult.valid) {
                    logger.report(ErrorCode.DLE_INVALIDATE_ON_IP_CHANGE);
                }
            }

            // generate and add required headers
            Map<String, String> headers = buildHeaders(serviceResult.token);

            // if measurement has to be computed, post-processing takes place
            if (fetchMode == FetchMode.Measurement && isAttestation) {
                measurement = computeMeasurement(hostname, headers);
            }

            // specification of pins should be filled only if needed
            Map<String, List<String>> pins = new HashMap<>();
            if (isAttestation) {
                pins = configStore.getApproovPins();
            }

            // request dispatching
            NetworkClient.Response response;
            try {
                response = engine.execute(rule, pins, serviceResult.data, headers);
            } catch (SecurityException ex) {
                logger.report(ErrorCode.DLE_NO_NETWORK_PERMISSION, ex.toString());
                return new FetchOutcome(Approov.TokenFetchStatus.NO_NETWORK_PERMISSION, null);
            } catch (NoClassDefFoundError ex) {
                // a missing library dependency surfaces as NoClassDefFoundError
                logger.report(ErrorCode.DLE_MISSING_LIB_DEPENDENCY, ex.toString());
                return new FetchOutcome(Approov.TokenFetchStatus.MISSING_LIB_DEPENDENCY, null);
            }

            // by default assume that no JSON was returned
            JSONObject json = null;

            // set when a failover response was received and cached
            boolean failoverPass = false;
            if (response != null) {
                // post-process the response (if successful)
                if (response.mitmDetected) {
                    mitmDetected = true;
                } else if (response.cancelled && rule == NetworkRules.RuleType.NR_FAILOVER && response.body != null) {
                    long timestamp = systemInfo.now();
                    tokenStore.setCachedValue(timestamp, response.body);
                    failoverPass = true;
                    logger.report(ErrorCode.DLE_UNIFIED_FAILOVER_RECEIVED);
                } else {
                    // The metrics were sent with this attest request, so they are reset once it
                    // gets a response, even if the body is not valid JSON.
                    if (isAttestation) {
                        metrics.reset();
                    }
                    try {
                        json = new JSONObject(response.body);
                    } catch (JSONException ex) {
                        logger.report(ErrorCode.DLE_RESPONSE_NOT_JSON, ex.toString());
                    }
                    if (json != null) {
                        configStore.markChecked();
                        // A null result from processResponse means a field in the response was
                        // malformed. Clearing json makes nextRule treat the whole transaction as
                        // failed, but any updates processResponse already applied remain in
                        // effect.
                        calibration = processResponse(json);
                        if (calibration == null) {
                            json = null;
                        }
                    }
                }
            }

            // process the network state machine
            rule = nextRule(rule, json, failoverPass);
        }

        // Precedence of the final status: interrupt, then pass, then MITM seen on any transaction,
        // then engine interruption, then no service. Only SUCCESS carries the measurement.
        if (Thread.currentThread().isInterrupted()) {
            logger.report(ErrorCode.DLE_FETCH_INTERRUPT_DETECTED);
            metrics.increment(MetricsCollector.Metric.BACKTOP_TIMEOUT);
            metrics.increment(MetricsCollector.Metric.RESULT_POOR_NETWORK);
            return new FetchOutcome(Approov.TokenFetchStatus.POOR_NETWORK, null);
        } else if (rule == NetworkRules.RuleType.NR_PASS) {
            metrics.increment(MetricsCollector.Metric.RESULT_SUCCESS);
            return new FetchOutcome(Approov.TokenFetchStatus.SUCCESS, measurement);
        } else if (mitmDetected) {
            metrics.increment(MetricsCollector.Metric.RESULT_MITM_DETECTED);
            return new FetchOutcome(Approov.TokenFetchStatus.MITM_DETECTED, null);
        } else if (engine.wasInterrupted()) {
            metrics.increment(MetricsCollector.Metric.RESULT_POOR_NETWORK);
            return new FetchOutcome(Approov.TokenFetchStatus.POOR_NETWORK, null);
        } else {
            metrics.increment(MetricsCollector.Metric.RESULT_NO_APPROOV);
            return new FetchOutcome(Approov.TokenFetchStatus.NO_APPROOV_SERVICE, null);
        }
    }

    /**
     * Determines which rule should govern the very first network transaction
     *
     * @param fetchMode ConfigOnly, Normal, Measurement
     * @return the defined network rule
     */
    private NetworkRules.RuleType chooseInitialRule(FetchMode fetchMode)
    {
        if (fetchMode == FetchMode.ConfigOnly) {
            return NetworkRules.RuleType.NR_CONFIG;
        } else if (systemInfo.now() >= tokenStore.getDeadline()) {
            return NetworkRules.RuleType.NR_REFRESH;
        } else if (tokenStore.getCommandListHash() == null) {
            return NetworkRules.RuleType.NR_REFRESH;
        } else {
            return NetworkRules.RuleType.NR_ATTEST;
        }
    }

    /**
     * Determines which rule should come next after a network transaction
     *
     * @param currentRule the current rule
     * @param json the optional JSON response representation, if the transaction was successful
     * @param failoverPass flag to indicate when the NR_FAILOVER has transitioned due to a positive response
     * @return the defined network rule
     */
    private NetworkRules.RuleType nextRule(NetworkRules.RuleType currentRule, JSONObject json, boolean failoverPass)
    {
        // Each case counts its rule in the metrics once per transaction. A null json always means
        // the transaction failed.
        switch (currentRule) {
            case NR_CONFIG:
                metrics.increment(MetricsCollector.Metric.NET_RULE_CONFIG);
                // A config-only fetch ends in NR_PASS when its transaction fails, and also when
                // the response carries "nt".
                if (json == null) {
                    return NetworkRules.RuleType.NR_PASS;
                } else if (json.has("cv")) {
                    return NetworkRules.RuleType.NR_CALIBRATE;
                } else if (json.has("nt")) {
                    return NetworkRules.RuleType.NR_PASS;
                } else {
                    return NetworkRules.RuleType.NR_REPORT;
                }
            case NR_REFRESH:
                metrics.increment(MetricsCollector.Metric.NET_RULE_REFRESH);
                if (json == null) {
                    return NetworkRules.RuleType.NR_FAILOVER;
                } else if (json.has("cv")) {
                    return NetworkRules.RuleType.NR_CALIBRATE;
                } else if (json.has("nt") && tokenStore.getCommandListHash() != null) {
                    return NetworkRules.RuleType.NR_ATTEST;
                } else {
                    return NetworkRules.RuleType.NR_FAILOVER;
                }
            case NR_CALIBRATE:
                metrics.increment(MetricsCollector.Metric.NET_RULE_CALIBRATE);
                if (json == null) {
                    return NetworkRules.RuleType.NR_FAILOVER;
                } else if (json.has("nt")) {
                    return NetworkRules.RuleType.NR_REATTEST;
                } else {
                    return NetworkRules.RuleType.NR_FAILOVER;
                }
            case NR_ATTEST:
                metrics.increment(MetricsCollector.Metric.NET_RULE_ATTEST);
                if (json == null) {
                    return NetworkRules.RuleType.NR_FAILOVER;
                } else if (json.has("cv")) {
                    return NetworkRules.RuleType.NR_CALIBRATE;
                } else if (json.has("cl")) {
                    return NetworkRules.RuleType.NR_REATTEST;
                } else if (json.has("at")) {
                    return NetworkRules.RuleType.NR_PASS;
                } else {
                    return NetworkRules.RuleType.NR_FAILOVER;
                }
            case NR_REATTEST:
                metrics.increment(MetricsCollector.Metric.NET_RULE_REATTEST);
                if (json == null) {
                    return NetworkRules.RuleType.NR_FAILOVER;
                } else if (json.has("at")) {
                    return NetworkRules.RuleType.NR_PASS;
                } else {
                    return NetworkRules.RuleType.NR_FAILOVER;
                }
            case NR_FAILOVER:
                metrics.increment(MetricsCollector.Metric.NET_RULE_FAILOVER);
                // The failover passes on a JSON response with "ft" or on a cached failover body.
                // Otherwise the failure is reported.
                if (json != null && json.has("ft")) {
                    return NetworkRules.RuleType.NR_PASS;
                } else if (failoverPass) {
                    return NetworkRules.RuleType.NR_PASS;
                } else {
                    return NetworkRules.RuleType.NR_REPORT;
                }
            case NR_REPORT:
                metrics.increment(MetricsCollector.Metric.NET_RULE_REPORT);
                // Connectivity listening changes only when the report transaction itself fails.
                // The fetch ends in NR_FAIL in either case.
                if (json == null) {
                    systemInfo.setConnectivityListening(requestBuilder.isConnectivityListeningRequired());
                }
                return NetworkRules.RuleType.NR_FAIL;
            default:
                return NetworkRules.RuleType.NR_FAIL;
        }
    }

    /**
     * Generates and returns an HTTP header map to assist the Approov cloud servicing the request.
     *
     * @param serviceResponse String obtained from the request generation
     * @return the header map, provided just in case new elements will be generated for outside handling
     */
    private Map<String, String> buildHeaders(String serviceResponse)
    {
        // A LinkedHashMap keeps the headers in insertion order. computeMeasurement appends to this
        // map afterwards.
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Aid", requestBuilder.getVersion());
        headers.put("Acd", configStore.getAccountId());
        headers.put("Sid", "" + requestBuilder.getSdkId());
        headers.put("Did", systemInfo.getDeviceId());
        headers.put("Kid", configStore.getKeyId());
        headers.put("Apn", systemInfo.getPackageName());
        String commandListHash = tokenStore.getCommandListHash();
        // The "Clh" header is sent only when a command list hash is stored.
        if (commandListHash != null) {
            headers.put("Clh", commandListHash);
        }
        headers.put("Cjv", configStore.getActiveVersionJson());
        headers.put("Ahm", serviceResponse);
        headers.put("Device", systemInfo.getDeviceInfo());
        return headers;
    }

    /**
     * Converts a JSON object into a Map object
     *
     * @param json a valid JSON object
     * @return Map representation of the input JSON object
     */
    private Map<String, String> jsonToMap(JSONObject json)
    {
        // Every value is read with getString. On any JSONException the method returns null, never
        // a partial map.
        Map<String, String> map = new LinkedHashMap<>();
        try {
            Iterator<?> keys = json.keys();
            while (keys.hasNext()) {
                String key = (String)keys.next();
                map.put(key, json.getString(key));
            }
            return map;
        }
        catch (JSONException ex) {
            logger.report(ErrorCode.DLE_FAILOVER_TOKENS_INVALID, ex.toString());
            return null;
        }
    }

    /**
     * Only one reason is counted per network fetch. In run, the last reason set wins.
     */
    private void reportAttestReason(RefreshReason reason) {
        switch (reason) {
            case LAUNCH:
                metrics.increment(MetricsCollector.Metric.ATT_REASON_LAUNCH);
                break;
            case EXPIRED:
                metrics.increment(MetricsCollector.Metric.ATT_REASON_EXPIRED);
                break;
            case IP_CHANGE:
                metrics.increment(MetricsCollector.Metric.ATT_REASON_IP_CHANGED);
                break;
            case DATA_HASH_CHANGE:
                metrics.increment(MetricsCollector.Metric.ATT_REASON_DATA_HASH_CHANGED);
                break;
            case REVIEW_FAIL:
                metrics.increment(MetricsCollector.Metric.ATT_REASON_REVIEW_FAIL);
                break;
            case MEASUREMENT:
                metrics.increment(MetricsCollector.Metric.ATT_REASON_MEASUREMENT);
                break;
            default:
                break;
        }
    }

    /**
     * Computes the integrity measurement
     *
     * @param hostname the hostname for which measurement needs to be evaluated
     * @param headers, pre-generated map of HTTP headers to which the measurement data will be added
     * @return the measurement bytes or null if they couldn't be computed
     */
    private byte[] computeMeasurement(String hostname, Map<String, String> headers)
    {
        String deviceId = systemInfo.getDeviceId();
        String nonce = tokenStore.getNonce();
        AttestationServices.DeviceRecord devRec = buildDeviceParams();
        String integrityHash = requestBuilder.getIntegrityHash(deviceId, devRec, nonce);
        // Both hashes are checked before any header is added, so the request carries either all
        // three measurement headers or none.
        if (integrityHash == null) {
            logger.report(ErrorCode.DLE_INTEGRITY_MEASUREMENT_FAIL);
            return null;
        }

        String deviceHash = requestBuilder.getDeviceHash(deviceId, nonce);
        if (deviceHash == null) {
            logger.report(ErrorCode.DLE_DEVICE_MEASUREMENT_FAIL);
            return null;
        }

        headers.put("Mrd", hostname);
        headers.put("Imh", integrityHash);
        headers.put("Dmh", deviceHash);

        byte[] measurementConfig = requestBuilder.getMeasurementConfig(nonce);

        // A missing measurement config still leaves the headers in place. The fetch can then
        // succeed with a null measurement.
        if (measurementConfig == null) {
            logger.report(ErrorCode.DLE_MEASUREMENT_CONFIG_FAIL);
        }
        return measurementConfig;
    }

    /**
     * Builds the DeviceRecord from relevant Approov members.
     *
     * @return constructed DeviceRecord
     */
    private AttestationServices.DeviceRecord buildDeviceParams()
    {
        String serial = systemInfo.getDeviceSerial();
        String pubKeyHash = configStore.getPublicKeyHash();
        String appLabel = systemInfo.getAppLabel();
        String packageName = systemInfo.getPackageName();
        String appVersion = systemInfo.getAppVersion();
        String configSource = configStore.getConfigSource();
        String baseVersionJson = configStore.getBaseVersionJson();
        return requestBuilder.new DeviceRecord(serial, pubKeyHash, appLabel, packageName, appVersion,
                                               configSource, baseVersionJson);
    }

    /**
     * Extracts hostname from a URL
     * @param url to be analyzed
     * @return the host name
     */
    private String extractHost(String url) {
        String host = null;
        try {
            URI uri = new URI(url);
            String domain = uri.getHost();
            // setting erroneous host to scheme or path
            String scheme = uri.getScheme();
            // A URL with a host must use https. Any other scheme yields null, which run reports as
            // BAD_URL.
            if (domain != null) {
                host = domain;
                if (!"https".equals(scheme)) {
                    logger.report(ErrorCode.DLE_BAD_URL_SCHEME);
                    host = null;
                }
            } else {
                // With no host, the scheme or path is cut at the first ':', '/', '?' or '#'. For
                // example, "example.com/a?b" has no scheme, so its path is cut to "example.com".
                // For "example.com:443/x", "example.com" parses as the scheme.
                host = scheme != null ? scheme : uri.getPath();
                // process the string to discern the host
                if (host.contains(":")) {
                    host = host.substring(0, host.indexOf(':'));
                }
                if (host.contains("/")) {
                    host = host.substring(0, host.indexOf('/'));
                }
                if (host.contains("?")) {
                    host = host.substring(0, host.indexOf('?'));
                }
                if (host.contains("#")) {
                    host = host.substring(0, host.indexOf('#'));
                }
            }
        } catch (URISyntaxException ex) {
            // A URL that cannot be parsed returns null.
            logger.report(ErrorCode.DLE_URI_SYNTAX_EXCEPTION);
        }
        return host;
    }

    /**
     * Parses the response JSON to determine if there was a config update
     * @param json from response of Approov request.
     * @return the calibration vector if present
     */
    private String processResponse(JSONObject json)
    {
        // A non-null return means every field parsed. An empty string means no calibration vector
        // was received, and null means parsing failed.
        String calibration = "";
        String cmdList;
        String cmdListHash;

        // update config if present in response
        if (json.has("cj")) {
            logger.report(ErrorCode.DLE_NEW_CONFIG_RECEIVED);
            String jsonConfig;
            try {
                jsonConfig = json.getString("cj");
            } catch (JSONException ex) {
                logger.report(ErrorCode.DLE_JSON_CONFIG_EXCEPTION, ex.toString());
                return null;
            }
            // The config update is applied as soon as it is read, so a later malformed field does
            // not undo it.
            if (jsonConfig != null) {
                String deviceId = systemInfo.getDeviceId();
                boolean update = configStore.updateConfig(jsonConfig, deviceId, true);
                if (update) {
                    logger.report(ErrorCode.DLE_CONFIG_UPDATE_ACCEPTED, configStore.getActiveVersionString());
                }
            }
        }
        // store the command list hash if a command list is present in response
        if (json.has("cl")) {
            try {
                cmdList = json.getString("cl");
            } catch (JSONException ex) {
                logger.report(ErrorCode.DLE_JSON_CMDLIST_EXCEPTION, ex.toString());
                return null;
            }
            if (cmdList != null) {
                logger.report(ErrorCode.DLE_NEW_CMDLIST_RECEIVED);
                cmdListHash = requestBuilder.hashCommandList(cmdList);
                if (cmdListHash == null) {
                    logger.report(ErrorCode.DLE_CMDLIST_INVALID);
                } else {
                    tokenStore.setCommandListHash(cmdListHash);
                    logger.report(ErrorCode.DLE_NEW_CMDLIST_HASHED, cmdListHash);
                }
            }
        }
        // update nonce if present in response
        if (json.has("nt") && json.has("nl")) {
            String jsonNonce, jsonDeadline;
            try {
                jsonNonce = json.getString("nt");
                jsonDeadline = json.getString("nl");
            } catch (JSONException ex) {
                logger.report(ErrorCode.DLE_JSON_NONCE_EXCEPTION, ex.toString());
                return null;
            }
            if (jsonNonce != null && jsonDeadline != null) {
                int deadline;
                try {
                    deadline = Integer.parseInt(jsonDeadline);
                } catch (NumberFormatException ex) {
                    logger.report(ErrorCode.DLE_NONCE_LIFETIME_NAN, ex.toString());
                    return null;
                }
                if (deadline != 0) {
                    long timestamp = systemInfo.now();
                    tokenStore.setDeadline(timestamp, deadline * 1000, jsonNonce);
                    logger.report(ErrorCode.DLE_NONCE_RECEIVED, deadline + "s");
                }
            }
        }
        // update the primary token lifetime if present in response
        if (json.has("at") && json.has("al")) {
            String authToken;
            String authDeadline;
            try {
                authToken = json.getString("at");
                authDeadline = json.getString("al");
            } catch (JSONException ex) {
                logger.report(ErrorCode.DLE_JSON_PRIMARY_TOKENS_EXCEPTION, ex.toString());
                return null;
            }
            if (authToken != null && authDeadline != null) {
                int deadline;
                try {
                    deadline = Integer.parseInt(authDeadline);
                } catch (NumberFormatException ex) {
                    logger.report(ErrorCode.DLE_PRIMARY_TOKENS_LIFETIME_NAN, ex.toString());
                    return null;
                }
                // A zero lifetime skips both the key check and the update. Only the fetch window
                // is recorded here.
                if (deadline != 0) {
                    if (!requestBuilder.containsKey(authToken)) {
                        logger.report(ErrorCode.DLE_PRIMARY_TOKENS_INVALID);
                        return null;
                    }
                    long timestamp = systemInfo.now();
                    tokenStore.setFetchWindow(timestamp, deadline * 1000);
                    logger.report(ErrorCode.DLE_PRIMARY_TOKENS_RECEIVED, deadline + "s");
                }
            }
        }
        // update failover tokens if present in response
        if (json.has("ft") && json.has("fl")) {
            JSONObject jsonFailover;
            String jsonDeadline;
            try {
                // "ft" must be a JSON object mapping each host to a string. "fl" is a lifetime in
                // seconds, as with the nonce.
                jsonFailover = json.getJSONObject("ft");
                jsonDeadline = json.getString("fl");
            } catch (JSONException ex) {
                logger.report(ErrorCode.DLE_JSON_FAILOVER_TOKENS_EXCEPTION, ex.toString());
                return null;
            }
            if (jsonFailover != null && jsonDeadline != null) {
                int deadline;
                try {
                    deadline = Integer.parseInt(jsonDeadline);
                } catch (NumberFormatException ex) {
                    logger.report(ErrorCode.DLE_FAILOVER_TOKENS_LIFETIME_NAN, ex.toString());
                    return null;
                }
                if (deadline != 0) {
                    long timestamp = systemInfo.now();
                    Map<String, String> elements = jsonToMap(jsonFailover);
                    if (elements == null) {
                        return null;  // logging already handled in jsonToMap
                    }
                    tokenStore.setFailoverTokens(timestamp, deadline * 1000, elements);
                    logger.report(ErrorCode.DLE_FAILOVER_TOKENS_RECEIVED, deadline + "s");
                }
            }
        }
        // update calibration vector if present in response
        if (json.has("cv")) {
            logger.report(ErrorCode.DLE_CALIB_VECTOR_RECEIVED);
            try {
                calibration = json.getString("cv");
            } catch (JSONException ex) {
                logger.report(ErrorCode.DLE_JSON_CALIB_VECTOR_EXCEPTION, ex.toString());
                return null;
            }
        }
        // return the calibration vector for further processing
        return calibration;
    }

    Approov.TokenFetchCallback getTokenFetchCallback()
    {
        return tokenFetchCallback;
    }

    @Override
    public void run()
    {
        FetchMode fetchMode = FetchMode.None;
        Approov.TokenFetchStatus status = Approov.TokenFetchStatus.SUCCESS;
        byte[] measurementConfig = null;
        String token = "";
        String hostname = null;

        if (url != null) {
            hostname = extractHost(url);
            if (hostname == null) {
                status = Approov.TokenFetchStatus.BAD_URL;
                logger.report(ErrorCode.DLE_BAD_URL, url);
            } else {
                boolean doMeasurement = false;
                // The marker may appear anywhere in the URL string.
                if (url.contains("?measurement")) {
                    // perform a measurement if requested
                    tokenStore.setReason(RefreshReason.MEASUREMENT);
                    logger.report(ErrorCode.DLE_MEASUREMENT);
                    doMeasurement = true;
                }
                // The reasons are set in order, so a later one overrides an earlier one.
                // REVIEW_FAIL beats IP_CHANGE, which beats MEASUREMENT.
                if (systemInfo.hasConnectivityChanged()) {
                    // note an IP change as the refresh reason
                    tokenStore.setReason(RefreshReason.IP_CHANGE);
                    logger.report(ErrorCode.DLE_IP_CHANGED);
                }
                // mark a review failure if a still valid token has no failover data available
                boolean noFailoverData = tokenStore.getFailoverTokens().isEmpty() && tokenStore.getCachedValue() == null;
                long timestamp = systemInfo.now();
                // This applies only while the token is still valid, so the reason is recorded
                // without a network fetch in this run.
                if (timestamp <= tokenStore.getValidUntil() && noFailoverData && !requestBuilder.isAvailable()) {
                    tokenStore.setReason(RefreshReason.REVIEW_FAIL);
                    logger.report(ErrorCode.DLE_ATTEST_REVIEW_FAILED);
                }
                // fetch a new token once the current one is no longer valid
                if (timestamp > tokenStore.getValidUntil()) {
                    fetchMode = FetchMode.Normal;
                    if (doMeasurement) {
                        fetchMode = FetchMode.Measurement;
                    }
                    logger.report(ErrorCode.DLE_NETWORK_TOKEN_FETCH);
                    metrics.increment(MetricsCollector.Metric.TOKEN_NETWORK_FETCHES);
                    reportAttestReason(tokenStore.getReason());
                }
            }
        } else if (configStore.getState() == ConfigStore.ConfigState.Initial) {
            // if there is no url then assume just the top-level config is being retrieved
            logger.report(ErrorCode.DLE_CONFIG_NETWORK_FETCH);
            fetchMode = FetchMode.ConfigOnly;
            metrics.increment(MetricsCollector.Metric.CONFIG_NETWORK_FETCHES);
        }

        // fetch the Approov token
        if (fetchMode != FetchMode.None) {
            // The revision is incremented before the fetch starts, once per network fetch.
            tokenStore.incrementRevision();
            long timeout = configStore.getBackstopTimeout();
            final FetchMode thisFetchMode = fetchMode;
            final String thisHostname = hostname;
            // fetchToken runs under the backstop timeout from the config. The mode and hostname
            // are copied to final locals for the anonymous class.
            FetchOutcome fetchOutcome = taskExecutor.execute(timeout, new Callable<FetchOutcome>() {
                @Override
                public FetchOutcome call() {
                    return fetchToken(thisFetchMode, thisHostname);
                }
            });
            status = fetchOutcome.getStatus();
            measurementConfig = fetchOutcome.getMeasurement();
        }

        // look up the token for the host
        if (hostname != null && fetchMode != FetchMode.ConfigOnly && status == Approov.TokenFetchStatus.SUCCESS) {
            token = tokenStore.getFailoverTokens().get(hostname);
            if (token == null) {
                token = tokenStore.getCachedValue();
            }
            if (token == null) {
                token = requestBuilder.getProperty(hostname);
            }
            if (token == null) {
                status = Approov.TokenFetchStatus.UNKNOWN_URL;
                logger.report(ErrorCode.DLE_UNKNOWN_URL, hostname);
            } else if (token.equals("")) {
                status = Approov.TokenFetchStatus.UNPROTECTED_URL;
                if (fetchMode != FetchMode.None) {
                    logger.report(ErrorCode.DLE_UNPROTECTED_URL, hostname);
                }
            } else if (fetchMode != FetchMode.None)
                logger.report(ErrorCode.DLE_PROTECTED_URL, hostname);
        }

        // prepare the callback result object
        boolean isConfigChanged = configStore.getState() == ConfigStore.ConfigState.Updated;
        Approov.TokenFetchResult result;
        if (status == Approov.TokenFetchStatus.SUCCESS) {
            result = taskExecutor.buildResult(token, isConfigChanged, measurementConfig);
        } else {
            result = taskExecutor.buildResult(status, isConfigChanged);
        }

        // return the result to the apps layer
        taskExecutor.deliver(result, tokenFetchCallback);
    }

}
