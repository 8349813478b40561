/*
 * Runs whole fetches against a CloudService whose answers each test shapes. The tests use failing
 * rules, a calibration request, a closed server, a lost active network and a connectivity
 * broadcast. Each test checks the status returned and which rule endpoints were called, as counted
 * by CloudService.count.
 */
package com.ralrarex.approovsdk;

import static com.ralrarex.approovsdk.Approov.TokenFetchStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;

/**
 * The paths of the network state machine, as the cloud answers each rule.
 */
public class TokenFetchTaskTest extends CloudTest {

    @Test
    public void failingRefreshIsServedByTheFailoverTokens() throws Exception {
        cloud.failingRules.add("refresh");
        initialize();
        Approov.TokenFetchResult result = fetch(PROTECTED);
        assertEquals(SUCCESS, result.getStatus());
        // The token has three dot-separated parts, a JWT taken from the failover token map.
        assertEquals(3, result.getToken().split("\\.").length);
        // CloudService gives unprotected domains an empty token, and a fetch for such a domain
        // reports UNPROTECTED_URL.
        assertEquals(UNPROTECTED_URL, fetch(UNPROTECTED).getStatus());
        // One failover request served both fetches, and attest was never reached.
        assertEquals(1, cloud.count("failover"));
        assertEquals(0, cloud.count("attest"));
    }

    @Test
    public void calibrationRequestLeadsToReattest() throws Exception {
        // CloudService answers only the first attest with cv and then clears the vector, so the
        // SDK gets tokens only by calling calibrate and then reattest.
        cloud.calibration = "vector-7";
        initialize();
        assertEquals(SUCCESS, fetch(PROTECTED).getStatus());
        // The vector comes back unchanged in the calibrate request body.
        assertEquals("vector-7", cloud.lastBody("calibrate").getString("calibration"));
        assertEquals(1, cloud.count("attest"));
        assertEquals(1, cloud.count("reattest"));
    }

    @Test
    public void allRulesFailingReportAndGiveNoService() throws Exception {
        cloud.failingRules.add("refresh");
        cloud.failingRules.add("failover");
        initialize();
        assertEquals(NO_APPROOV_SERVICE, fetch(PROTECTED).getStatus());
        // With refresh and failover both answering 503, one report request goes out before the
        // fetch gives up.
        assertEquals(1, cloud.count("report"));
        assertTrue(reported(ErrorCode.DLE_NETWORK_RULE_BACKOFF));
    }

    @Test
    public void noConnectivityGivesNoNetworkWithoutARequest() throws Exception {
        initialize();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network gives NO_NETWORK before any rule is tried.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(NO_NETWORK, fetch(PROTECTED).getStatus());
        assertEquals(0, cloud.count("refresh"));
    }

    @Test
    public void unreachableServiceGivesPoorNetwork() throws Exception {
        initialize();
        // The server closes after initialize, so the config points at a port where nothing listens
        // and no rule gets an answer.
        cloud.close();
        assertEquals(POOR_NETWORK, fetch(PROTECTED).getStatus());
        assertTrue(reported(ErrorCode.DLE_NO_NETWORK_RESPONSE));
    }

    @Test
    public void connectivityChangeMakesTheNextFetchRefetch() throws Exception {
        initialize();
        assertEquals(SUCCESS, fetch(PROTECTED).getStatus());
        assertEquals(1, cloud.count("attest"));

        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Robolectric delivers broadcasts on the main looper, so idling it lets the receiver run
        // before the next fetch.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SUCCESS, fetch(PROTECTED).getStatus());
        assertEquals(2, cloud.count("attest"));
        // The first tokens were good for 300 s, so the reason ip-change shows that the broadcast,
        // not expiry, caused the second attest.
        assertEquals("ip-change", cloud.lastBody("attest").getString("reason"));
    }
}
