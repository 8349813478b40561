/*
 * Walks the ID-value pairs of a Signing Block found by ApkSigningBlockReader to locate the
 * signature scheme value, then cross-checks the block before its size is used. readSigningInfo
 * comes first and gives the ApkSigningInfo that readSigningBlockSize checks against the block's
 * bounds. Pair lengths and sizes are checked against the block's end, so a malformed block throws
 * rather than being read past.
 */
package com.ralrarex.approovsdk.apk;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads the APK Signature Scheme v2 or v3 entry of an APK Signing Block. The block holds
 * ID-value pairs, each a little-endian 8-byte length followed by a 4-byte ID and the value.
 */
public final class ApkSignatureReader {
    private static final int SIGNATURE_SCHEME_V2_ID = 0x7109871a;
    private static final int SIGNATURE_SCHEME_V3_ID = 0xf05368c0;

    private ApkSignatureReader() {
    }

    /**
     * Where the signature scheme's value lies in the file.
     */
    public static class ApkSigningInfo {
        final long offset;
        final long length;

        ApkSigningInfo(long offset, long length) {
            this.offset = offset;
            this.length = length;
        }
    }

    /**
     * The signing block's ID-value pairs are malformed.
     */
    public static class ApkFormatException extends Exception {
        ApkFormatException(String message) {
            super(message);
        }
    }

    /**
     * The signing block does not hold together.
     */
    public static class ApkVerifyException extends Exception {
        ApkVerifyException(String message) {
            super(message);
        }
    }

    /**
     * Finds the v3 signature scheme pair, or else the v2 one.
     *
     * @param block is the APK's signing block
     * @return the signing info, or null where the APK has no signing block or the block neither pair
     */
    public static ApkSigningInfo readSigningInfo(ApkSigningBlock block) throws ApkFormatException, IOException {
        // An offset of -1 marks an APK without a signing block.
        if (block.offset < 0) {
            return null;
        }
        ApkSigningInfo v2 = null;
        ApkSigningInfo v3 = null;
        // Skips the leading 8-byte size field; the pairs run from there to pairsEnd, where the
        // trailing size field starts.
        long position = block.offset + 8;
        long end = block.pairsEnd();
        while (position < end) {
            // Fewer than 12 bytes left can't hold a length and an ID.
            if (end - position < 12) {
                throw new ApkFormatException("Truncated ID-value pair at " + position);
            }
            ByteBuffer pair = ApkSigningBlockReader.read(block.apk, position, 12);
            long length = pair.getLong();
            // The length counts the 4-byte ID and the value, so it is at least 4, and it must fit
            // between the length field and pairsEnd. Example: a pair at 8 with pairsEnd 36 may be
            // at most 20 long.
            if (length < 4 || length > end - position - 8) {
                throw new ApkFormatException("ID-value pair length out of range at " + position);
            }
            int id = pair.getInt();
            if (id == SIGNATURE_SCHEME_V2_ID) {
                // The value starts 12 bytes in, after the length and the ID, and is 4 bytes
                // shorter than the length; a later pair with the same ID replaces an earlier one.
                v2 = new ApkSigningInfo(position + 12, length - 4);
            } else if (id == SIGNATURE_SCHEME_V3_ID) {
                v3 = new ApkSigningInfo(position + 12, length - 4);
            }
            // Moves past the 8-byte length field and the length it gives; the checks above keep
            // this from passing end.
            position += 8 + length;
        }
        // v3 wins when both are present.
        return v3 != null ? v3 : v2;
    }

    /**
     * @return the size of the whole signing block in bytes, both size fields and the magic included
     * @throws ApkVerifyException where the leading and trailing sizes differ or the signing info
     * lies outside the block
     */
    public static long readSigningBlockSize(ApkSigningBlock block, ApkSigningInfo info)
            throws ApkVerifyException, IOException {
        // The leading size must equal the trailing one that readBlock read; a mismatch means the
        // block's two ends don't belong together.
        long headSize = ApkSigningBlockReader.read(block.apk, block.offset, 8).getLong();
        if (headSize != block.size) {
            throw new ApkVerifyException("APK Signing Block sizes differ: " + headSize + ", " + block.size);
        }
        if (info.offset < block.offset + 8 || info.offset + info.length > block.pairsEnd()) {
            throw new ApkVerifyException("Signing info lies outside the APK Signing Block");
        }
        // Adds back the 8-byte leading field, which neither size counts; a size of 52 gives 60.
        return block.size + 8;
    }
}
