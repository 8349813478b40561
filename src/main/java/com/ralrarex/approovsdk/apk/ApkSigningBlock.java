/*
 * Holds where an APK's Signing Block was found by ApkSigningBlockReader, with the open file it was
 * read from; ApkSignatureReader uses these offsets to bound its walk over the block's pairs.
 */
package com.ralrarex.approovsdk.apk;

import java.io.RandomAccessFile;

/**
 * Where an APK's Signing Block lies: just before the ZIP Central Directory, from its leading size
 * field to its trailing magic. An APK without one has an offset of -1.
 */
public class ApkSigningBlock {
    final RandomAccessFile apk;
    // Offset of the block's leading size field, or -1 when the APK has no signing block
    final long offset;
    // The block size given by the trailing size field (the block less the leading size field)
    final long size;
    // Offset of the ZIP Central Directory, which follows the block
    final long centralDirectoryOffset;

    ApkSigningBlock(RandomAccessFile apk, long offset, long size, long centralDirectoryOffset) {
        this.apk = apk;
        this.offset = offset;
        this.size = size;
        this.centralDirectoryOffset = centralDirectoryOffset;
    }

    /**
     * @return the offset just past the last ID-value pair (where the trailing size field starts)
     */
    long pairsEnd() {
        // Example: a Central Directory at 60 gives 36, since the 24-byte footer of trailing size
        // and magic sits just before it.
        return centralDirectoryOffset - ApkSigningBlockReader.FOOTER_SIZE;
    }
}
