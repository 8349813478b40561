package com.ralrarex.approovsdk;

import static java.nio.charset.StandardCharsets.UTF_8;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

/**
 * ES256 signing, as the cloud signs its configs, for tests that need their own keys and payloads.
 */
final class Jws {
    private Jws() {
    }

    static KeyPair newKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    static String sign(KeyPair key, JSONObject payload) throws Exception {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String signedText = base64.encodeToString("{\"alg\":\"ES256\"}".getBytes(UTF_8)) + "."
                + base64.encodeToString(payload.toString().getBytes(UTF_8));
        Signature signer = Signature.getInstance("SHA256withECDSAinP1363Format");
        signer.initSign(key.getPrivate());
        signer.update(signedText.getBytes(UTF_8));
        return signedText + "." + base64.encodeToString(signer.sign());
    }

    /**
     * A config payload naming the given public key, with no rules or pins.
     */
    static JSONObject config(KeyPair publicKey, int major, int minor, String deviceId) throws Exception {
        JSONObject version = new JSONObject().put("major_count", major).put("minor_count", minor);
        if (deviceId != null) {
            version.put("device_id", deviceId);
        }
        return new JSONObject().put("account_id", "account").put("key_id", "key")
                .put("public_key", Base64.getEncoder().encodeToString(publicKey.getPublic().getEncoded()))
                .put("version", version).put("backstop_timeout", 1000)
                .put("network_rules", new JSONObject().put("report", new JSONArray()))
                .put("approov_pins", new JSONObject()).put("user_api_pins", new JSONObject());
    }
}
