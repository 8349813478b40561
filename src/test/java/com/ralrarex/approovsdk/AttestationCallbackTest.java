/*
 * Checks AttestationCallback's device queries directly, then through a full attestation whose
 * attest request carries their answers. Test APKs are small ZIP files built in memory, with or
 * without a Signing Block holding one ID-value pair. Changing one field of that pair or its sizes
 * reaches each failure path of the signing block reading.
 */
package com.ralrarex.approovsdk;

import static com.ralrarex.approovsdk.Approov.TokenFetchStatus.SUCCESS;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Base64;

/**
 * The native library's queries on the device, through AttestationCallback.
 */
public class AttestationCallbackTest extends CloudTest {
    /**
     * 8 leading size + one pair (8 length, 4 ID, 16 value) + 8 trailing size + 16 magic = 60
     * bytes.
     */
    private static final int V2_BLOCK_SIZE = 8 + (8 + 4 + 16) + 8 + 16;

    /**
     * Writes an empty ZIP file whose Central Directory follows an APK Signing Block that holds one
     * pair, of the given ID and pair length, and whose leading size is the trailing one plus skew.
     */
    private File zip(boolean withBlock, int pairId, long pairLength, int skew) throws Exception {
        // Room for the largest case, the block plus the 22-byte End of Central Directory record;
        // only the bytes written are saved.
        ByteBuffer zip = ByteBuffer.allocate(V2_BLOCK_SIZE + 22).order(ByteOrder.LITTLE_ENDIAN);
        if (withBlock) {
            // The leading size is the trailing size (60 - 8 = 52) plus skew, so a nonzero skew
            // makes the two ends disagree.
            zip.putLong(V2_BLOCK_SIZE - 8 + skew).putLong(pairLength).putInt(pairId).put(new byte[16]);
            zip.putLong(V2_BLOCK_SIZE - 8).put("APK Sig Block 42".getBytes(UTF_8));
        }
        int centralDirectory = zip.position();
        // An End of Central Directory record with no entries and an empty comment, whose Central
        // Directory offset is where the block ended: 60, or 0 without a block.
        zip.putInt(0x06054b50).putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0);
        zip.putInt(0).putInt(centralDirectory).putShort((short) 0);
        File file = File.createTempFile("app", ".apk");
        file.deleteOnExit();
        Files.write(file.toPath(), java.util.Arrays.copyOf(zip.array(), zip.position()));
        return file;
    }

    private File signedApk() throws Exception {
        // Pair length 20 is the 4-byte ID plus the 16-byte value, exactly what fits before the
        // trailing size.
        return zip(true, 0x7109871a, 4 + 16, 0);
    }

    @Test
    public void signingBlockSizeOrTheStepThatFailed() throws Exception {
        AttestationCallback callback = new AttestationCallback(context);
        // A good block gives its full size, 52 + 8 = 60.
        assertEquals(V2_BLOCK_SIZE, callback.ajc_gso(signedApk().getPath()));
        // No block, or a block without a v2 or v3 pair, gives 0; a missing file gives -2.
        assertEquals(0, callback.ajc_gso(zip(false, 0, 0, 0).getPath()));
        assertEquals(0, callback.ajc_gso(zip(true, 0x42, 4 + 16, 0).getPath()));
        assertEquals(-2, callback.ajc_gso(new File(context.getCacheDir(), "missing.apk").getPath()));
        // A pair length of 400 overruns the block and gives -28; leading and trailing sizes that
        // differ by 8 give -30.
        assertEquals(-28, callback.ajc_gso(zip(true, 0x7109871a, 400, 0).getPath()));
        assertEquals(-30, callback.ajc_gso(zip(true, 0x7109871a, 4 + 16, 8).getPath()));
    }

    @Test
    public void gmsStatusFollowsTheInstalledServices() {
        // ajc_gse gives 1 until a package named com.google.android.gms is installed, then 0.
        assertEquals(1, new AttestationCallback(context).ajc_gse());
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        shadowOf(context.getPackageManager()).installPackage(gms);
        assertEquals(0, new AttestationCallback(context).ajc_gse());
    }

    @Test
    public void gmsTokenCarriesANonceOnceConfigured() throws Exception {
        AttestationCallback callback = new AttestationCallback(context);
        // ajc_gst gives null until ajc_ssn has set the algorithm and key.
        assertNull(callback.ajc_gst());
        callback.ajc_ssn("SHA-256", "api-key");
        String[] jws = callback.ajc_gst().split("\\.");
        JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(jws[1]), UTF_8));
        // A SHA-256 nonce is 32 bytes.
        assertEquals(32, Base64.getDecoder().decode(payload.getString("nonce")).length);
        assertEquals(context.getPackageName(), payload.getString("apkPackageName"));
    }

    @Test
    public void attestationSendsTheDeviceFacts() throws Exception {
        File apk = signedApk();
        // Points the app's sourceDir at the signed test APK, so the attest request reports that
        // path and its block size.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.sourceDir = apk.getPath();
        initialize();
        assertEquals(SUCCESS, fetch(PROTECTED).getStatus());
        JSONObject device = cloud.lastBody("attest").getJSONObject("device");
        assertEquals(apk.getPath(), device.getString("apk"));
        assertEquals(V2_BLOCK_SIZE, device.getInt("signingBlockSize"));
        // Package names are newline-separated, so the app's own name followed by a newline marks a
        // whole entry.
        assertTrue(device.getString("packages").contains(context.getPackageName() + "\n"));
        // The SDK level goes as text, next to the GMS status and token checked above.
        assertEquals("35", device.getString("sdk"));
        assertEquals(1, device.getInt("gmsStatus"));
        assertTrue(device.has("gmsToken"));
    }
}
