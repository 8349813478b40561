package com.ralrarex.approovsdk;

import java.util.HashMap;
import java.util.Map;

// Represents the in-memory attestation state. The members are all synchronized because the state
// may be updated by background task execution.
class AttestationState {
    /**
     * Every accessor is synchronized, so each single get or set is atomic. A read followed by a
     * set is not atomic as a pair.
     */
    private String commandListHash;
    private long deadline;
    private String nonce;
    private long fetchTime;
    private long validUntil;
    private int minRefreshTime;
    private RefreshReason reason;
    private Map<String, String> failoverTokens;
    private String dataHash;
    private String cachedValue;
    private int revision;
    private EventReporter logger;

    // Creates an engine state instance
    AttestationState(EventReporter logger) {
        this.logger = logger;
        this.commandListHash = null;
        this.deadline = 0;
        this.nonce = null;
        this.fetchTime = 0;
        this.validUntil = 0;
        // LAUNCH makes the first fetch report launch, and validUntil of 0 marks the state as
        // already expired.
        this.reason = RefreshReason.LAUNCH;
        this.cachedValue = null;
        this.failoverTokens = new HashMap<String, String>();
        this.minRefreshTime = 0;
        this.dataHash = null;
        this.revision = 0;
    }

    // Sets the current command list hash
    synchronized void setCommandListHash(String commandListHash) {
        this.commandListHash = commandListHash;
    }

    // Indicates the reason/cause for the next token fetch
    synchronized void setReason(RefreshReason reason) {
        // Zeroing validUntil forces the next fetch, and any cached value and failover tokens are
        // discarded.
        this.validUntil = 0;
        this.reason = reason;
        this.cachedValue = null;
        this.failoverTokens = new HashMap<String, String>();
    }

    // Sets the minimum token refresh time
    synchronized void setMinRefreshTime(int minRefreshTime) {
        this.minRefreshTime = minRefreshTime;
    }

    // Retrieves the reason or cause for the token fetch
    synchronized RefreshReason getReason() {
        return this.reason;
    }

    // Sets the nonce and its deadline
    synchronized void setDeadline(long refreshTime, long deadlineDiff, String nonce) {
        // Example: refreshTime 10_000 with deadlineDiff 5_000 gives a deadline of 15_000.
        this.deadline = refreshTime + deadlineDiff;
        this.nonce = nonce;
    }

    // Updates the interval that certain data is valid for.
    synchronized void setFetchWindow(long fetchTime, long validInterval) {
        // Set the new fetch interval
        this.fetchTime = fetchTime;
        this.validUntil = fetchTime + validInterval;

        // Clear any existing data
        this.cachedValue = null;
        this.failoverTokens = new HashMap<String, String>();

        // After a successful window, the next refetch is attributed to expiry.
        this.reason = RefreshReason.EXPIRED;
    }

    // Provide the interval updated failover tokens
    synchronized void setFailoverTokens(long fetchTime, long validInterval, Map<String, String> failoverTokens) {
        // Set the new fetch interval
        this.fetchTime = fetchTime;
        this.validUntil = fetchTime + validInterval;
  
       // Clear the cached data
        this.cachedValue = null;

        // The given map itself is stored, not a copy, and getFailoverTokens hands out that same
        // reference.
        this.failoverTokens = failoverTokens;
        this.reason = RefreshReason.EXPIRED;
    }

    // Provide the time and cached value
    synchronized void setCachedValue(long fetchTime, String value) {
        // Set the new fetch interval
        this.fetchTime = fetchTime;
        // The cached value is valid for 900_000 after fetchTime; for example, a fetchTime of 1_000
        // gives validUntil 901_000.
        this.validUntil = fetchTime + 900_000;

        // Store the cached data
        this.cachedValue = value;

        // Clear failover tokens
        this.failoverTokens = new HashMap<String, String>();

        this.reason = RefreshReason.EXPIRED;
    }

    // Retrieves the current command list hash
    synchronized String getCommandListHash() {
        return commandListHash;
    }

    // Retrieves the current expiration deadline
    synchronized long getDeadline() {
        return deadline;
    }

    // Sets the data hash, forcing a token refetch if it changed
    synchronized void setDataHash(String rawHash) {
        // Create the SHA-256 digest of the data hash
        java.security.MessageDigest md;
        try {
            md = java.security.MessageDigest.getInstance("SHA-256");
            // A null rawHash throws NullPointerException here, before any state changes.
            md.update(rawHash.getBytes());
        } catch (java.security.NoSuchAlgorithmException e) {
            logger.report(ErrorCode.DLE_NO_SUCH_ALGO, e.toString());
            // If the digest is unavailable, the stored hash and the fetch window are left
            // untouched.
            return;
        }
        String hash = Base64Codec.encode(md.digest());

        // Refetch the token after an 'actual' change to the hash value
        boolean sameHash = (this.dataHash != null && this.dataHash.equals(hash));
        this.dataHash = hash;
        if (!sameHash) {
            logger.report(ErrorCode.DLE_CUSTOM_DATA_HASH_CHANGE);

            // Force a token fetch request
            this.validUntil = 0;
            this.reason = RefreshReason.DATA_HASH_CHANGE;
        }
    }

    // Retrieves the nonce
    synchronized String getNonce() {
        return nonce;
    }

    // Retrieves the last fetch time
    synchronized long getFetchTime() {
        return fetchTime;
    }

    // Retrieves the time until which the fetched data is valid
    synchronized long getValidUntil() {
        return validUntil;
    }

    // Retrieves the cached value
    synchronized String getCachedValue() {
        return cachedValue;
    }

    // Retrieves the minimum token refresh time
    synchronized int getMinRefreshTime() {
        return minRefreshTime;
    }

    // Retrieves the failover tokens
    synchronized Map<String, String> getFailoverTokens() {
        return failoverTokens;
    }

    // Retrieves the currently set data hash digest
    synchronized String getDataHash() {
        return dataHash;
    }

    // Increments the state revision
    synchronized void incrementRevision() {
        // getPins and setDataHash in the manager compare against this value to limit their
        // reporting.
        this.revision++;
    }

    // Retrieves the current revision
    synchronized int getRevision() {
        return revision;
    }
}
