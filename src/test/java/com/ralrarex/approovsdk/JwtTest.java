/*
 * Signs many payloads with CloudService.sign, which gives raw 64-byte R||S signatures. It checks
 * that Jwt.verifySignature accepts those whose R or S starts with a high bit, which needs a
 * leading zero in DER, or with a zero byte, which DER drops. It also checks that a token whose
 * payload was swapped does not verify.
 */
package com.ralrarex.approovsdk;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;

import java.security.KeyPair;
import java.util.Base64;

/**
 * The ES256 signature check, which turns the raw R||S signature into DER.
 */
public class JwtTest {

    @Test
    public void signaturesWithHighOrZeroLeadingBytesVerify() throws Exception {
        KeyPair key = CloudService.newSigningKey();
        byte[] publicKey = key.getPublic().getEncoded();
        // seen: r high, s high, r with a leading zero, s with a leading zero
        boolean[] seen = new boolean[4];
        // A given byte is zero about once in 256 signatures, so all four kinds normally turn up
        // well before 20000 tokens, and the final assertion fails if they do not.
        for (int i = 0; i < 20000 && !(seen[0] && seen[1] && seen[2] && seen[3]); i++) {
            String token = CloudService.sign(key, new JSONObject().put("n", i));
            byte[] signature = Base64.getUrlDecoder().decode(token.split("\\.")[2]);
            // Bytes 0 and 32 are the first bytes of R and S; a negative Java byte means the top
            // bit is set.
            boolean[] kinds = {signature[0] < 0, signature[32] < 0, signature[0] == 0, signature[32] == 0};
            boolean fresh = false;
            for (int k = 0; k < 4; k++) {
                fresh |= kinds[k] && !seen[k];
                seen[k] |= kinds[k];
            }
            // Only a token that adds a kind not seen before is verified, so each kind is checked
            // at least once without verifying every token.
            if (fresh) {
                assertTrue(token, new Jwt(null, token).verifySignature(publicKey));
            }
        }
        assertTrue(seen[0] && seen[1] && seen[2] && seen[3]);
    }

    @Test
    public void aTamperedPayloadDoesNotVerify() throws Exception {
        KeyPair key = CloudService.newSigningKey();
        String[] parts = CloudService.sign(key, new JSONObject().put("account_id", "a")).split("\\.");
        String payload = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"account_id\":\"b\"}".getBytes());
        // The unchanged token is verified first, so a failure on the next line can come only from
        // the swapped payload.
        assertTrue(new Jwt(null, String.join(".", parts)).verifySignature(key.getPublic().getEncoded()));
        assertFalse(new Jwt(null, parts[0] + "." + payload + "." + parts[2]).verifySignature(key.getPublic().getEncoded()));
    }
}
