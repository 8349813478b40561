/*
 * Base for the tests that run the SDK under Robolectric against a local CloudService. Before each
 * test it prepares the device context, empties ShadowAttestationServicesAndroid.EVENTS, clears
 * Approov's static manager so that initialize can run again, and starts a plain-HTTP server; after
 * each test it stops that server. Subclasses call initialize first, then fetch, and use reported
 * and the server's counters to check what happened.
 */
package com.ralrarex.approovsdk;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * A device prepared as a device is, the cloud stand-in started, and no SDK manager yet (Robolectric
 * keeps static state from one test to the next).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudTest {
    static final String PROTECTED = "https://api.example.com/v1";
    static final String UNPROTECTED = "https://open.example.com/v1";

    Context context;
    CloudService cloud;

    @Before
    public void prepareDevice() throws Exception {
        context = HostDevice.prepare();
        ShadowAttestationServicesAndroid.EVENTS.clear();
        // sApproovInternal is private, so it is reached by reflection; passing null as the target
        // works because the field is static.
        Field manager = Approov.class.getDeclaredField("sApproovInternal");
        manager.setAccessible(true);
        manager.set(null, null);
        // false gives plain HTTP; a test that needs TLS closes this server and starts its own.
        cloud = new CloudService(false);
    }

    @After
    public void stopCloud() {
        cloud.close();
    }

    void initialize() throws Exception {
        // cloud.config() builds and signs the base config at this moment, so server settings
        // changed before this call end up in the config.
        Approov.initialize(context, cloud.config(), null, null);
    }

    static Approov.TokenFetchResult fetch(String url) {
        return Approov.fetchApproovTokenAndWait(url);
    }

    static boolean reported(ErrorCode event) {
        synchronized (ShadowAttestationServicesAndroid.EVENTS) {
            for (String reported : ShadowAttestationServicesAndroid.EVENTS) {
                // Events are strings that begin '<code>:'; the colon stops a code that is a prefix
                // of a longer code from matching it.
                if (reported.startsWith(event.getCode() + ":")) {
                    return true;
                }
            }
        }
        return false;
    }
}
