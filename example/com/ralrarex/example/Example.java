/*
 * Runs the SDK end to end as an app would, against a local CloudService, and prints each public
 * call's result to standard output. The host part sets up the cloud service, HTTPS trust and a
 * device Context. The app part then initializes Approov once and makes every other call, all of
 * which follow that initialization. The URL list, pin type and data hash come from system
 * properties. The first URL is reused for the callback fetch, the data-hash refetch and the
 * measurement fetch, and the cloud service is closed when the try block ends.
 */
package com.ralrarex.example;

import android.content.Context;

import com.ralrarex.approovsdk.Approov;
import com.ralrarex.approovsdk.CloudService;
import com.ralrarex.approovsdk.HostDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

/**
 * Starts the SDK as an app does, on Robolectric with the cloud stand-in:
 * mvn -B test -Dtest=Example [-Durls=URL,URL...] [-DpinType=TYPE] [-DdataHash=TEXT]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // The host's part: the cloud service, and what a device gives
        try (CloudService cloud = new CloudService(true)) {
            // Makes the CloudService trusting context the default socket factory, so
            // HttpsURLConnection requests made during the run accept the local cloud service's
            // certificate; it is set before any SDK call can open a connection.
            HttpsURLConnection.setDefaultSSLSocketFactory(CloudService.trustingContext().getSocketFactory());
            Context context = HostDevice.prepare();

            // The app's part
            Approov.initialize(context, cloud.config(), null, null);
            // The list is split on commas with no trimming, so a space after a comma becomes part
            // of the next URL.
            String[] urls = System.getProperty("urls",
                    "https://api.example.com/v1,https://open.example.com/v1,https://unknown.example.com/v1").split(",");
            for (String url : urls) {
                print("fetchApproovTokenAndWait " + url, Approov.fetchApproovTokenAndWait(url));
            }

            // The callback form answers on another thread, so the latch holds the run until it
            // fires; after 30 seconds the run goes on whether or not it did.
            CountDownLatch latch = new CountDownLatch(1);
            Approov.fetchApproovToken(result -> {
                print("fetchApproovToken " + urls[0], result);
                latch.countDown();
            }, urls[0]);
            latch.await(30, TimeUnit.SECONDS);

            // public-key-sha256 is the type the tests find pins under; a type with no pins in the
            // config gives an empty map.
            String pinType = System.getProperty("pinType", "public-key-sha256");
            System.out.println("getPins " + pinType + ": " + Approov.getPins(pinType));

            // Only when -DdataHash is given: the new hash makes the next fetch of the first URL
            // attest again rather than reuse its token.
            String dataHash = System.getProperty("dataHash");
            if (dataHash != null) {
                Approov.setDataHashInToken(dataHash);
                System.out.println("setDataHashInToken " + dataHash);
                print("fetchApproovTokenAndWait " + urls[0], Approov.fetchApproovTokenAndWait(urls[0]));
            }

            // The ?measurement query asks for a measurement; the result carries the measurement
            // config that both proof calls below need, and the proofs are skipped where it is
            // null.
            Approov.TokenFetchResult measured = Approov.fetchApproovTokenAndWait(urls[0] + "?measurement");
            print("fetchApproovTokenAndWait " + urls[0] + "?measurement", measured);
            Base64.Encoder base64 = Base64.getEncoder();
            // 16 bytes, the nonce length the proof calls accept.
            byte[] nonce = "example-nonce-16".getBytes();
            if (measured.getMeasurementConfig() != null) {
                System.out.println("getIntegrityMeasurementProof: " + base64.encodeToString(
                        Approov.getIntegrityMeasurementProof(nonce, measured.getMeasurementConfig())));
                System.out.println("getDeviceMeasurementProof: " + base64.encodeToString(
                        Approov.getDeviceMeasurementProof(nonce, measured.getMeasurementConfig())));
            }
            // The measurement and the key go in as base64 text, here 32 zero bytes and the 16
            // bytes of "example-key-0016", and the HMAC comes back as base64 text.
            System.out.println("getMeasurementProof: " + Approov.getMeasurementProof(nonce,
                    base64.encodeToString(new byte[32]), base64.encodeToString("example-key-0016".getBytes())));

            System.out.println("fetchConfig: " + Approov.fetchConfig());
            System.out.println("getSDKVersion: " + Approov.getSDKVersion(context));
            System.out.println("getSDKID: " + Approov.getSDKID());
        }
    }

    /**
     * Shared by every fetch so each printed line has the same "call: status token= loggable="
     * form.
     */
    private static void print(String call, Approov.TokenFetchResult result) {
        System.out.println(call + ": " + result.getStatus() + " token=" + result.getToken()
                + " loggable=" + result.getLoggableToken());
    }
}
