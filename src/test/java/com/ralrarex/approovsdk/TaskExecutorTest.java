/*
 * Checks, through the public fetch calls, two things. A fetch that outlasts the config's backstop
 * timeout ends with POOR_NETWORK and a DLE_FETCH_TIMEOUT event. An exception thrown by an app
 * callback is reported and does not stop later fetches.
 */
package com.ralrarex.approovsdk;

import static com.ralrarex.approovsdk.Approov.TokenFetchStatus.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The worker that runs each fetch under the backstop timeout and hands back its result.
 */
public class TaskExecutorTest extends CloudTest {

    @Test
    public void aServiceSlowerThanTheBackstopGivesPoorNetwork() throws Exception {
        // The backstop is 300 ms and every answer is delayed 1500 ms, so the fetch must give up
        // before the first reply.
        cloud.backstopTimeout = 300;
        cloud.delayMs = 1500;
        initialize();
        long start = System.currentTimeMillis();
        assertEquals(POOR_NETWORK, fetch(PROTECTED).getStatus());
        // The fetch returned in under 1500 ms, so its result came from the timeout and not from a
        // reply.
        assertTrue(System.currentTimeMillis() - start < 1500);
        assertTrue(reported(ErrorCode.DLE_FETCH_TIMEOUT));
    }

    @Test
    public void aThrowingCallbackDoesNotStopTheNextFetch() throws Exception {
        initialize();
        Approov.fetchApproovToken(result -> {
            throw new IllegalStateException("app callback failed");
        }, PROTECTED);
        assertEquals(SUCCESS, fetch(PROTECTED).getStatus());
        assertTrue(reported(ErrorCode.DLE_CALLBACK_HANDLER_EXCEPTION));
    }
}
