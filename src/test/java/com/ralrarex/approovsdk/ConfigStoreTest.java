package com.ralrarex.approovsdk;

import static org.junit.Assert.*;

import org.junit.Test;

import java.security.KeyPair;

/**
 * Which base configs and updates the config store takes.
 */
public class ConfigStoreTest extends CloudTest {

    private ConfigStore store(String config) {
        return new ConfigStore(new EventReporter(new AttestationServicesAndroid(context)), config, "test", null);
    }

    @Test
    public void aBaseConfigWithAWrongSignatureKeyOrVersionIsRefused() throws Exception {
        KeyPair key = Jws.newKey();
        String good = Jws.sign(key, Jws.config(key, 5, 0, null));
        String otherSignature = Jws.sign(key, Jws.config(key, 6, 0, null)).split("\\.")[2];
        String resigned = good.substring(0, good.lastIndexOf('.') + 1) + otherSignature;
        assertThrows(IllegalArgumentException.class, () -> store(resigned));
        assertThrows(IllegalArgumentException.class, () -> store(Jws.sign(Jws.newKey(), Jws.config(key, 5, 0, null))));
        assertThrows(IllegalArgumentException.class, () -> store(Jws.sign(key, Jws.config(key, 5, 1, null))));
        assertThrows(IllegalArgumentException.class, () -> store(Jws.sign(key, Jws.config(key, 5, 0, "device"))));
        assertEquals(ConfigStore.ConfigState.Initial, store(good).getState());
    }

    @Test
    public void updateConfigTakesOnlyAllowedVersionsSignedByTheBaseKey() throws Exception {
        KeyPair key = Jws.newKey();
        ConfigStore store = store(Jws.sign(key, Jws.config(key, 5, 0, null)));
        assertFalse(store.updateConfig(Jws.sign(key, Jws.config(key, 4, 0, null)), "device", true));
        assertFalse(store.updateConfig(Jws.sign(key, Jws.config(key, 10006, 0, null)), "device", true));
        assertFalse(store.updateConfig(Jws.sign(key, Jws.config(key, 5, 3, "other")), "device", true));
        assertFalse(store.updateConfig(Jws.sign(Jws.newKey(), Jws.config(key, 6, 0, null)), "device", true));
        assertEquals(ConfigStore.ConfigState.Initial, store.getState());

        String update = Jws.sign(key, Jws.config(key, 6, 0, null));
        assertTrue(store.updateConfig(update, "device", true));
        assertEquals(ConfigStore.ConfigState.Updated, store.getState());
        assertEquals(update, store.getConfigPayload());
        assertTrue(store.updateConfig(Jws.sign(key, Jws.config(key, 5, 3, "device")), "device", false));
        assertEquals("5.3.device", store.getActiveVersionString());
    }
}
