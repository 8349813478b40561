/*
 * Fields are package-private and unset ones keep Java defaults (null, false, 0), so a reader must
 * know which field its request fills.
 */
package com.ralrarex.approovsdk;

/**
 * The answer of one native service request. The native library fills the fields that the request
 * answers with; AttestationServicesAndroid reads the one it asked for.
 */
class AttestationServicesResponse {
    byte[] mBytes;
    String mString;
    boolean mBool;
    int mInt;
    long mLong;
}
