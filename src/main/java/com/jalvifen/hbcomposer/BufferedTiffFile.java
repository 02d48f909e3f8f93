/*
 * Reads a TIFF/DNG raw file through buffered file access and holds its image samples in memory.
 * Construction takes the byte order from the header, follows the SubIFD if there is one, reads the
 * strip's size and position, and loads the whole strip, decoding compression 7 data. Samples are
 * read and written through the char accessors on the in-memory buffer only. close writes the
 * buffer back when it is dirty, appending a decoded strip at the end of the file and updating its
 * IFD tags.
 */
package com.jalvifen.hbcomposer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BufferedTiffFile extends BufferedRandomFile implements ImageDataSource {

    private BufferedImage image;

    private int
            ifdOffset = 0,
            firstIfdOffset = 0,
            stripOffset = 0,
            stripByteCount = 0,
            width = 0, height = 0,
            bitsPerSample = 0,
            compression = 0;

    /**
     * dirty is set by any sample write and decides whether close writes back.
     */
    private boolean
            littleEndian = true,
            dirty = false;

    public BufferedTiffFile(String name, String mode) {
        super(name, mode);
        initialize();
    }

    public BufferedTiffFile(File file, String mode) {
        super(file, mode);
        initialize();
    }

    /**
     * Byte order must come first, since every integer read in readMetadata depends on
     * littleEndian.
     */
    private void initialize() {
        detectByteOrder();
        readMetadata();
    }

    private long getStripOffset() {
        return stripOffset;
    }

    @Override
    public final int getStripByteCount() {
        return stripByteCount;
    }

    private boolean isLittleEndian() {
        return littleEndian;
    }

    @Override
    public final int getWidth() {
        return width;
    }

    @Override
    public final int getHeight() {
        return height;
    }

    @Override
    public final int getBitsPerSample() {
        return bitsPerSample;
    }

    private int getCompression() {
        return compression;
    }

    /**
     * A non-negative offset seeks first, and reads then continue from the file pointer just past
     * these two bytes, which findIfdEntry and writeIfdEntry rely on.
     */
    private int readShortAt(int offset) { // -1 = current position
        byte[] b = new byte[2];
        if (offset >= 0) {
            seek(offset);
        }
        read(b, 0, 2);
        return littleEndian ? (b[1]&0xFF)<<8 | (b[0]&0xFF) : (b[0]&0xFF)<<8 | (b[1]&0xFF);
    }

    private void writeShortAt(int offset, int value) { // offset is ignored; writes at the current position
        byte[] b = new byte[2];
        b[0] = (byte) (littleEndian ? value&0xFF : (value>>8)&0xFF);
        b[1] = (byte) (littleEndian ? (value>>8)&0xFF : value&0xFF);
        write(b, 0, 2);
    }

    /**
     * Four-byte version, assembled byte by byte from littleEndian; bytes 01 02 03 04 give
     * 0x04030201 when little-endian.
     */
    private int readIntAt(int offset) { // -1 = current position
        byte[] b = new byte[4];
        if (offset >= 0) {
            seek(offset);
        }
        read(b, 0, 4);
        return littleEndian ?
                (b[3]&0xFF)<<24 | (b[2]&0xFF)<<16 | (b[1]&0xFF)<<8 | (b[0]&0xFF) :
                (b[0]&0xFF)<<24 | (b[1]&0xFF)<<16 | (b[2]&0xFF)<<8 | (b[3]&0xFF);
    }

    private void writeIntAt(int offset, int value) { // offset is ignored; writes at the current position
        byte[] b = new byte[4];
        b[0] = (byte) (littleEndian ? value&0xFF : value>>>24);
        b[1] = (byte) (littleEndian ? (value>>8)&0xFF : (value>>16)&0xFF);
        b[2] = (byte) (littleEndian ? (value>>16)&0xFF : (value>>8)&0xFF);
        b[3] = (byte) (littleEndian ? value>>>24 : value&0xFF);
        write(b, 0, 4);
    }

    private int readNextShort() {
        return readShortAt(-1);
    }

    private void writeNextShort(int value) {
        byte[] b = new byte[2];
        b[0] = (byte) (littleEndian ? value&0xFF : (value>>8)&0xFF);
        b[1] = (byte) (littleEndian ? (value>>8)&0xFF : value&0xFF);
        write(b, 0, 2);
    }

    public final int readNextInt() {
        return readIntAt(-1);
    }

    private void writeNextInt(int value) {
        byte[] b = new byte[4];
        b[0] = (byte) (littleEndian ? value&0xFF : value>>>24);
        b[1] = (byte) (littleEndian ? (value>>8)&0xFF : (value>>16)&0xFF);
        b[2] = (byte) (littleEndian ? (value>>16)&0xFF : (value>>8)&0xFF);
        b[3] = (byte) (littleEndian ? value>>>24 : value&0xFF);
        write(b, 0, 4);
    }

    /**
     * Only sets the flag; the pixel buffer gets its order in readMetadata.
     */
    private void detectByteOrder() {
        littleEndian = (readShortAt(0) == 0x4949);
    }

    /**
     * Header offset 4 holds the first IFD offset, and each findTagValue returns -1 for an absent
     * tag. The whole strip of stripByteCount bytes is read into one array, so memory use grows
     * with the strip.
     */
    private void readMetadata() {
        firstIfdOffset = readIntAt(4);

        ifdOffset = findSubIfdOffset(firstIfdOffset);

        width = findTagValue(ifdOffset, 256);

        height = findTagValue(ifdOffset, 257);

        stripOffset = findTagValue(ifdOffset, 273);
        stripByteCount = findTagValue(ifdOffset, 279);

        bitsPerSample = findTagValue(ifdOffset, 258);
        compression = findTagValue(ifdOffset, 259);

        seek(stripOffset);
        byte[] bytes = new byte[stripByteCount];
        read(bytes);
        // Uncompressed samples keep the file's byte order. Decoded samples are little-endian, and
        // stripByteCount becomes width × height × bytes per sample (for example 6000 × 4000 × 2 =
        // 48,000,000), which is passed to the decoder.
        if (compression == 1) { // uncompressed
            pixelBuffer = ByteBuffer.wrap(bytes).order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        } else if (compression == 7) { // Hasselblad JPEG decoder
            stripByteCount = height*width*(bitsPerSample/8); // new size (uncompressed)
            pixelBuffer = decodeCompressed(ByteBuffer.wrap(bytes)).order(ByteOrder.LITTLE_ENDIAN);
        }
        pixelBuffer.rewind();
    }

    private ByteBuffer decodeCompressed(ByteBuffer buffer) {
        HasselbladJPEGDecoder decoder = new HasselbladJPEGDecoder();
        byte[] payload = decoder.decodeRAWImage(buffer, stripByteCount);
        return ByteBuffer.wrap(payload);
    }

    /**
     * Takes the value field of tag 330 as the IFD offset without checking NewSubFileType.
     */
    protected int findSubIfdOffset(int offset) {
        int subIfdOffset = findTagValue(offset, 330);
        return subIfdOffset == -1 ? offset : subIfdOffset; // no SubIFD: the image is in this IFD
    }

    @Override
    public final ByteBuffer getPixelBuffer() {
        return pixelBuffer;
    }

    private ByteBuffer pixelBuffer;

    /**
     * Entries are 12 bytes after a 2-byte count. The value field at entry offset + 8 is read as a
     * short for type 3 and as a 4-byte int otherwise, and -1 means the tag was not found.
     */
    protected final int findTagValue(int offset, int tag) {
        int i, entries, entryOffset = offset;
        entries = readShortAt(entryOffset);
        entryOffset += 2;
        int entryTag;
        for (i=0; i<entries; i++) {
            entryTag = readShortAt(entryOffset);
            if (entryTag == tag) {
                return readShortAt(entryOffset + 2) == 0x0003 ? readShortAt(entryOffset + 8) : readIntAt(entryOffset + 8);
            } else {
                entryOffset += 12;
            }
        }
        return -1;
    }

    /**
     * Fills tag, type, count and the first value only; types other than 3 and 4 get value -1. It
     * relies on the file pointer sitting just past the tag after the scan's read.
     */
    private IfdEntry findIfdEntry(int offset, int tag) {
        IfdEntry ifdEntry = new IfdEntry();
        int i, entries, entryOffset = offset;
        entries = readShortAt(entryOffset);
        entryOffset += 2;
        int entryTag;
        for (i=0; i<entries; i++) {
            entryTag = readShortAt(entryOffset);
            if (entryTag == tag) {
                ifdEntry.setTag(tag);
                ifdEntry.setType(readShortAt(-1));
                ifdEntry.setCount(readIntAt(-1));
                int value = ifdEntry.getType() == 0x0003 ? readShortAt(-1) :
                        ifdEntry.getType() == 0x0004 ? readIntAt(-1) : -1;
                ifdEntry.setValue(value);
                return ifdEntry;
            } else {
                entryOffset += 12;
            }
        }
        return null;
    }

    /**
     * Overwrites type, count and value right after the matched tag, so the IFD's size and its
     * other entries stay unchanged.
     */
    private void writeIfdEntry(int offset, IfdEntry ifdEntry, int targetTag) {
        int i, entries, entryOffset = offset;
        entries = readShortAt(entryOffset);
        entryOffset += 2;
        int entryTag;
        for (i=0; i<entries; i++) {
            entryTag = readShortAt(entryOffset);
            if (entryTag == targetTag) {
                writeNextShort(ifdEntry.getType());
                writeNextInt(ifdEntry.getCount());
                switch (ifdEntry.getType()) {
                    case 0x0003: {
                        writeNextShort(ifdEntry.getValue());
                        break;
                    }
                    case 0x0004: {
                        writeNextInt(ifdEntry.getValue());
                        break;
                    }
                    default: {
                        writeNextInt(-1);
                        break;
                    }
                }
                break;
            } else {
                entryOffset += 12;
            }
        }
    }

    /**
     * A changed decoded strip is saved as uncompressed. Tags 259, 279 and 273 are updated in place
     * first, so length() still gives the old end of file, and the pixel array is appended there
     * while the compressed strip stays in the file. A changed uncompressed strip is written back
     * at its own offset, the same size as it was read.
     */
    @Override
    public void close() {
        if (dirty && compression == 7) {
            compression = 1;
            IfdEntry ifdEntry = findIfdEntry(ifdOffset, 259);
            ifdEntry.setValue(1); // the new state
            writeIfdEntry(ifdOffset, ifdEntry, 259);
            IfdEntry ifdEntry2 = findIfdEntry(ifdOffset, 279);
            ifdEntry2.setValue(pixelBuffer.capacity());
            writeIfdEntry(ifdOffset, ifdEntry2, 279);
            stripOffset = (int) length(); // the larger decoded strip goes at the end of the file
            IfdEntry ifdEntry3 = findIfdEntry(ifdOffset, 273);
            ifdEntry3.setValue(stripOffset);
            writeIfdEntry(ifdOffset, ifdEntry3, 273);
            seek(stripOffset);
            pixelBuffer.rewind();
            write(pixelBuffer.array());
        } else if (dirty) {
            seek(stripOffset);
            write(pixelBuffer.array());
        }
        super.close();
    }

    /**
     * This class holds no transform, so the call does nothing.
     */
    @Override
    public final void applyTransformIfWritable() {

    }

    /**
     * Converts the tags like close but writes the decoded strip at the original strip offset, over
     * whatever follows it, and keeps the file open. compression becomes 1 and dirty stays set, so
     * a later close takes the plain branch and rewrites the pixels at the same offset.
     */
    private void flushChanges() {
        if (dirty && compression == 7) {
            compression = 1;
            IfdEntry ifdEntry = findIfdEntry(ifdOffset, 259);
            ifdEntry.setValue(1); // the new state
            writeIfdEntry(ifdOffset, ifdEntry, 259);
            IfdEntry ifdEntry2 = findIfdEntry(ifdOffset, 279);
            ifdEntry2.setValue(pixelBuffer.capacity());
            writeIfdEntry(ifdOffset, ifdEntry2, 279);
            seek(stripOffset);
            pixelBuffer.rewind();
            write(pixelBuffer.array());
        }
    }

    @Override
    public final void rewindPixels() {
        pixelBuffer.rewind();
    }

    /**
     * Uses byte offsets on the heap buffer, so sample n sits at 2n. With preserveOffset false,
     * mark and reset restore the position after a relative read.
     */
    @Override
    public final char readCharAt(int offset, boolean preserveOffset) {
        if (!preserveOffset) pixelBuffer.mark();
        char c = offset >= 0 ? pixelBuffer.getChar(offset) : pixelBuffer.getChar();
        if (!preserveOffset) pixelBuffer.reset();
        return c;
    }

    /**
     * Changes only memory and sets dirty; nothing reaches the file until close or flushChanges.
     */
    @Override
    public final void writeCharAt(int offset, char c, boolean preserveOffset) {
        if (!preserveOffset) pixelBuffer.mark();
        if (offset >= 0) pixelBuffer.putChar(offset, c);
        else pixelBuffer.putChar(c);
        if (!preserveOffset) pixelBuffer.reset();
        dirty = true;
    }

    @Override
    public final char readNextChar(boolean preserveOffset) {
        return readCharAt(-1, preserveOffset);
    }

    @Override
    public final void writeNextChar(char c, boolean preserveOffset) {
        writeCharAt(-1, c, preserveOffset);
    }

}
