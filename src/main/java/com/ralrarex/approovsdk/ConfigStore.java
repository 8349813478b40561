package com.ralrarex.approovsdk;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Approov configuration context appropriate for the current Approov account, the current
 * device, and the current backend network capabilities.  This gets updated as new
 * configurations are received.  All accessors are synchronized.
 */
class ConfigStore {
    /* External Objects */
    private EventReporter logger;                              // event logger
    private NetworkClient networkClient;                       // network client

    enum ConfigState { Initial, Checked, Updated }             // The current config update state
    private ConfigState state;                                 // The current config update state
    private String configPayload;                              // The raw config payload from which we were created

    private byte[] publicKey;                                  // Local reference to the Approov backend public key
    private ConfigPayload baseConfig;                          // Immutable subset of the configuration (fixed key and initial)
    private ConfigPayload activeConfig;                        // Current active configuration
    private String configSource;                               // Where the configuration was loaded from

    /**
     * Create the new config store based on the initial configuration.  The initial configuration
     * identifies the account and the backend public key.  It also contains the initial pins and
     * network fetch rules.
     *
     * @param l is the event logger
     * @param configPayload is the initial Approov configuration
     * @param cs is the source the configuration was taken from
     * @param s is the network client
     * @throws IllegalArgumentException if the configPayload is invalid
     */
    ConfigStore(EventReporter l, String configPayload, String cs, NetworkClient s) {
        this.logger = l;
        this.configSource = cs;
        this.networkClient = s;

        // Process the initial Approov configuration
        this.state = ConfigState.Initial;
        this.configPayload = configPayload;
        // Construction fails with an exception on any invalid base configuration, so a ConfigStore
        // never exists without a verified key and base config.
        Jwt baseJwt = new Jwt(l, configPayload);
        JSONObject baseObject = baseJwt.getPayload();
        if (baseObject == null)
            throw new IllegalArgumentException("Base configuration payload invalid");
        String publicKeyString;
        try {
            publicKeyString = baseObject.getString("public_key");
        } catch (JSONException e) {
            throw new IllegalArgumentException("Base configuration missing public_key");
        }
        this.publicKey = Base64Codec.decode(publicKeyString);
        if (this.publicKey == null)
            throw new IllegalArgumentException("public_key not valid base64");
        // The base configuration is self-signed. The key used to check the signature is the one
        // read from its own payload, so the key has to be decoded before verification can happen.
        if (!baseJwt.verifySignature(this.publicKey))
            throw new IllegalArgumentException("Base configuration not verified");
        this.baseConfig = new ConfigPayload(baseObject);
        // ConfigPayload decodes public_key again on its own. Both decodings must give the same
        // bytes, so later code can use this.publicKey and baseConfig.publicKey interchangeably.
        if (!Arrays.equals(this.publicKey, this.baseConfig.publicKey))
            throw new IllegalArgumentException("public_key mismatch");
        // A base configuration must have a minor count of 0 and no device_id. Device-specific or
        // minor revisions are accepted only through updateConfig.
        if (!this.baseConfig.version.isBaseVersion())
            throw new IllegalArgumentException("Invalid base configuration version");
        // The active config starts as the very same object as the base config until an update
        // succeeds.
        this.activeConfig = this.baseConfig;

        // Log the initial configuration
        this.logger.report(ErrorCode.DLE_BASE_CONFIG_VERSION, this.baseConfig.version.toVersionString());
    }

    /**
     * Get the public key pins provided in the configuration
     *
     * @param type is the type of hash to be provided
     * @return pins by domain
     */
    synchronized Map<String,List<String>> getPinsByType(String type) {
        Map<String,List<String>> typedPins = new LinkedHashMap<>();
        // The domains are walked in configuration order, because LinkedHashMap keeps insertion
        // order. A domain with no pins of the requested type is logged and left out rather than
        // mapped to an empty list.
        for (Map.Entry<String,Map<String,List<String>>> entry: this.activeConfig.userApiPins.entrySet()) {
            String domain = entry.getKey();
            Map<String,List<String>> pins = entry.getValue();
            List<String> typedPinHashes = pins.get(type);
            if (typedPinHashes == null) {
                this.logger.report(ErrorCode.DLE_NO_PINS_FOR_TYPE, "Type:" + type + ", Domain:" + domain);
                continue;
            }
            // The list stored is the one held by the active config, not a copy.
            typedPins.put(domain, typedPinHashes);
        }
        return typedPins;
    }

    /**
     *  If the configuration update state is initial, then mark as checked
     */
    synchronized void markChecked() {
        // Only Initial moves to Checked, so a pending Updated state is not hidden by a later
        // check.
        if (this.state == ConfigState.Initial)
            this.state = ConfigState.Checked;
    }

    /**
     * Updates the configuration with the new configPayload if it has required
     * signature and isn't stale.
     *
     * @param configPayload is the newer configuration payload
     * @param deviceId is the user device identifier
     * @param updated is true if we should mark as updated or false to just use checked
     * @return true on success, false if the new configuration was incompatible or stale.
     */
    synchronized boolean updateConfig(String configPayload, String deviceId, boolean updated) {
        // Check that the contents are valid
        Jwt jwt;
        // A malformed JWT turns into a logged false instead of an exception. The constructor, by
        // contrast, lets the same failure propagate.
        try {
            jwt = new Jwt(this.logger, configPayload);
        } catch (IllegalArgumentException e) {
            this.logger.report(ErrorCode.DLE_CONFIG_UPDATE_INVALID, e.getLocalizedMessage());
            return false;
        }
        // Updates must be signed by the backend key from the base configuration. A payload signed
        // with any other key is refused even if it is well formed.
        if (!jwt.verifySignature(this.publicKey)) {
            this.logger.report(ErrorCode.DLE_CONFIG_UPDATE_VERIFY_FAIL);
            return false;
        }
        ConfigPayload payload;
        try {
            JSONObject payloadJson = jwt.getPayload();
            payload = new ConfigPayload(payloadJson);
        } catch (IllegalArgumentException e) {
            this.logger.report(ErrorCode.DLE_CONFIG_UPDATE_PAYLOAD_FAIL, e.getLocalizedMessage());
            return false;
        }

        // Check that the payload is consistent with the original configuration
        if (!Arrays.equals(this.publicKey, this.baseConfig.publicKey)) {
            this.logger.report(ErrorCode.DLE_CONFIG_UPDATE_KEY_MISMATCH);
            return false;
        }
        // The version is logged before the identity and version checks, so rejected updates are
        // also recorded.
        this.logger.report(ErrorCode.DLE_UPDATE_CONFIG_VERSION, payload.version.toVersionString());
        // Account, key id and public key must all equal the base ones. Because of this,
        // getAccountId and getKeyId give the same answer whichever config they read.
        if (!this.baseConfig.matchesIdentity(payload)) {
            this.logger.report(ErrorCode.DLE_CONFIG_UPDATE_INCOMPATIBLE);
            return false;
        }
        // The candidate is judged against the active version, so an older update can't roll back
        // a newer one. The major count may not fall below the active one and may be at most 10000
        // ahead, so active 5.0 accepts 10005.x but rejects 10006.x. A non-zero minor count needs a
        // device_id, and any device_id given must equal deviceId, which must then be non-null. A
        // higher major always passes. With the same major, an update without a device_id passes,
        // while one with a device_id needs a higher minor: 5.3 for this device passes over 5.0,
        // 5.0 for this device does not.
        if (!this.activeConfig.version.isUpdateAllowed(deviceId, payload.version)) {
            this.logger.report(ErrorCode.DLE_UPDATE_VERSION_REJECTED,
                payload.version.toVersionString() + ", " + this.activeConfig.version.toVersionString());
            return false;
        }
        // The parsed config and its raw payload are replaced together and only after every check
        // has passed. A failed update leaves both unchanged, along with the state.
        this.activeConfig = payload;
        this.configPayload = configPayload;
        // When updated is false, a successful update leaves the state exactly as it was.
        if (updated)
            this.state = ConfigState.Updated;
        return true;
    }

    /**
     * Get the configuration update state
     *
     * @return the current state
     */
    synchronized ConfigState getState() {
        return this.state;
    }

    /**
     * Gets the current configuration payload and updates the state
     * to the Checked state.
     *
     * @return String containing the configuration payload
     */
    synchronized String getConfigPayload() {
        // Reading the payload consumes the Updated flag. Initial is left as it is, and Checked
        // stays Checked.
        if (this.state == ConfigState.Updated)
            this.state = ConfigState.Checked;
        return this.configPayload;
    }

    /**
     * Get the source that the configuration was loaded from
     *
     * @return the configuration source
     */
    synchronized String getConfigSource() {
        return this.configSource;
    }

    /**
     * Get the Approov account ID
     *
     * @return the Approov account id as a String
     */
    synchronized String getAccountId() {
        return this.activeConfig.accountId;
    }

    /**
     * Get the Approov backend key id
     *
     * @return the key id as a String
     */
    synchronized String getKeyId() {
        return this.baseConfig.keyId;
    }

    /**
     * Get the base64 SHA-256 hash of the backend public key
     * @return base64 encoded public key hash, or null if SHA-256 is not available
     */
    synchronized String getPublicKeyHash() {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            this.logger.report(ErrorCode.DLE_NO_SUCH_ALGO, e.toString());
            // Callers must handle null when SHA-256 cannot be obtained.
            return null;
        }
        // This is the same key as this.publicKey, since the constructor required the two to match.
        byte[] hashBytes = md.digest(this.baseConfig.publicKey);
        return Base64Codec.encode(hashBytes);
    }

    /**
     * Get the base version json base64 encoded
     *
     * @return base64 encoded JSON with the base configuration version
     */
    synchronized String getBaseVersionJson() {
        return this.baseConfig.version.toJson();
    }

    /**
     * Get the active config version json base64 encoded
     *
     * @return base64 encoded JSON with the active configuration version
     */
    synchronized String getActiveVersionJson() {
        return this.activeConfig.version.toJson();
    }

    /**
     * Get the active config version string
     *
     * @return dot separated version string
     */
    synchronized String getActiveVersionString() {
        return this.activeConfig.version.toVersionString();
    }

    /**
     * Get the backstop timeout of the active configuration
     *
     * @return the backstop timeout
     */
    synchronized long getBackstopTimeout() {
        return this.activeConfig.backstopTimeout;
    }

    /**
     * Get the active configuration rule store
     *
     * @return the rule store
     */
    synchronized NetworkRules getNetworkRules() {
        return this.activeConfig.networkRules;
    }

    /**
     * Get the approov pins
     *
     * @return public key sha256 pins by domain
     */
    synchronized Map<String,List<String>> getApproovPins() {
        return this.activeConfig.approovPins;
    }

    /**
     * A simple class for processing and containing a configuration payload.
     */
    class ConfigPayload {
        /* Configuration Identity */
        private String accountId;                               // The Approov account identifier
        private String keyId;                                   // The Approov backend public key identifier
        private byte[] publicKey;                               // The Approov backend public key
        private ConfigVersion version;                          // The configuration version
        private long backstopTimeout;                           // The backstop timeout

        /* Configuration Access Rules */
        private NetworkRules networkRules;                      // The network rules (derived from the JSON rule definitions)
        private Map<String,List<String>> approovPins;           // The Approov public key pins
        private Map<String,Map<String,List<String>>> userApiPins;     // The API pins, by domain and pin type

        /**
         * Create a new ConfigPayload by processing the provided JSON object.
         * Stores the processed configuration, if success, or throws if failure.
         *
         * @param payload is the configuration payload (validated JWT)
         */
        ConfigPayload(JSONObject payload) {
            // An empty JSON object counts as missing, not as an empty configuration.
            if (payload == null || payload.length() == 0)
                throw new IllegalArgumentException("no configuration JWT payload");
            this.accountId = getStringField(payload, "account_id");
            if (this.accountId == null)
                throw new IllegalArgumentException("invalid account_id");
            this.keyId = getStringField(payload, "key_id");
            if (this.keyId == null)
                throw new IllegalArgumentException("invalid key_id");
            String publicKeyString = getStringField(payload, "public_key");
            if (publicKeyString == null)
                throw new IllegalArgumentException("invalid public_key");
            this.publicKey = Base64Codec.decode(publicKeyString);
            if (this.publicKey == null)
                throw new IllegalArgumentException("public_key not valid base64");
            JSONObject pv;
            try {
                pv = payload.getJSONObject("version");
            } catch (JSONException e) {
                throw new IllegalArgumentException("version missing");
            }
            this.version = new ConfigVersion(pv);
            Integer backstopTimeout = getIntField(payload, "backstop_timeout");
            if (backstopTimeout == null)
                throw new IllegalArgumentException("invalid backstop_timeout");
            // The field is read as an int and widened to long. Only zero is rejected.
            this.backstopTimeout = backstopTimeout.intValue();
            if (this.backstopTimeout == 0)
                throw new IllegalArgumentException("backstop_timeout cannot be 0");
            // A new rule store is built for each payload, so rules from an earlier configuration
            // never carry over. It needs the enclosing store's logger and network client, which is
            // why this class is not static.
            this.networkRules = new NetworkRules(logger, networkClient);
            JSONObject networkRulesJO;
            try {
                networkRulesJO = payload.getJSONObject("network_rules");
            } catch (JSONException e) {
                throw new IllegalArgumentException("invalid network_rules");
            }
            // Every key must name a known rule type. A single unknown type rejects the whole
            // payload rather than being skipped.
            Iterator<String> ruleTypeIterator = networkRulesJO.keys();
            while (ruleTypeIterator.hasNext()) {
                String ruleTypeStr = ruleTypeIterator.next();
                NetworkRules.RuleType ruleType = NetworkRules.RuleType.fromValue(ruleTypeStr);
                if (ruleType == null)
                    throw new IllegalArgumentException("network_rule " + ruleTypeStr + " unknown");
                JSONArray rulesJA;
                try {
                    rulesJA = networkRulesJO.getJSONArray(ruleTypeStr);
                } catch (JSONException e) {
                    throw new IllegalArgumentException("network_rule " + ruleTypeStr + " not an array");
                }
                // An empty rule array is accepted and adds no rules of that type.
                for (int i = 0; i < rulesJA.length(); i++) {
                    JSONArray rule;
                    try {
                        rule = rulesJA.getJSONArray(i);
                    } catch (JSONException e) {
                        throw new IllegalArgumentException("network_rule " + ruleTypeStr + " has fetch rule that is not a list");
                    }
                    // Any malformed rule rejects the whole payload, so a partial rule set is never
                    // used.
                    if (!parseNetworkRule(this.networkRules, ruleType, rule))
                        throw new IllegalArgumentException("network_rule " + ruleTypeStr + " format error");
                }
            }
            JSONObject pinsJO;
            try {
                pinsJO = payload.getJSONObject("approov_pins");
            } catch (JSONException e) {
                throw new IllegalArgumentException("invalid approov_pins");
            }
            this.approovPins = new LinkedHashMap<>();
            Iterator<String> dkiter = pinsJO.keys();
            while (dkiter.hasNext()) {
                String domain = dkiter.next();
                JSONObject domainPins;
                try {
                    domainPins = pinsJO.getJSONObject(domain);
                } catch (JSONException e) {
                    throw new IllegalArgumentException("approov_pins invalid for " + domain);
                }
                // Each domain must supply a public-key-sha256 array. Other pin types under the
                // domain are ignored here.
                List<String> publicKeySha256List = getStringList(domainPins, "public-key-sha256");
                if (publicKeySha256List == null)
                    throw new IllegalArgumentException("approov_pins public-key-sha256 not available for " + domain);
                this.approovPins.put(domain, publicKeySha256List);
            }
            JSONObject userApiPinsJO;
            try {
                userApiPinsJO = payload.getJSONObject("user_api_pins");
            } catch (JSONException e) {
                throw new IllegalArgumentException("invalid user_api_pins");
            }
            this.userApiPins = new LinkedHashMap<>();
            Iterator<String> uapKeyIter = userApiPinsJO.keys();
            while (uapKeyIter.hasNext()) {
                String domain = uapKeyIter.next();
                JSONObject pinTypeJO;
                try {
                    pinTypeJO = userApiPinsJO.getJSONObject(domain);
                } catch (JSONException e) {
                    throw new IllegalArgumentException("user_api_pins invalid for " + domain);
                }
                // Every pin type under a domain must be an array of strings. One bad type rejects
                // the whole payload.
                Map<String,List<String>> userApiDomain = new LinkedHashMap<>();
                Iterator<String> pinTypeIter = pinTypeJO.keys();
                while (pinTypeIter.hasNext()) {
                    String pinType = pinTypeIter.next();
                    // An empty array is kept as an empty list for that type.
                    List<String> typePins = getStringList(pinTypeJO, pinType);
                    if (typePins == null)
                        throw new IllegalArgumentException("user_api_pins invalid for " + domain +
                            ", type " + pinType);
                    userApiDomain.put(pinType, typePins);
                }
                userApiPins.put(domain, userApiDomain);
            }
        }

        /**
         * Get a String value from the object field given.
         *
         * @param jo is the JSONObject to convert from
         * @param fieldName is the field name to retrieve
         * @return the field String value or null on error
         */
        private String getStringField(JSONObject jo, String fieldName) {
            try {
                return jo.getString(fieldName);
            } catch (JSONException e) {
                return null;
            }
        }

        /**
         * Get a String value from the array at the given index.
         *
         * @param ja is the JSONArray to convert from
         * @param index is the array index to convert at
         * @return the array String value or null on error
         */
        private String getStringAt(JSONArray ja, int index) {
            try {
                return ja.getString(index);
            } catch (JSONException e) {
                return null;
            }
        }

        /**
         * Get an integer from the JSONObject field named by `fieldName`.
         *
         * @param jo is the JSONObject to convert from
         * @param fieldName is the field name to retrieve
         * @return the field integer value or null on error
         */
        private Integer getIntField(JSONObject jo, String fieldName) {
            try {
                return jo.getInt(fieldName);
            } catch (JSONException e) {
                return null;
            }
        }

        /**
         * Get an integer from the JSONArray index named by `i`.
         *
         * @param ja is the JSONArray to convert from
         * @param i is the index where to get
         * @return the array integer value or null on error
         */
        private Integer getIntAt(JSONArray ja, int i) {
            try {
                return ja.getInt(i);
            } catch (JSONException e) {
                return null;
            }
        }

        /**
         * Gets a `List<String>` object from the `JSONObject` which may contain
         * a `JSONArray`.  The function will get an array of strings from the
         * field named by `fieldName`.
         *
         * @param jo is the JSONObject to convert from
         * @param fieldName is the field name to convert
         * @return the List<String> parsed or null on error
         */
        private List<String> getStringList(JSONObject jo, String fieldName) {
            JSONArray ja;
            try {
                ja = jo.getJSONArray(fieldName);
            } catch (JSONException e) {
                return null;
            }
            // An empty array gives an empty list. One unreadable element gives null for the whole
            // list rather than a partial list.
            List<String> stringList = new ArrayList<>();
            for (int i = 0; i < ja.length(); i++) {
                String element = getStringAt(ja, i);
                if (element == null)
                    return null;
                stringList.add(element);
            }
            return stringList;
        }

        /**
         * Adds a network rule to the provided NetworkRule store by parsing the 'rule'
         * JSON array.  The rule is a fetch rule from the configuration payload.
         *
         * @param networkRules is the NetworkRules object (used to add the rule)
         * @param ruleType is the type of rule
         * @param rule is the unparsed configuration rule entry
         * @return true if processed successfully, or false otherwise
         */
        private boolean parseNetworkRule(NetworkRules networkRules, NetworkRules.RuleType ruleType, JSONArray rule) {
            // A rule has exactly six positions: name, URL string, timeout, array of retry status
            // codes, minimum and maximum backoff. Any other length is a format error.
            if (rule.length() != 6)
                return false;
            String name = getStringAt(rule, 0);
            if (name == null)
                return false;
            String urlstr = getStringAt(rule, 1);
            if (urlstr == null)
                return false;
            URL url;
            try {
                // The URL must parse with java.net.URL, so a string without a known protocol is
                // rejected.
                url = new URL(urlstr);
            } catch (MalformedURLException e) {
                return false;
            }
            Integer timeoutMs = getIntAt(rule, 2);
            if (timeoutMs == null)
                return false;
            JSONArray retryStatusCodesJA;
            try {
                retryStatusCodesJA = rule.getJSONArray(3);
            } catch (JSONException e) {
                return false;
            }
            // Duplicate retry codes collapse into one, and first-seen order is kept. An empty
            // code array is allowed.
            Set<Integer> retryStatusCodes = new LinkedHashSet<>();
            for (int i = 0; i < retryStatusCodesJA.length(); i++) {
                Integer code = getIntAt(retryStatusCodesJA, i);
                if (code == null)
                    return false;
                retryStatusCodes.add(code);
            }
            Integer minBackoffMs = getIntAt(rule, 4);
            if (minBackoffMs == null)
                return false;
            Integer maxBackoffMs = getIntAt(rule, 5);
            if (maxBackoffMs == null)
                return false;
            // The rule is added only after all six fields have parsed, so a failing rule adds
            // nothing.
            networkRules.addRule(ruleType, name, url, timeoutMs, retryStatusCodes, minBackoffMs, maxBackoffMs);
            return true;
        }

        /**
         * Determine if this configuration has the same identity as the supplied payload.
         *
         * @param payload is the configuration payload to compare with
         * @return true if they are the same, false otherwise
        */
        boolean matchesIdentity(ConfigPayload payload) {
            // The public keys are compared by content, because array equals would only compare
            // references.
            return (this.accountId.equals(payload.accountId) &&
                this.keyId.equals(payload.keyId) &&
                Arrays.equals(this.publicKey, payload.publicKey));
        }

    }

    /**
     * A simple class for processing and containing the configuration revision.
     */
    class ConfigVersion {
        private long majorCount;                              // The configuration major count
        private long minorCount;                              // The configuration minor count
        private String deviceId;                              // The device identifier

        /**
         * Create a new ConfigVersion by processing the provided JSON object.
         * Sets the major and minor while throwing an IllegalArgumentException
         * if there were any issues.
         *
         * @param version is the parsed version object
         */
        ConfigVersion(JSONObject version) {
            try {
                this.majorCount = version.getInt("major_count");
            } catch (JSONException e) {
                throw new IllegalArgumentException("Version major_count not valid");
            }
            try {
                this.minorCount = version.getInt("minor_count");
            } catch (JSONException e) {
                throw new IllegalArgumentException("Version minor_count not valid");
            }
            // An absent device_id stays null. isBaseVersion and isUpdateAllowed depend on null
            // meaning that no device was given.
            this.deviceId = null;
            try {
                this.deviceId = version.getString("device_id");
            } catch (JSONException e) {
                // Assume no device_id
            }
        }

        /**
         * Determine if this is a base version (no minor count and no device id)
         *
         * @return true if it is a base version, false otherwise
         */
        boolean isBaseVersion() {
            // The major count is not constrained here, so any major count can serve as a base.
            return (this.minorCount == 0) && (this.deviceId == null);
        }

        /**
         * Compare the new configPayload by it's versioning to see if the
         * update is allowed.  We need to determine if it's a legitimate
         * incremental update that should be processed.
         *
         * @param deviceId is the current user device identifier
         * @param payload is the new config payload that is proposed
         * @return true if the update is allowed, false otherwise
         */
        boolean isUpdateAllowed(String deviceId, ConfigVersion payload) {
            // We need to make sure that we have a high enough overall major count
            if (payload.majorCount < this.majorCount)
                return false;

            // Limit the max number of versions ahead of time we are willing to update
            if (payload.majorCount - this.majorCount > 10000)
                return false;

            // We need a device ID if the minor count isn't 0
            if (payload.minorCount != 0 && payload.deviceId == null)
                return false;

            // If the device id is given, it must be the correct one
            if (payload.deviceId != null && !deviceId.equals(payload.deviceId))
                return false;

            // We have a higher major version, so allow the update
            if (payload.majorCount > this.majorCount)
                return true;

            // With the same major count, an update without a device ID is allowed
            if (payload.deviceId == null)
                return true;

            // Otherwise we must have a higher minor number
            return payload.minorCount > this.minorCount;
        }

        /**
         * Convert the configuration version into a string representation which is
         * slightly less verbose than the toJson() version.
         *
         * @return the version string representation
         */
        String toVersionString() {
            // For example, major 5, minor 3 and device "abc" give "5.3.abc"; without a device the
            // result is "5.3".
            return deviceId != null ? "" + majorCount + "." + minorCount + "." + deviceId :
                "" + majorCount + "." + minorCount;
        }

        /**
         * Convert the version into a base64 encoded JSON object.
         */
        String toJson() {
            JSONObject jo = new JSONObject();
            try {
                jo.put("major_count", majorCount);
                jo.put("minor_count", minorCount);
                if (deviceId != null)
                    jo.put("device_id", deviceId);
            } catch (JSONException e) {
                logger.report(ErrorCode.DLE_GET_JSON_VERSION_ERROR, e.toString());
                // On failure the result is still base64 of an empty JSON object, so callers always
                // receive a string.
                return Base64Codec.encode("{}".getBytes());
            }
            return Base64Codec.encode(jo.toString().getBytes());
        }
    }
}
