/*
 * Locates an APK's Signing Block from the end of its ZIP structure. findEndOfCentralDirectory
 * scans backward for the End of Central Directory record, and that record gives the Central
 * Directory offset. The 24 bytes just before the directory are then checked for the block's
 * trailing size and magic. When no block is found the result has an offset of -1 rather than
 * failing. Only a file that isn't a readable ZIP, or a block whose size can't fit, throws
 * IOException.
 */
package com.ralrarex.approovsdk.apk;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Finds the APK Signing Block of an APK (a ZIP file): the End of Central Directory gives the
 * Central Directory's offset, and the block, if any, ends just before it with its size and magic.
 */
public final class ApkSigningBlockReader {
    private static final int EOCD_MAGIC = 0x06054b50;
    private static final int EOCD_SIZE = 22;
    /**
     * The comment length is a 16-bit field, so at most 65535 bytes can follow the record.
     */
    private static final int EOCD_MAX_COMMENT = 0xffff;
    private static final byte[] BLOCK_MAGIC = "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);
    // The trailing size field (8 bytes) and the magic (16 bytes)
    static final int FOOTER_SIZE = 8 + 16;

    private ApkSigningBlockReader() {
    }

    /**
     * Reads where the signing block of the ZIP file within the given range lies.
     *
     * @param apk is the APK file
     * @param offset is where the ZIP file starts in it
     * @param length is the length of the ZIP file
     * @return the signing block, with an offset of -1 when the APK has none
     * @throws IOException where the file can't be read or isn't a ZIP file
     */
    public static ApkSigningBlock readBlock(RandomAccessFile apk, long offset, long length) throws IOException {
        long eocd = findEndOfCentralDirectory(apk, offset, length);
        // The offset field sits 16 bytes into the record, is unsigned 32-bit and is relative to
        // the ZIP's start, hence the mask and the added offset.
        long centralDirectory = offset + (read(apk, eocd + 16, 4).getInt() & 0xffffffffL);
        // The Central Directory must come before its End record.
        if (centralDirectory > eocd) {
            throw new IOException("ZIP Central Directory offset out of range");
        }
        // Too little room before the Central Directory for the 24-byte footer means there is no
        // signing block.
        if (centralDirectory - offset < FOOTER_SIZE) {
            return new ApkSigningBlock(apk, -1, 0, centralDirectory);
        }
        ByteBuffer footer = read(apk, centralDirectory - FOOTER_SIZE, FOOTER_SIZE);
        long size = footer.getLong();
        byte[] magic = new byte[BLOCK_MAGIC.length];
        footer.get(magic);
        // Bytes before the Central Directory that don't end in the magic mean an unsigned ZIP,
        // which is not an error.
        if (!Arrays.equals(magic, BLOCK_MAGIC)) {
            return new ApkSigningBlock(apk, -1, 0, centralDirectory);
        }
        // The trailing size counts everything but the leading 8-byte size field; a Central
        // Directory at 60 and a size of 52 give a start of 0.
        long start = centralDirectory - size - 8;
        // A size smaller than the footer, or a start before the ZIP, can't be a real block.
        if (size < FOOTER_SIZE || start < offset) {
            throw new IOException("APK Signing Block size out of range: " + size);
        }
        return new ApkSigningBlock(apk, start, size, centralDirectory);
    }

    /**
     * Reads bytes of the file in little-endian order.
     */
    static ByteBuffer read(RandomAccessFile apk, long position, int size) throws IOException {
        byte[] bytes = new byte[size];
        // Seeks the file's single shared pointer, so reads on one RandomAccessFile must not
        // interleave across threads.
        apk.seek(position);
        apk.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * The End of Central Directory record is last in the file, followed only by its comment, whose
     * length it gives.
     */
    private static long findEndOfCentralDirectory(RandomAccessFile apk, long offset, long length) throws IOException {
        if (length < EOCD_SIZE) {
            throw new IOException("Too short for a ZIP file");
        }
        // Reads at most the record plus the longest comment from the end, or the whole range when
        // it is shorter.
        int tail = (int) Math.min(length, EOCD_SIZE + EOCD_MAX_COMMENT);
        long tailOffset = offset + length - tail;
        ByteBuffer buffer = read(apk, tailOffset, tail);
        // Tries comment lengths from 0 upward, so the record nearest the end wins. A candidate
        // counts only if its comment-length field matches the bytes after it, which rejects the
        // magic appearing by chance in a comment. Example: an 82-byte file with no comment matches
        // at position 60 on the first try.
        for (int commentLength = 0; commentLength <= tail - EOCD_SIZE; commentLength++) {
            int position = tail - EOCD_SIZE - commentLength;
            if (buffer.getInt(position) == EOCD_MAGIC
                    && (buffer.getShort(position + 20) & 0xffff) == commentLength) {
                return tailOffset + position;
            }
        }
        throw new IOException("No ZIP End of Central Directory");
    }
}
