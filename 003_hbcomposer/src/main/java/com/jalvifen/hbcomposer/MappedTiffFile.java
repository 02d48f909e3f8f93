/*
 * Reads a TIFF/DNG raw file through a memory mapping of the whole file and exposes its image
 * samples as a ByteBuffer, accessed as 16-bit chars. Construction maps the file, takes the byte
 * order from the header, then follows the first IFD to the chosen SubIFD to read size, strip
 * location, crop, and black and white levels. Uncompressed strips become a live slice of the
 * mapping. Compression 7 strips are decoded into a new buffer, which is backed by a temporary file
 * when the file is read-only. Samples change through the char accessors or an LccProcessor set
 * with setTransform, and close writes changes back.
 */
package com.jalvifen.hbcomposer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class MappedTiffFile extends RandomAccessFile implements ImageDataSource {

    /**
     * Maps the entire file as it was at open, so its capacity equals the file length at that
     * moment; close uses that capacity as the append point.
     */
    protected MappedByteBuffer mappedBuffer;

    private BufferedImage image;

    private int
            mainIfdOffset = 0,
            firstIfdOffset = 0,
            stripOffset = 0,
            stripByteCount = 0,
            width = 0, height = 0,
            cropOriginX = 0, cropOriginY = 0,
            cropSizeX = 0, cropSizeY = 0,
            bitsPerSample = 0,
            compression = 0;

    /**
     * The black level is the numerator divided by the denominator of the rational in tag 50714,
     * using integer division (for example 8192 / 4 gives 2048). Both levels are handed to the
     * transform.
     */
    protected int whiteLevel = 0, blackLevel = 0;

    /**
     * hasselbladCompressed records that the strip was decoded, because compression itself is
     * overwritten with 1. dirty is set by any sample write or transform and decides whether close
     * rewrites the file.
     */
    private boolean
            littleEndian = true,
            dirty = false,
            hasselbladCompressed = false,
            readOnly = true;

    /**
     * Holds the decoded pixels for a read-only file, which cannot be grown. The file is deleted
     * when the JVM exits.
     */
    private File tempFile;

    private RandomAccessFile tempAccess;

    private String path;

    private LccProcessor transform = null;

    public MappedTiffFile(String name, String mode) throws FileNotFoundException {
        super(name, mode);
        this.mapFile(mode);
        this.path = name;
    }

    public MappedTiffFile(File file, String mode) throws FileNotFoundException {
        super(file, mode);
        this.mapFile(mode);
        this.path = file.getPath();
    }

    /**
     * Any mode other than rw, case ignored, gives a read-only mapping. Byte order must be detected
     * before readMetadata, because every multi-byte read depends on littleEndian. IOException
     * escapes unchecked through sneakyThrow, so the constructors declare only
     * FileNotFoundException.
     */
    private void mapFile(String mode) {
        assert getChannel() != null;
        try {
            if (mode.equalsIgnoreCase("rw")) {
                mappedBuffer = getChannel().map(FileChannel.MapMode.READ_WRITE, 0, length());
                readOnly = false;
            } else {
                mappedBuffer = getChannel().map(FileChannel.MapMode.READ_ONLY, 0, length());
                readOnly = true;
            }
            detectByteOrder();
            readMetadata();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    private int getStripOffset() {
        return stripOffset;
    }

    private LccProcessor getTransform() {
        return transform;
    }

    /**
     * Used by the transform methods; null makes them do nothing.
     */
    public final void setTransform(LccProcessor transform) {
        this.transform = transform;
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

    private boolean isReadOnly() {
        return readOnly;
    }

    public final int getCropOriginX() {
        return cropOriginX;
    }

    public final int getCropOriginY() {
        return cropOriginY;
    }

    public final int getCropSizeX() {
        return cropSizeX;
    }

    public final int getCropSizeY() {
        return cropSizeY;
    }

    /**
     * Assembles the value from littleEndian rather than the buffer's own order. A non-negative
     * offset moves the position first, and the read leaves the position two bytes further on,
     * which findIfdEntry and writeIfdEntry depend on.
     */
    private int readShortAt(int offset) { // -1 = current position
        byte[] b = new byte[2];
        if (offset >= 0) {
            mappedBuffer.position(offset);
        }
        mappedBuffer.get(b, 0, 2);
        return littleEndian ? (b[1]&0xFF)<<8 | (b[0]&0xFF) : (b[0]&0xFF)<<8 | (b[1]&0xFF);
    }

    private void writeShortAt(int offset, int value) { // offset is ignored; writes at the current position
        byte[] b = new byte[2];
        b[0] = (byte) (littleEndian ? value&0xFF : (value>>8)&0xFF);
        b[1] = (byte) (littleEndian ? (value>>8)&0xFF : value&0xFF);
        mappedBuffer.put(b, 0, 2);
    }

    /**
     * Four-byte version of readShortAt. For example, bytes 01 02 03 04 give 0x04030201 when
     * little-endian and 0x01020304 when big-endian.
     */
    private int readIntAt(int offset) { // -1 = current position
        byte[] b = new byte[4];
        if (offset >= 0) {
            mappedBuffer.position(offset);
        }
        mappedBuffer.get(b, 0, 4);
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
        mappedBuffer.put(b, 0, 4);
    }

    private int readNextShort() {
        return readShortAt(-1);
    }

    private void writeNextShort(int value) {
        byte[] b = new byte[2];
        b[0] = (byte) (littleEndian ? value&0xFF : (value>>8)&0xFF);
        b[1] = (byte) (littleEndian ? (value>>8)&0xFF : value&0xFF);
        mappedBuffer.put(b, 0, 2);
    }

    protected final int readNextInt() {
        return readIntAt(-1);
    }

    private void writeNextInt(int value) {
        byte[] b = new byte[4];
        b[0] = (byte) (littleEndian ? value&0xFF : value>>>24);
        b[1] = (byte) (littleEndian ? (value>>8)&0xFF : (value>>16)&0xFF);
        b[2] = (byte) (littleEndian ? (value>>16)&0xFF : (value>>8)&0xFF);
        b[3] = (byte) (littleEndian ? value>>>24 : value&0xFF);
        mappedBuffer.put(b, 0, 4);
    }

    /**
     * Header bytes II mark a little-endian TIFF; anything else is treated as big-endian. The
     * mapping's own order is set to match.
     */
    private void detectByteOrder() {
        littleEndian = (readShortAt(0) == 0x4949);
        mappedBuffer.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
    }

    /**
     * Header offset 4 holds the first IFD's offset. Width, height, strip offset, byte count, bits
     * per sample and compression all come from the chosen SubIFD, and each of those tags must be
     * present there.
     */
    private void readMetadata() {
        firstIfdOffset = readIntAt(4);

        mainIfdOffset = findSubIfdOffset(firstIfdOffset);

        width = findIfdEntry(mainIfdOffset, 256).getValue();

        height = findIfdEntry(mainIfdOffset, 257).getValue();

        stripOffset = findIfdEntry(mainIfdOffset, 273).getValue();
        stripByteCount = findIfdEntry(mainIfdOffset, 279).getValue();

        bitsPerSample = findIfdEntry(mainIfdOffset, 258).getValue();
        compression = findIfdEntry(mainIfdOffset, 259).getValue();

        IfdEntry entry50719 = findIfdEntry(mainIfdOffset, 50719);
        cropOriginX = entry50719 != null ? entry50719.getValue() : 0; // no default crop: the whole image
        cropOriginY = entry50719 != null ? entry50719.getValue2() : 0;
        IfdEntry entry50720 = findIfdEntry(mainIfdOffset, 50720);
        cropSizeX = entry50720 != null ? entry50720.getValue() : width;
        cropSizeY = entry50720 != null ? entry50720.getValue2() : height;

        // The tag's value is an offset to a rational: two ints, numerator then denominator.
        int blackLevelsOffset = findIfdEntry(mainIfdOffset, 50714).getValue();
        int blackLevel1 = readIntAt(blackLevelsOffset);
        int blackLevel2 = readIntAt(blackLevelsOffset + 4);
        blackLevel = blackLevel1/blackLevel2;
        whiteLevel = findIfdEntry(mainIfdOffset, 50717).getValue();

        // Puts the mapping's position at the strip, so the slices below start there.
        mappedBuffer.position(stripOffset);
        if (compression == 1) { // uncompressed
            // The limit is lowered to the strip end so the slice covers exactly stripByteCount
            // bytes, then restored so later IFD reads and writes still reach the whole file. The
            // slice shares the mapping, so sample writes in rw mode go straight to the file. The
            // slice does not inherit the mapping's order, hence the explicit order call.
            int limit = mappedBuffer.limit();
            mappedBuffer.limit(stripOffset + stripByteCount);
            pixelBuffer = mappedBuffer.slice().order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
            mappedBuffer.limit(limit);
        } else if (compression == 7) { // Hasselblad JPEG decoder
            // compression becomes 1 at once because the buffer will hold raw samples, and close
            // writes that value into tag 259. The new byte count is width × height × bytes per
            // sample (for example 8000 × 6000 at 16 bits gives 96,000,000) and is passed to the
            // decoder. The slice runs from the strip to the end of the file.
            hasselbladCompressed = true;
            compression = 1;
            stripByteCount = height*width*(bitsPerSample/8); // new size (uncompressed)
            ByteBuffer buffer = mappedBuffer.slice();
            pixelBuffer = decodeCompressed(buffer).order(ByteOrder.LITTLE_ENDIAN);
            // A read-only file cannot take the decoded data, so the bytes are copied to a
            // temporary file and remapped read-only.
            if (readOnly) {
                try {
                    tempFile = File.createTempFile("decoded", ".raw");
                    tempFile.deleteOnExit();
                    tempAccess = new RandomAccessFile(tempFile, "rw");
                    tempAccess.write(pixelBuffer.array());
                    pixelBuffer = tempAccess.getChannel().
                            map(FileChannel.MapMode.READ_ONLY, 0, pixelBuffer.capacity()).
                            order(ByteOrder.LITTLE_ENDIAN);
                } catch (IOException e) {
                    throw sneakyThrow(e);
                }
            }
        }
        // Leaves the pixel buffer at position 0 for relative reads.
        pixelBuffer.rewind();
    }

    /**
     * Wraps the decoder's byte array, so the result is array-backed, which close relies on when
     * writing it out.
     */
    private ByteBuffer decodeCompressed(ByteBuffer buffer) {
        HasselbladJPEGDecoder decoder = new HasselbladJPEGDecoder();
        byte[] payload = decoder.decodeRAWImage(buffer, stripByteCount);
        return ByteBuffer.wrap(payload);
    }

    /**
     * A single-valued tag 330 holds the IFD offset itself. With several values, its value points
     * to a table of 4-byte offsets; for example, value 5000 with count 3 gives offsets at 5000,
     * 5004 and 5008. The scan stops at the first IFD whose tag 254 is 0, and if none matches, the
     * last one read is used.
     */
    protected int findSubIfdOffset(int offset) {
        int subIfdOffset = 0;
        IfdEntry entry330 = findIfdEntry(offset, 330);
        if (entry330.getCount() != 1) {
            for (int i=0; i<entry330.getCount(); i++) {
                subIfdOffset = readIntAt(entry330.getValue() + 4*i);
                if (findIfdEntry(subIfdOffset, 254).getValue() == 0) // NewSubFileType == 0 (full resolution)
                    break;
            }
        } else { // single SubIfd
            subIfdOffset = entry330.getValue();
        }
        assert subIfdOffset != 0;
        return subIfdOffset;
    }

    @Override
    public final ByteBuffer getPixelBuffer() {
        return pixelBuffer;
    }

    /**
     * This is a slice of the mapped strip when uncompressed, a heap buffer of decoded bytes in rw
     * mode, or a read-only mapping of the temporary file otherwise.
     */
    private ByteBuffer pixelBuffer;

    /**
     * An IFD is a 2-byte entry count followed by 12-byte entries; at offset 1000 the entries start
     * at 1002, 1014, 1026 and so on. After the tag read, the position sits at the type, so the
     * relative reads fill type, count and value in order. Type 3 values are read as shorts, types
     * 4 and 5 as ints, and other types give -1. A count above one reads a second value straight
     * after the first. Returns null if the tag is absent.
     */
    protected final IfdEntry findIfdEntry(int offset, int tag) {
        IfdEntry ifdEntry = new IfdEntry();
        int i, entries, entryOffset = offset;
        entries = readShortAt(entryOffset);
        entryOffset += 2;
        int entryTag;
        for (i=0; i<entries; i++) {
            entryTag = readShortAt(entryOffset);
            if (entryTag == tag) {
                ifdEntry.setTag(tag);
                ifdEntry.setType(readNextShort());
                ifdEntry.setCount(readNextInt());
                int value = ifdEntry.getType() == 0x0003 ? readNextShort() :
                        ifdEntry.getType() == 0x0004 || ifdEntry.getType() == 0x0005 ? readNextInt() : -1;
                ifdEntry.setValue(value);
                if (ifdEntry.getCount() > 1) {
                    int value2 = ifdEntry.getType() == 0x0003 ? readNextShort() :
                            ifdEntry.getType() == 0x0004 ? readNextInt(): -1;
                    ifdEntry.setValue2(value2);
                }
                return ifdEntry;
            } else {
                entryOffset += 12;
            }
        }
        return null;
    }

    /**
     * The tag read leaves the position just past the tag, so the writes overwrite type, count and
     * value in place without moving other entries. A type 3 value writes only two bytes of the
     * 4-byte field, and an absent tag writes nothing.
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
     * For a changed decoded strip, tags 259, 279 and 273 are pointed at an uncompressed strip
     * placed at the old end of file, the metadata edits are forced to disk, and the pixel array is
     * appended there; the compressed strip stays in place. Uncompressed files need only force,
     * because their sample writes already went into the mapping.
     */
    @Override
    public void close() {
        if (hasselbladCompressed) {
            if (dirty) {
                IfdEntry ifdEntry = findIfdEntry(mainIfdOffset, 259);
                ifdEntry.setValue(compression); // 1
                writeIfdEntry(mainIfdOffset, ifdEntry, 259);
                IfdEntry ifdEntry2 = findIfdEntry(mainIfdOffset, 279);
                ifdEntry2.setValue(pixelBuffer.capacity()); // uncompressed
                writeIfdEntry(mainIfdOffset, ifdEntry2, 279);
                IfdEntry ifdEntry3 = findIfdEntry(mainIfdOffset, 273);
                ifdEntry3.setValue(mappedBuffer.capacity()); // the larger decoded strip goes at the end of the file
                writeIfdEntry(mainIfdOffset, ifdEntry3, 273);
                mappedBuffer.force();
                try {
                    seek(mappedBuffer.capacity());
                    pixelBuffer.rewind();
                    write(pixelBuffer.array());
                } catch (IOException e) {
                    throw sneakyThrow(e);
                }
            } else if (readOnly && tempAccess != null) {
                try {
                    tempAccess.close();
                } catch (IOException e) {
                    throw sneakyThrow(e);
                }
            }
        } else {
            mappedBuffer.force();
        }
        try {
            super.close();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Passes the buffer and levels to the transform, copies the returned buffer into the pixel
     * buffer from position 0, and marks the file dirty.
     */
    private void applyTransform() {
        if (transform != null) {
            ByteBuffer buffer =
                    transform.correct(pixelBuffer, this.whiteLevel, this.blackLevel);
            pixelBuffer.rewind();
            pixelBuffer.put(buffer);
            dirty = true;
        }
    }

    @Override
    // Runs the transform with the current white and black levels over the
    // pixel buffer. Only in read/write mode, otherwise it does nothing.
    public final void applyTransformIfWritable() {
        // Skipping read-only files matters because their pixel buffer is a read-only mapping, so a
        // put into it would fail.
        if (!readOnly && transform != null) {
            ByteBuffer buffer =
                    transform.correct(pixelBuffer, this.whiteLevel, this.blackLevel);
            pixelBuffer.rewind();
            pixelBuffer.put(buffer);
            dirty = true;
        }
    }

    /**
     * Works like close but keeps the file open and writes the decoded strip back at its original
     * offset, so tag 273 is left unchanged. The file is first resized to stripOffset plus the
     * decoded size (for example 2000 + 96,000,000), and anything after the old strip is
     * overwritten or cut.
     */
    private void flushChanges() {
        if (hasselbladCompressed) {
            if (dirty) {
                IfdEntry ifdEntry = findIfdEntry(mainIfdOffset, 259);
                ifdEntry.setValue(this.compression); // 1
                writeIfdEntry(mainIfdOffset, ifdEntry, 259);
                IfdEntry ifdEntry2 = findIfdEntry(mainIfdOffset, 279);
                ifdEntry2.setValue(pixelBuffer.capacity()); // uncompressed
                writeIfdEntry(mainIfdOffset, ifdEntry2, 279);
                mappedBuffer.force();
                try {
                    setLength(stripOffset + pixelBuffer.capacity());
                    seek(stripOffset);
                    pixelBuffer.rewind();
                    write(pixelBuffer.array());
                } catch (IOException e) {
                    throw sneakyThrow(e);
                }
            } else if (readOnly && tempAccess != null) {
                try {
                    tempAccess.close();
                } catch (IOException e) {
                    throw sneakyThrow(e);
                }
            }
        } else {
            mappedBuffer.force();
        }
    }

    /**
     * Swaps each byte pair in place, so 12 34 becomes 34 12, turning 16-bit samples between byte
     * orders. mark and reset step back to overwrite the pair just read, and the position ends at
     * the end of the buffer.
     */
    private void swapByteOrder() {
        pixelBuffer.rewind();
        for (int i=0; i<pixelBuffer.capacity(); i=i+2) {
            pixelBuffer.mark();
            byte b1 = pixelBuffer.get();
            byte b2 = pixelBuffer.get();
            pixelBuffer.reset();
            pixelBuffer.put(b2);
            pixelBuffer.put(b1);
        }
    }

    @Override
    public final void rewindPixels() {
        pixelBuffer.rewind();
    }

    /**
     * Reads one 16-bit sample in the buffer's byte order. A non-negative offset is a byte offset,
     * so sample n sits at 2n, and it does not move the position. A negative offset reads at the
     * position and advances it by two, unless preserveOffset is false, in which case mark and
     * reset put the position back.
     */
    @Override
    public final char readCharAt(int offset, boolean preserveOffset) {
        if (!preserveOffset) pixelBuffer.mark();
        char c = offset >= 0 ? pixelBuffer.getChar(offset) : pixelBuffer.getChar();
        if (!preserveOffset) pixelBuffer.reset();
        return c;
    }

    /**
     * Mirrors readCharAt for writes and sets dirty, which close checks for decoded strips.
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

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site and the cast is erased, so the
        // checked exception passes through unchanged. The return type only lets callers write
        // throw sneakyThrow(e); the method never returns.
        throw (T) thrown;
    }

}
