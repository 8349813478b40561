package com.ralrarex.approovsdk;

/**
 * Represents the internal reason for the token being refetched.
 */
enum RefreshReason {
    /**
     * These strings are what getValue returns; EXPIRED maps to "expiry", not to its constant name.
     */
    LAUNCH("launch"),
    EXPIRED("expiry"),
    IP_CHANGE("ip-change"),
    DATA_HASH_CHANGE("data-hash-change"),
    REVIEW_FAIL("review-fail"), 
    MEASUREMENT("measurement");

    private String value;

    RefreshReason(String value) {
        this.value = value;
    }

    String getValue() {
        return value;
    }
}
