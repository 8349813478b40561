/*
 * Stand-in for the native library libapproov, which can't be had here: a Robolectric shadow of
 * AttestationServicesAndroid, registered in src/test/resources/robolectric.properties. Registering
 * it instruments that class, so its System.loadLibrary is a no-op and its native service(...)
 * reaches this shadow. It answers each request number from the slots AttestationServicesAndroid
 * fills, with SHA-256 hashes and HMACs under a key of its own for each device.
 */
package com.ralrarex.approovsdk;

import static java.nio.charset.StandardCharsets.UTF_8;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@Implements(AttestationServicesAndroid.class)
public class ShadowAttestationServicesAndroid {
    // The reported events, each as "code:message", for tests to read
    static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    private final byte[] deviceKey = new byte[32];
    private AttestationCallback callback;
    private JSONObject tokens;
    private boolean ipWatch;

    public ShadowAttestationServicesAndroid() {
        new SecureRandom().nextBytes(deviceKey);
    }

    @Implementation
    protected synchronized AttestationServicesResponse service(int request, int subRequest, byte[] bytes,
                                                               String[] strings, AttestationCallback c) {
        AttestationServicesResponse r = new AttestationServicesResponse();
        try {
            switch (request) {
                case 0:
                    callback = c;
                    break;
                case 1: // hash of a command list
                    String list = strings[13];
                    r.mString = list == null || list.isEmpty() ? null : base64(sha256(list));
                    break;
                case 2:
                    session(r, subRequest, strings);
                    break;
                case 3:
                    r.mBool = tokens != null && tokens.length() > 0;
                    break;
                case 4: // measurement config, bound to the nonce payload and MACed
                    byte[] config = new JSONObject().put("nonce", strings[0])
                            .put("issued", System.currentTimeMillis()).toString().getBytes(UTF_8);
                    r.mBytes = concat(config, hmac("config".getBytes(UTF_8), config));
                    break;
                case 5: // check a measurement config's MAC
                    if (bytes != null && bytes.length > 32) {
                        byte[] body = Arrays.copyOf(bytes, bytes.length - 32);
                        byte[] mac = Arrays.copyOfRange(bytes, bytes.length - 32, bytes.length);
                        r.mBool = MessageDigest.isEqual(mac, hmac("config".getBytes(UTF_8), body));
                    }
                    break;
                case 6: // integrity measurement hash of the record and nonce
                    r.mString = base64(sha256(String.join("\n", Arrays.copyOf(strings, 9))));
                    break;
                case 7: // integrity proof of the challenge
                    r.mBytes = hmac("integrity".getBytes(UTF_8), bytes,
                            sha256(String.join("\n", Arrays.copyOfRange(strings, 1, 9))));
                    break;
                case 8: // device measurement hash of the device and nonce
                    r.mString = base64(sha256(strings[1] + "\n" + strings[0]));
                    break;
                case 9: // device proof of the challenge
                    r.mBytes = hmac("device".getBytes(UTF_8), strings[1].getBytes(UTF_8), bytes);
                    break;
                case 10: // the SDK id, from the stand-in's clock
                    r.mLong = System.currentTimeMillis();
                    break;
                case 11:
                    r.mString = "standin-1";
                    break;
                case 12: // the hosts' tokens
                    tokens = new JSONObject(strings[14]);
                    r.mBool = true;
                    break;
                case 13: // a host's token, "" when unprotected, null when unknown
                    r.mString = tokens != null && tokens.has(strings[15]) ? tokens.getString(strings[15]) : null;
                    break;
                case 14:
                    EVENTS.add(subRequest + ":" + strings[16]);
                    break;
                case 15:
                    r.mString = RuntimeEnvironment.getApplication().getPackageName();
                    break;
                case 16:
                    r.mBool = ipWatch;
                    break;
                default:
                    return null;
            }
        } catch (JSONException e) {
            // tokens that don't parse: mBool stays false
        }
        return r;
    }

    /**
     * An attestation session (sub-request 0 basic, 1 attest, 2 calibration): the request body, and
     * an HMAC of it that goes in the "Ahm" header.
     */
    private void session(AttestationServicesResponse r, int subRequest, String[] s) throws JSONException {
        JSONObject record = new JSONObject().put("serial", s[2]).put("publicKeyHash", s[3])
                .put("appLabel", s[4]).put("packageName", s[5]).put("appVersion", s[6])
                .put("configSource", s[7]).put("baseVersion", s[8]);
        JSONObject body = new JSONObject().put("nonce", s[0]).put("metrics", s[9]).put("reason", s[10])
                .put("dataHash", s[11]).put("calibration", s[12]).put("deviceId", s[1]).put("record", record);
        if (subRequest == 1) {
            body.put("device", deviceFacts(s[5], s[1]));
            ipWatch = true;
        }
        r.mBytes = body.toString().getBytes(UTF_8);
        r.mString = base64(hmac(r.mBytes));
        r.mBool = subRequest == 1;
        r.mInt = 0;
    }

    /**
     * The device facts, asked of the callback that the SDK handed in.
     */
    private JSONObject deviceFacts(String packageName, String deviceId) throws JSONException {
        String apk = callback.ajc_eap();
        JSONObject facts = new JSONObject()
                .put("packages", callback.ajc_ipl())
                .put("gmsInstalled", callback.ajc_pc("com.google.android.gms"))
                .put("methods", callback.ajc_mml("", AttestationCallback.class.getName()))
                .put("apk", apk)
                .put("signingBlockSize", callback.ajc_gso(apk))
                .put("appLabel", callback.ajc_gpl(packageName))
                .put("sdk", callback.ajc_gdp("Version.SDK_Int"))
                .put("model", callback.ajc_gdp("Model"))
                .put("debugger", callback.ajc_dc())
                .put("gmsStatus", callback.ajc_gse());
        callback.ajc_ssn("SHA-256", deviceId);
        byte[] signature = callback.ajc_gsi(packageName, 0);
        return facts.put("gmsToken", callback.ajc_gst())
                .put("signatureInfo", signature == null ? null : base64(signature));
    }

    private byte[] hmac(byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(deviceKey, "HmacSHA256"));
            for (byte[] part : parts) {
                mac.update(part);
            }
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] joined = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
