/*
 * Runs fetches over HTTPS against a CloudService to check the config's pin for the service host.
 * It also runs one fetch over plain HTTP to check that a rule whose host does not resolve is
 * reported and passed over for the next rule.
 */
package com.ralrarex.approovsdk;

import static com.ralrarex.approovsdk.Approov.TokenFetchStatus.*;
import static org.junit.Assert.*;

import org.junit.Test;

import javax.net.ssl.HttpsURLConnection;

/**
 * The client that reaches the cloud service, with the config's pins checked on attest.
 */
public class DefaultNetworkClientTest extends CloudTest {

    private void startHttps() throws Exception {
        cloud.close();
        cloud = new CloudService(true);
        // This sets the JVM-wide default factory to trust the server's self-signed certificate, so
        // the handshake itself succeeds and the outcome turns on the pin check.
        HttpsURLConnection.setDefaultSSLSocketFactory(CloudService.trustingContext().getSocketFactory());
    }

    @Test
    public void theRightPinGivesSuccess() throws Exception {
        startHttps();
        initialize();
        assertEquals(SUCCESS, fetch(PROTECTED).getStatus());
        assertEquals(1, cloud.count("attest"));
    }

    @Test
    public void aWrongPinIsDetectedBeforeTheAttestIsSent() throws Exception {
        startHttps();
        // Set before initialize, because the pin goes into the config only when initialize calls
        // cloud.config().
        cloud.approovPin = "kWLPz0ZbrJz2iSJl4RMOHNRVUmQFnUY3kAykEPrNRek=";
        // Failover answers 503, so no failover tokens can give a success here.
        cloud.failingRules.add("failover");
        initialize();
        assertEquals(MITM_DETECTED, fetch(PROTECTED).getStatus());
        // The refresh request was counted by the server while no attest was, so the mismatch
        // stopped the fetch before any attest request reached the server.
        assertEquals(1, cloud.count("refresh"));
        assertEquals(0, cloud.count("attest"));
    }

    @Test
    public void aRuleWhoseHostDoesNotResolveMovesOnToTheNext() throws Exception {
        // The .invalid top-level domain never resolves, so every rule list starts with a host
        // whose DNS lookup fails.
        cloud.firstRuleHost = "cloud.standin.invalid";
        initialize();
        assertEquals(SUCCESS, fetch(PROTECTED).getStatus());
        assertTrue(reported(ErrorCode.DLE_UNKNOWN_HOST));
    }
}
