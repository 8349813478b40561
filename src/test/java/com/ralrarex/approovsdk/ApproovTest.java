/*
 * Makes Approov's public calls as an app does, against the cloud service and device that CloudTest
 * provides. Each test checks both the results the app sees and the requests the cloud service
 * counted or last received. That shows how many attestations, refreshes and config fetches each
 * sequence of calls cost.
 */
package com.ralrarex.approovsdk;

import static com.ralrarex.approovsdk.Approov.TokenFetchStatus.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The public calls of Approov, as an app makes them, on the stand-ins.
 */
public class ApproovTest extends CloudTest {

    @Test
    public void initializeVerifiesTheConfigOnce() throws Exception {
        String config = cloud.config();
        // Swaps the last four characters for BBBB or AAAA, whichever differs, so the tampered
        // config always differs from the real one.
        String tampered = config.substring(0, config.length() - 4) + (config.endsWith("AAAA") ? "BBBB" : "AAAA");
        assertThrows(IllegalArgumentException.class, () -> Approov.initialize(context, tampered, null, null));
        // A rejected initialize leaves the SDK uninitialized, so fetching throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> fetch(PROTECTED));

        Approov.initialize(context, config, null, null);
        // Once an initialize has succeeded, a second one with the same config is rejected.
        assertThrows(IllegalArgumentException.class, () -> Approov.initialize(context, config, null, null));
    }

    @Test
    public void fetchGivesEachHostItsResultFromOneAttestation() throws Exception {
        initialize();
        Approov.TokenFetchResult result = fetch(PROTECTED);
        assertEquals(SUCCESS, result.getStatus());
        String[] parts = result.getToken().split("\\.");
        // Decodes the token's middle JWT part to check that its did claim is the deviceId the
        // attest request sent.
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), UTF_8));
        assertEquals(cloud.lastBody("attest").getString("deviceId"), claims.getString("did"));

        // Each non-protected case gets its own status: an open host, a host absent from the
        // config, and an http URL on the protected host.
        assertEquals(UNPROTECTED_URL, fetch(UNPROTECTED).getStatus());
        assertEquals(UNKNOWN_URL, fetch("https://other.example.com/").getStatus());
        assertEquals(BAD_URL, fetch("http://api.example.com/v1").getStatus());
        // the token is still valid, so no further request was made
        assertEquals(result.getToken(), fetch(PROTECTED).getToken());
        // One refresh and one attest cover all five fetches, since the later protected fetch
        // reuses the token.
        assertEquals(1, cloud.count("refresh"));
        assertEquals(1, cloud.count("attest"));
    }

    @Test
    public void fetchTokenAnswersOnTheCallback() throws Exception {
        initialize();
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<Approov.TokenFetchResult> answer = new AtomicReference<>();
        // The callback runs on another thread; the latch and AtomicReference carry its result back
        // to the test thread.
        Approov.fetchApproovToken(result -> {
            answer.set(result);
            latch.countDown();
        }, PROTECTED);
        assertTrue(latch.await(20, TimeUnit.SECONDS));
        assertEquals(SUCCESS, answer.get().getStatus());
        assertFalse(answer.get().getToken().isEmpty());
    }

    @Test
    public void getPinsGivesTheConfigPinsOfThatType() throws Exception {
        initialize();
        Map<String, List<String>> pins = Approov.getPins("public-key-sha256");
        assertEquals(1, pins.size());
        assertEquals(1, pins.get("api.example.com").size());
        // A type with no pins in the config gives an empty map, not null.
        assertTrue(Approov.getPins("certificate-sha256").isEmpty());
    }

    @Test
    public void fetchConfigFetchesOnlyWhileInitialAndCarriesUpdates() throws Exception {
        String base = cloud.config();
        Approov.initialize(context, base, null, null);
        // The first fetchConfig returns the config passed to initialize, after one config request.
        assertEquals(base, Approov.fetchConfig());
        assertEquals(1, cloud.count("config"));

        // The update reaches the SDK with the next token fetch: isConfigChanged is true and
        // fetchConfig returns the update, while the config count stays at 1, so no separate config
        // request was made.
        String update = cloud.publishUpdate();
        Approov.TokenFetchResult result = fetch(PROTECTED);
        assertEquals(SUCCESS, result.getStatus());
        assertTrue(result.isConfigChanged());
        assertEquals(update, Approov.fetchConfig());
        assertEquals(1, cloud.count("config"));
        // The changed flag is reported once; the next fetch has it false.
        assertFalse(fetch(PROTECTED).isConfigChanged());
    }

    @Test
    public void aChangedDataHashForcesTheNextFetch() throws Exception {
        initialize();
        assertEquals(SUCCESS, fetch(PROTECTED).getStatus());
        // A new data hash makes the next fetch attest again despite a valid token, with reason
        // data-hash-change and a dataHash field in the request.
        Approov.setDataHashInToken("basket-42");
        assertEquals(SUCCESS, fetch(PROTECTED).getStatus());
        assertEquals(2, cloud.count("attest"));
        assertEquals("data-hash-change", cloud.lastBody("attest").getString("reason"));
        assertTrue(cloud.lastBody("attest").has("dataHash"));

        // Setting the same hash again changes nothing, so the attest count stays at 2.
        Approov.setDataHashInToken("basket-42");
        fetch(PROTECTED);
        assertEquals(2, cloud.count("attest"));
    }

    @Test
    public void measurementGivesAConfigForBothProofs() throws Exception {
        initialize();
        // The ?measurement query makes the fetch attest with reason measurement and return a
        // measurement config.
        Approov.TokenFetchResult result = fetch(PROTECTED + "?measurement");
        assertEquals(SUCCESS, result.getStatus());
        assertEquals("measurement", cloud.lastBody("attest").getString("reason"));
        byte[] config = result.getMeasurementConfig();
        assertNotNull(config);

        byte[] nonce = new byte[16];
        byte[] integrity = Approov.getIntegrityMeasurementProof(nonce, config);
        byte[] device = Approov.getDeviceMeasurementProof(nonce, config);
        assertEquals(32, integrity.length);
        assertEquals(32, device.length);
        // Both proofs are 32 bytes but differ for the same nonce and config, and changing one
        // nonce byte changes the integrity proof.
        assertFalse(Arrays.equals(integrity, device));
        nonce[0] = 1;
        assertFalse(Arrays.equals(integrity, Approov.getIntegrityMeasurementProof(nonce, config)));

        byte[] forged = config.clone();
        // Flipping one bit of the config is detected, and a 15-byte nonce is refused where 16
        // bytes work.
        forged[0] ^= 1;
        assertThrows(IllegalArgumentException.class, () -> Approov.getDeviceMeasurementProof(new byte[16], forged));
        assertThrows(IllegalArgumentException.class, () -> Approov.getIntegrityMeasurementProof(new byte[15], config));
    }

    @Test
    public void getMeasurementProofIsTheHmacOfNonceAndMeasurement() throws Exception {
        initialize();
        byte[] nonce = "0123456789abcdef".getBytes(UTF_8);
        byte[] measurement = new byte[32];
        byte[] key = new byte[16];
        // Each key byte is written twice and keeps the odd i, so key[k] is 0x80 + 2k + 1: key[0]
        // is 0x81 and key[15] is 0x9f; measurement byte i is i * 7 cut to a byte.
        for (int i = 0; i < 32; i++) {
            measurement[i] = (byte) (i * 7);
            key[i / 2] = (byte) (0x80 + i);
        }
        // The expected proof is HMAC-SHA256, keyed with key, over the nonce followed by the
        // measurement, base64-encoded.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        mac.update(nonce);
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(measurement));

        Base64.Encoder base64 = Base64.getEncoder();
        assertEquals(expected, Approov.getMeasurementProof(nonce, base64.encodeToString(measurement), base64.encodeToString(key)));
        // A 15-byte key is refused.
        assertThrows(IllegalArgumentException.class, () -> Approov.getMeasurementProof(nonce,
                base64.encodeToString(measurement), base64.encodeToString(new byte[15])));
    }

    @Test
    public void versionAndIdWorkBeforeInitialize() {
        // Neither call needs initialize.
        assertEquals("2.0.5", Approov.getSDKVersion(context));
        long before = System.currentTimeMillis();
        // The SDK ID must be no earlier than a millisecond time read just before the call.
        assertTrue(Approov.getSDKID() >= before);
    }

    @Test
    public void loggableTokenKeepsOnlyASignaturePrefix() throws Exception {
        initialize();
        Approov.TokenFetchResult result = fetch(PROTECTED);
        // The signature is the token's third JWT part.
        String signature = result.getToken().split("\\.")[2];
        JSONObject loggable = new JSONObject(result.getLoggableToken());
        // The loggable form keeps only the first six signature characters as sip, plus exp, and
        // never the whole signature.
        assertEquals(signature.substring(0, 6), loggable.getString("sip"));
        assertTrue(loggable.has("exp"));
        assertFalse(result.getLoggableToken().contains(signature));

        // A failed fetch's loggable token is a JSON object naming its status under error.
        assertEquals("{\"error\":\"UNKNOWN_URL\"}", fetch("https://other.example.com/").getLoggableToken());
    }
}
