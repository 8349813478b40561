/*
 * Implements AttestationServices by routing every operation through the single native method
 * service, which takes a request code, a sub-request, optional bytes, an optional 17-slot string
 * array and the AttestationCallback. Each operation fills only the string slots it needs and
 * leaves the others null. Each operation except storeValue then returns one field of the
 * AttestationServicesResponse, falling back to null, false or 0 when the native side returns null.
 * Every override is synchronized on the instance, so no two of them run native calls through the
 * same instance at once.
 */
package com.ralrarex.approovsdk;

import android.content.Context;

class AttestationServicesAndroid extends AttestationServices {
    /**
     * Created once in the constructor and passed to every later native call.
     */
    private AttestationCallback callback = null;

    AttestationServicesAndroid(Context appContext) {

        try {
            // Loads libapproov.so before any native call, then makes one request-0 call carrying
            // only the callback; a missing library surfaces as IllegalStateException instead of
            // UnsatisfiedLinkError.
            System.loadLibrary("approov");

            callback = new AttestationCallback(appContext);
            service(0, 0, null, null, callback);
        } catch(UnsatisfiedLinkError e) {
            throw new IllegalStateException("Cannot find libapproov.so native library: " + e);
        }
    }

    native AttestationServicesResponse service(int servicesRequest, int subRequest, byte[] bytes, String[] strings, AttestationCallback c);

    @Override
    synchronized ServiceResult createSession(
            RequestType requestType, String calibration, String deviceId,
            DeviceRecord record, ServiceInfo si) {

        // Sub-request is 1 for REQUEST_ATTEST, 2 for REQUEST_CALIBRATION and 0 for any other type.
        int subRequest = 0;
        if (requestType == RequestType.REQUEST_ATTEST) {
            subRequest = 1;
        }
        else if(requestType == RequestType.REQUEST_CALIBRATION) {
            subRequest = 2;
        }

        // The calibration goes in slot 12, and the device id in slot 1 as in getIntegrityHash
        // and signData.
        String[] strings = new String[17];
        strings[12] = calibration;
        strings[1] = deviceId;
        // Slots 2 to 8 carry the DeviceRecord fields at the same positions getIntegrityHash and
        // signData use; record must be non-null or these reads throw NullPointerException.
        strings[2] = record.serial;
        strings[3] = record.pubKeyHash;
        strings[4] = record.appLabel;
        strings[5] = record.packageName;
        strings[6] = record.appVersion;
        strings[7] = record.configSource;
        strings[8] = record.baseVersionJson;
        // Slots 0 and 9 to 11 come from ServiceInfo, while slots 13 to 16 stay null for this
        // request.
        strings[0] = si.nonce;
        strings[9] = si.metrics;
        strings[10] = si.reason;
        strings[11] = si.dataHash;

        AttestationServicesResponse ar = service(2, subRequest, null, strings, callback);
        if (ar == null) {
            return null;
        } else {
            // Copies the bytes, string, boolean and int fields of the native response into a
            // ServiceResult.
            return new ServiceResult(ar.mBytes, ar.mString, ar.mBool, ar.mInt);
        }
    }

    @Override
    synchronized String getIntegrityHash(String deviceId, DeviceRecord record, String nonce) {
        String[] strings = new String[17];
        strings[1] = deviceId;
        strings[2] = record.serial;
        strings[3] = record.pubKeyHash;
        strings[4] = record.appLabel;
        strings[5] = record.packageName;
        strings[6] = record.appVersion;
        strings[7] = record.configSource;
        strings[8] = record.baseVersionJson;
        // Here the nonce goes in slot 0, a slot that createSession fills from ServiceInfo instead.
        strings[0] = nonce;
        AttestationServicesResponse ar = service(6, 0, null, strings, callback);
        if (ar == null) {
            return null;
        } else {
            return ar.mString;
        }
    }

    @Override
    synchronized byte[] signData(String deviceId, DeviceRecord record, byte[] dataToSign) {
        String[] strings = new String[17];
        strings[1] = deviceId;
        strings[2] = record.serial;
        strings[3] = record.pubKeyHash;
        strings[4] = record.appLabel;
        strings[5] = record.packageName;
        strings[6] = record.appVersion;
        strings[7] = record.configSource;
        strings[8] = record.baseVersionJson;
        // The data to sign travels in the bytes argument; only slots 1 to 8 are set and slot 0
        // stays null.
        AttestationServicesResponse ar = service(7, 0, dataToSign, strings, callback);
        if (ar == null) {
            return null;
        } else {
            return ar.mBytes;
        }
    }

    @Override
    synchronized boolean verifySignature(byte[] signature) {
        // Sends the signature as bytes with no strings; a null native response counts as not
        // verified.
        AttestationServicesResponse ar = service(5, 0, signature, null, callback);
        if (ar == null) {
            return false;
        } else {
            return ar.mBool;
        }
    }

    @Override
    synchronized boolean isAvailable() {
        AttestationServicesResponse ar = service(3, 0, null, null, callback);
        if (ar == null) {
            return false;
        } else {
            return ar.mBool;
        }
    }

    @Override
    synchronized long getSdkId() {
        // Returns 0 when the native side gives no response; Approov.getSDKID also reaches this
        // before initialization.
        AttestationServicesResponse ar = service(10, 0, null, null, callback);
        if (ar == null) {
            return 0;
        } else {
            return ar.mLong;
        }
    }

    @Override
    synchronized byte[] getMeasurementConfig(String nonce) {
        String[] strings = new String[17];
        strings[0] = nonce;
        // Only slot 0 is used, holding the nonce.
        AttestationServicesResponse ar = service(4, 0, null, strings, callback);
        if (ar == null) {
            return null;
        } else {
            return ar.mBytes;
        }
    }

    @Override
    synchronized String getVersion() {
        AttestationServicesResponse ar = service(11, 0, null, null, callback);
        if (ar == null) {
            return null;
        } else {
            return ar.mString;
        }
    }

    @Override
    synchronized String getDeviceHash(String deviceId, String nonce) {
        String[] strings = new String[17];
        strings[1] = deviceId;
        // The nonce goes in slot 0 and the device id in slot 1.
        strings[0] = nonce;
        AttestationServicesResponse ar = service(8, 0, null, strings, callback);
        if (ar == null) {
            return null;
        } else {
            return ar.mString;
        }
    }

    @Override
    synchronized byte[] getDeviceProof(String deviceId, byte[] value) {
        String[] strings = new String[17];
        strings[1] = deviceId;
        // The value travels as the bytes argument, not in the string array.
        AttestationServicesResponse ar = service(9, 0, value, strings, callback);
        if (ar == null) {
            return null;
        } else {
            return ar.mBytes;
        }
    }

    @Override
    synchronized void storeValue(int type, String value) {
        String[] strings = new String[17];
        // The value goes in slot 16 and the type travels as the sub-request; the native response
        // is not read.
        strings[16] = value;
        service(14, type, null, strings, callback);
    }

    @Override
    synchronized String getProperty(String key) {
        String[] strings = new String[17];
        // Property keys use slot 15, apart from slot 14, which containsKey uses for its key.
        strings[15] = key;
        AttestationServicesResponse ar = service(13, 0, null, strings, callback);

        if (ar == null) {
            return null;
        } else {
            return ar.mString;
        }
    }

    @Override
    synchronized String getPackageName() {
        AttestationServicesResponse ar = service(15, 0, null, null, callback);
        if (ar == null) {
            return null;
        } else {
            return ar.mString;
        }
    }

    @Override
    synchronized boolean isConnectivityListeningRequired() {
        AttestationServicesResponse ar = service(16, 0, null, null, callback);
        if (ar == null) {
            return false;
        } else {
            return ar.mBool;
        }
    }

    @Override
    synchronized boolean containsKey(String key) {
        String[] strings = new String[17];
        // The key goes in slot 14; a null native response gives false.
        strings[14] = key;
        AttestationServicesResponse ar = service(12, 0, null, strings, callback);
        if (ar == null) {
            return false;
        } else {
            return ar.mBool;
        }
    }

    @Override
    synchronized String hashCommandList(String commandList) {
        String[] strings = new String[17];
        // The command list goes in slot 13, the one slot no other operation here fills.
        strings[13] = commandList;
        AttestationServicesResponse ar = service(1, 0, null, strings, callback);
        if (ar == null) {
            return null;
        } else {
            return ar.mString;
        }
    }
}
