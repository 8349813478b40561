/*
 * Builds config payloads by hand, signs them with CloudService.sign, and passes them to a
 * ConfigStore. The tests check which base configs the constructor refuses with
 * IllegalArgumentException, and which updates updateConfig accepts. The cases vary the signature,
 * the signing key, the major and minor counts and the device id.
 */
package com.ralrarex.approovsdk;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.security.KeyPair;
import java.util.Base64;

/**
 * Which base configs and updates the config store takes.
 */
public class ConfigStoreTest extends CloudTest {

    /**
     * A config payload naming the given public key, with no rules or pins.
     */
    private static JSONObject config(KeyPair publicKey, int major, int minor, String deviceId) throws Exception {
        // device_id is added only when one is given, so a null deviceId gives a version that is
        // not bound to any device.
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

    private ConfigStore store(String config) {
        return new ConfigStore(new EventReporter(new AttestationServicesAndroid(context)), config, "test", null);
    }

    @Test
    public void aBaseConfigWithAWrongSignatureKeyOrVersionIsRefused() throws Exception {
        KeyPair key = CloudService.newSigningKey();
        String good = CloudService.sign(key, config(key, 5, 0, null));
        // The signature of a major-6 payload, made with the same key, is grafted below onto the
        // good major-5 header and payload.
        String otherSignature = CloudService.sign(key, config(key, 6, 0, null)).split("\\.")[2];
        // lastIndexOf('.') + 1 keeps the header, the payload and the last dot, so only the
        // signature is replaced and it no longer matches the signed text.
        String resigned = good.substring(0, good.lastIndexOf('.') + 1) + otherSignature;
        assertThrows(IllegalArgumentException.class, () -> store(resigned));
        // The payload names key as its public_key but is signed with a fresh key, so the signature
        // does not verify against the key it names.
        assertThrows(IllegalArgumentException.class, () -> store(CloudService.sign(CloudService.newSigningKey(), config(key, 5, 0, null))));
        // A base config with minor count 1 is refused even with a valid signature.
        assertThrows(IllegalArgumentException.class, () -> store(CloudService.sign(key, config(key, 5, 1, null))));
        // A base config bound to a device id is refused.
        assertThrows(IllegalArgumentException.class, () -> store(CloudService.sign(key, config(key, 5, 0, "device"))));
        // Only the untampered config, major 5, minor 0 and no device id, is taken, and the store
        // starts in Initial.
        assertEquals(ConfigStore.ConfigState.Initial, store(good).getState());
    }

    @Test
    public void updateConfigTakesOnlyAllowedVersionsSignedByTheBaseKey() throws Exception {
        KeyPair key = CloudService.newSigningKey();
        ConfigStore store = store(CloudService.sign(key, config(key, 5, 0, null)));
        // Major 4 is below the base config's 5.
        assertFalse(store.updateConfig(CloudService.sign(key, config(key, 4, 0, null)), "device", true));
        // Major 10006 is refused while major 6 is accepted below, so there is an upper bound on
        // how far an update may jump.
        assertFalse(store.updateConfig(CloudService.sign(key, config(key, 10006, 0, null)), "device", true));
        // The update is bound to device "other", but the device passed in is "device".
        assertFalse(store.updateConfig(CloudService.sign(key, config(key, 5, 3, "other")), "device", true));
        // The update is signed by a key other than the one the base config names.
        assertFalse(store.updateConfig(CloudService.sign(CloudService.newSigningKey(), config(key, 6, 0, null)), "device", true));
        // None of the refused updates changed the state.
        assertEquals(ConfigStore.ConfigState.Initial, store.getState());

        String update = CloudService.sign(key, config(key, 6, 0, null));
        assertTrue(store.updateConfig(update, "device", true));
        assertEquals(ConfigStore.ConfigState.Updated, store.getState());
        // The stored payload is the signed update string exactly as it was given.
        assertEquals(update, store.getConfigPayload());
        // Once major 6 is active, a major-5 update is refused even when it is bound to this
        // device.
        assertFalse(store.updateConfig(CloudService.sign(key, config(key, 5, 3, "device")), "device", false));
        assertTrue(store.updateConfig(CloudService.sign(key, config(key, 6, 3, "device")), "device", false));
        // The active version reads major.minor.deviceId; here that is 6, 3 and "device".
        assertEquals("6.3.device", store.getActiveVersionString());
    }
}
