/*
 * Reads a TIFF-structured raw file through the random-access file it extends. The constructor
 * detects byte order, follows the header to an IFD, and lets readSubIfdOffset pick the image IFD.
 * It then reads the size, strip and compression entries and loads the strip into imageData,
 * decoding it when compression is 7. Callers read and write 16-bit chars in imageData through the
 * ImageAccess methods, which set modified. On close, a modified buffer is written back, either in
 * place or appended with its IFD entries rewritten to mark it uncompressed.
 */
package com.jalvifen.hbcomposer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// ----------------------------------------------------------------------------
// ----------------------------------------------------------------------------
// CLASS: HasselbladRawFile extends BufferedRandomFile implements ImageAccess
// ----------------------------------------------------------------------------
// ----------------------------------------------------------------------------
public class HasselbladRawFile extends BufferedRandomFile implements ImageAccess {

    /**
     * Offset of the IFD chosen by readSubIfdOffset; close reads and rewrites its entries.
     */
    private int ifdOffset = 0;
    private int firstIfdOffset = 0;
    /**
     * Where the image strip starts in the file; after close appends a decoded strip, it holds the
     * old file length.
     */
    private int stripOffset = 0;
    /**
     * Bytes in the strip as stored, until loadImage replaces it for compression 7 with the decoded
     * size.
     */
    private int stripByteCount = 0;
    private int imageWidth = 0;
    private int imageHeight = 0;
    private int bitsPerSample = 0;
    private int compression = 0;
    /**
     * Byte order for every multi-byte read and write of file structures; set by readByteOrder
     * before any other read.
     */
    private boolean littleEndian = true;
    /**
     * Set by putChar; tells close whether the buffer must be written back.
     */
    private boolean modified = false;
    private ByteBuffer imageData;
    private BufferedImage image;
    /**
     * File length at open; it bounds the strip check and is the offset at which close appends a
     * decoded strip.
     */
    private final long fileLength;

    public HasselbladRawFile(String inputFilePath, String mode) {
        super(inputFilePath, mode);
        // fileLength must be set before initialize, because loadImage checks the strip range
        // against it.
        this.fileLength = new File(inputFilePath).length();
        // initialize calls readSubIfdOffset, so a subclass override runs before the subclass
        // constructor body and must not rely on the subclass's own fields.
        initialize();
    }

    public HasselbladRawFile(File file, String mode) {
        super(file, mode);
        this.fileLength = file.length();
        initialize();
    }

    // ------------------------------------------------------------------------
    // initialize
    // ------------------------------------------------------------------------
    private void initialize() {
        // Byte order must be known first, because loadImage reads every header value through
        // readShort and readInt.
        readByteOrder();
        loadImage();
    }

    // ------------------------------------------------------------------------
    // getStripOffset
    // ------------------------------------------------------------------------
    private long getStripOffset() {
        return this.stripOffset;
    }

    // ------------------------------------------------------------------------
    // getStripByteCount
    // ------------------------------------------------------------------------
    @Override
    public final int getStripByteCount() {
        return this.stripByteCount;
    }

    // ------------------------------------------------------------------------
    // isLittleEndian
    // ------------------------------------------------------------------------
    private boolean isLittleEndian() {
        return this.littleEndian;
    }

    // ------------------------------------------------------------------------
    // getWidth
    // ------------------------------------------------------------------------
    @Override
    public final int getWidth() {
        return this.imageWidth;
    }

    // ------------------------------------------------------------------------
    // getHeight
    // ------------------------------------------------------------------------
    @Override
    public final int getHeight() {
        return this.imageHeight;
    }

    // ------------------------------------------------------------------------
    // getBitsPerSample
    // ------------------------------------------------------------------------
    @Override
    public final int getBitsPerSample() {
        return this.bitsPerSample;
    }

    // ------------------------------------------------------------------------
    // getCompression
    // ------------------------------------------------------------------------
    private int getCompression() {
        return this.compression;
    }

    // ------------------------------------------------------------------------
    // readShort
    // ------------------------------------------------------------------------
    private int readShort(int offset) {
        // read the next 2 bytes and return a number
        int value;
        // A negative offset reads at the current file position, which lets readNextShort and
        // readIfdEntry walk consecutive fields. For example, bytes 34 12 give 0x1234 in little
        // endian and 0x3412 in big endian.
        byte[] buffer = new byte[2];
        if (offset >= 0)
            seek(offset);
        readInto(buffer, 0, 2);

        if (littleEndian) {
            // read 2 bytes
            value = (buffer[1] & 0xFF) << 8;
            value |= (buffer[0] & 0xFF);
        } else {
            value = (buffer[0] & 0xFF) << 8;
            value |= (buffer[1] & 0xFF);
        }
        return value;
    }

    // ------------------------------------------------------------------------
    // writeShort
    // ------------------------------------------------------------------------
    private void writeShort(int offset, int value) {
        // Encodes the low 16 bits of value in the file byte order and writes them at the current
        // file position; 0x1234 becomes 34 12 when little endian.
        byte[] buffer = new byte[2];
        if (littleEndian) {
            // write 2 bytes
            buffer[0] = (byte)(value & 0xFF);
            buffer[1] = (byte)((value >> 8) & 0xFF);
        } else {
            buffer[0] = (byte)((value >> 8) & 0xFF);
            buffer[1] = (byte)(value & 0xFF);
        }
        write(buffer, 0, 2);
    }

    // ------------------------------------------------------------------------
    // readInt
    // ------------------------------------------------------------------------
    private int readInt(int offset) {

        // Uses the same positioning rule as readShort. Each & 0xFF stops sign extension of a byte,
        // so bytes FF 00 00 00 read little endian give 255, not -1.
        byte[] buffer = new byte[4];
        int value;
        if (offset >= 0)
            seek(offset);
        readInto(buffer, 0, 4);

        if (littleEndian) {
            // read 4 bytes
            value = (buffer[3] & 0xFF) << 24;
            value |= (buffer[2] & 0xFF) << 16;
            value |= (buffer[1] & 0xFF) << 8;
            value |= (buffer[0] & 0xFF);
        } else {
            value = (buffer[0] & 0xFF) << 24;
            value |= (buffer[1] & 0xFF) << 16;
            value |= (buffer[2] & 0xFF) << 8;
            value |= (buffer[3] & 0xFF);
        }
        return value;
    }

    // ------------------------------------------------------------------------
    // writeInt
    // ------------------------------------------------------------------------
    private void writeInt(int offset, int value) {
        // Splits value into four bytes in file order and writes them at the current file position;
        // 0x12345678 is written 78 56 34 12 when little endian and 12 34 56 78 otherwise.
        byte[] buffer = new byte[4];
        if (littleEndian) {
            // write 4 bytes
            buffer[0] = (byte)(value & 0xFF);
            buffer[1] = (byte)((value >> 8) & 0xFF);
            buffer[2] = (byte)((value >> 16) & 0xFF);
            buffer[3] = (byte)(value >>> 24);
        } else {
            buffer[0] = (byte)(value >>> 24);
            buffer[1] = (byte)((value >> 16) & 0xFF);
            buffer[2] = (byte)((value >> 8) & 0xFF);
            buffer[3] = (byte)(value & 0xFF);
        }
        write(buffer, 0, 4);
    }
    // ------------------------------------------------------------------------
    // readNextShort
    // ------------------------------------------------------------------------

    private int readNextShort() {
        return readShort(-1);
    }

    // ------------------------------------------------------------------------
    // writeNextShort
    // ------------------------------------------------------------------------
    private void writeNextShort(int value) {
        // Writes two bytes at the current position, which is where writeIfdEntry needs them after
        // its tag read has left the file just past the tag id.
        byte[] buffer = new byte[2];
        if (littleEndian) {
            // write 2 bytes
            buffer[0] = (byte)(value & 0xFF);
            buffer[1] = (byte)((value >> 8) & 0xFF);
        } else {
            buffer[0] = (byte)((value >> 8) & 0xFF);
            buffer[1] = (byte)(value & 0xFF);
        }
        write(buffer, 0, 2);
    }

    // ------------------------------------------------------------------------
    // readNextInt
    // ------------------------------------------------------------------------
    public final int readNextInt() {
        return readInt(-1);
    }

    // ------------------------------------------------------------------------
    // writeNextInt
    // ------------------------------------------------------------------------
    private void writeNextInt(int value) {
        // Writes four bytes at the current position in file byte order; writeIfdEntry uses it for
        // an entry's count and for a LONG value.
        byte[] buffer = new byte[4];
        if (littleEndian) {
            // write 4 bytes
            buffer[0] = (byte)(value & 0xFF);
            buffer[1] = (byte)((value >> 8) & 0xFF);
            buffer[2] = (byte)((value >> 16) & 0xFF);
            buffer[3] = (byte)(value >>> 24);
        } else {
            buffer[0] = (byte)(value >>> 24);
            buffer[1] = (byte)((value >> 16) & 0xFF);
            buffer[2] = (byte)((value >> 8) & 0xFF);
            buffer[3] = (byte)(value & 0xFF);
        }
        write(buffer, 0, 4);
    }

    // ------------------------------------------------------------------------
    // readByteOrder
    // ------------------------------------------------------------------------
    private void readByteOrder() {
        // The mark is read while littleEndian still holds its default, which does no harm because
        // 0x4949 reads the same in either order. Any other mark selects big endian.
        int alignCheck = readShort(0);
        // 18761 = 0x4949 ("II"), little endian byte order mark
        this.littleEndian = (alignCheck == 18761);
    }

    // ------------------------------------------------------------------------
    // loadImage
    // ------------------------------------------------------------------------
    private void loadImage() {
        // read tiff initial offset
        this.firstIfdOffset = readInt(4);

        // read ifd offset
        this.ifdOffset = readSubIfdOffset(firstIfdOffset);

        // read image width
        imageWidth = readIfdEntry(this.ifdOffset,TAG_IMAGE_WIDTH).value;
        // read image height
        this.imageHeight = readIfdEntry(ifdOffset ,TAG_IMAGE_LENGTH).value;
        // read strip offset
        this.stripOffset = readIfdEntry(ifdOffset ,TAG_STRIP_OFFSETS ).value;
        // read strip byte count
        this.stripByteCount = readIfdEntry(ifdOffset ,TAG_STRIP_BYTE_COUNTS ).value;
        // read bits per sample
        this.bitsPerSample = readIfdEntry(ifdOffset ,TAG_BITS_PER_SAMPLE).value;
        // read compression
        this.compression = readIfdEntry(ifdOffset ,TAG_COMPRESSION).value;
        // The sum is taken as a long, so a large offset plus count cannot wrap. Offset
        // 2,000,000,000 with count 500,000,000 gives 2,500,000,000 for the comparison instead of a
        // negative int.
        if (stripOffset < 0 || stripByteCount < 0
                || (long) stripOffset + stripByteCount > fileLength) {
            throw new IllegalStateException("Invalid strip offset or byte count");
        }
        // The whole strip is read into memory as one array of stripByteCount bytes.
        seek(stripOffset);
        // read strip
        byte[] stripData = new byte[stripByteCount];
        readInto(stripData);
        // create buffer 
        if (this.compression == 1){
            // Compression 1 is uncompressed: the strip bytes themselves become the image buffer,
            // ordered like the file so getChar reads samples correctly.
            this.imageData = ByteBuffer.wrap(stripData).order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        }else if(this.compression == 7){
            // Decoded size is rows x columns x whole bytes per sample; 100 x 50 at 16 bits gives
            // 100 x 50 x 2 = 10,000 bytes. Multiplying in long lets the check below catch sizes
            // past Integer.MAX_VALUE.
            long decodedSize = ((long) imageHeight * imageWidth) * (bitsPerSample / 8);
            if (imageHeight < 0 || imageWidth < 0 || bitsPerSample < 0
                    || decodedSize > Integer.MAX_VALUE) {
                throw new IllegalStateException("Invalid image dimensions");
            }
            // stripByteCount must hold the decoded size before decodeCompressed runs, because that
            // method passes it to the decoder. From here on it no longer matches the file's entry.
            stripByteCount = (int) decodedSize;  
                // The decoded buffer is read little endian whatever the file's byte order.
                this.imageData = decodeCompressed(ByteBuffer.wrap(stripData)).order(ByteOrder.LITTLE_ENDIAN); 
        }

        // Leaves the buffer at position 0, so the first getChar reads the first sample.
        this.imageData.rewind();
    }

    // ------------------------------------------------------------------------
    // decodeCompressed
    // ------------------------------------------------------------------------
    private ByteBuffer decodeCompressed(ByteBuffer strip) {
        // Uses a new decoder on each call and gives it the compressed strip plus the expected
        // output size held in stripByteCount. The returned array becomes the image buffer.
        HasselbladJPEGDecoder decoder = new HasselbladJPEGDecoder();
        return ByteBuffer.wrap(decoder.decodeRAWImage(strip, stripByteCount));
    }

    // ------------------------------------------------------------------------
    // readSubIfdOffset
    // ------------------------------------------------------------------------
    protected int readSubIfdOffset(int offset) {
        // Default IFD choice is the value of the SubIFDs entry in the IFD at offset, or -1 when
        // there is none. Subclasses override this to choose among several subIFDs.
        return findTagValue(offset, TAG_SUB_IFDS);
    }

    // ------------------------------------------------------------------------
    // getImageBuffer
    // ------------------------------------------------------------------------
    @Override
    public final ByteBuffer getImageBuffer() {
        // Returns the field itself, so its position is shared with getChar, putChar and
        // rewindImage.
        return this.imageData;
    }

    // ------------------------------------------------------------------------
    // findTagValue
    // ------------------------------------------------------------------------
    protected final int findTagValue(int offset, int tagId) {

        // An IFD is a 2-byte entry count followed by 12-byte entries of tag (2), type (2), count
        // (4) and value or offset (4). With a count of 3, the entries start at offset+2, offset+14
        // and offset+26.
        int position = offset;
        int numberOfEntries = readShort(position);
        position += 2;
        for(int i = 0; i < numberOfEntries; i++) {
            int entryTagId = readShort(position);
            if (entryTagId == tagId) {
                // Returns the raw 4-byte value field read as an int, whatever the entry type.
                return readInt(position + 8);
            }
            position += 12;
        }
        // -1 marks a tag not found in this IFD.
        return -1;
    }
     // ------------------------------------------------------------------------
     // readIFDEntry
     // ------------------------------------------------------------------------
     private CropBounds readIfdEntry(int offset, int tagId) {    

         // Scans like findTagValue but decodes the matching entry into a CropBounds; returns null
         // when the tag is absent.
         int position = offset;
         CropBounds data = null;
         int numberOfEntries = readShort(position);
         position += 2;
         for(int i = 0; i < numberOfEntries; i++){
              
              int entryTagId = readShort(position);
              if (entryTagId == tagId) {
                 // readShort(position) has left the file just past the tag id, so the reads below
                 // take type, count and value in sequence.
                 data = new CropBounds();
                 data.tag = tagId;
                 // read data type
                 data.type = readShort(-1);
                 // read data count
                 data.count = readInt(-1);
                 // Type 3 (SHORT) reads two value bytes, type 4 (LONG) reads four, and any other
                 // type gets -1.
                 if (data.type == 3) {
                    data.value = readShort(-1);
                 }else if (data.type == 4) {
                    data.value = readInt(-1);
                 }else {
                    data.value = -1;
                 }
                 return data;
              }           
              position += 12;
         } 
         return data;
     }
    
     /**
      * Overwrites, in place, the type, count and value of the entry with the given tag in the IFD
      * at offset. The tag read leaves the file right after the tag id, and writing resumes there.
      * A SHORT writes only two value bytes and leaves the other two as they were. If the tag is
      * absent, nothing is written.
      */
     private void writeIfdEntry(int offset, CropBounds data, int tag) {
          int position = offset;
          int numberOfEntries = readShort(position);
          position += 2;
          for(int i = 0; i < numberOfEntries; i++){
                int entryTagId = readShort(position);
                if (entryTagId == tag) {
                    writeNextShort(data.type);
                    writeNextInt(data.count);
                    switch(data.type){
                        case 3:                                         
                            writeNextShort(data.value);
                        break;
                        case 4:                                         
                            writeNextInt(data.value);
                        break;
                        default:
                            writeNextInt(-1);
                        break;
                    }                                                  
                    return;
                 }           
                 position += 12;
         }   
     }
    
    /**
     * For a modified decoded strip, sets compression to 1, the byte count to the buffer capacity
     * and the strip offset to the file length at open, then appends the buffer there. A modified
     * uncompressed strip is the same size as when it was read, so it goes back over its original
     * bytes. The file is closed through super.close in every case.
     */
    @Override
    public void close(){
        // commits changes to file and closes it
        if (modified && this.compression == 7) {
              // set new compression val
              this.compression = 1;
              // read compression IFD entry
              CropBounds data = readIfdEntry(this.ifdOffset, TAG_COMPRESSION);
              // set new compression value
              data.value = 1;
              // update data in file
              writeIfdEntry(this.ifdOffset, data, TAG_COMPRESSION);
              // read strip byte count IFD entry
              data = readIfdEntry(this.ifdOffset, TAG_STRIP_BYTE_COUNTS);
              // set new strip byte count value
              data.value = imageData.capacity();
              // update data in file
              writeIfdEntry(this.ifdOffset, data, TAG_STRIP_BYTE_COUNTS);
              // read strip offset IFD entry
              data = readIfdEntry(this.ifdOffset, TAG_STRIP_OFFSETS);
              // the larger strip goes to the end of the file, so what follows the old one stays
              this.stripOffset = (int) this.fileLength;
              data.value = this.stripOffset;
              // update data in file
              writeIfdEntry(this.ifdOffset, data, TAG_STRIP_OFFSETS);
            
              // seek strip
              seek(this.stripOffset);  
              // rewind decompressed buffer
              this.imageData.rewind();

              // array() gives the full backing array, so every byte of capacity is written
              // whatever the buffer position.
              write(this.imageData.array());

        } else if (modified) {
              // write the edited strip back in place
              seek(this.stripOffset);
              write(this.imageData.array());
        }
        super.close();
    }

    /**
     * Always returns null; no processor is applied here.
     */
    @Override
    public final Double applyProcessorIfWritable() {
        return null;
    }

     // ------------------------------------------------------------------------
     // fillBuffer
     // ------------------------------------------------------------------------
     private void fillBuffer() {
          // Does the same IFD rewrite as close for a modified decoded strip, but writes the buffer
          // at the original strip offset and leaves the offset entry unchanged.
          if (modified && this.compression == 7) {
              // set new compression val
              this.compression = 1;
              // read compression IFD entry
              CropBounds data = readIfdEntry(this.ifdOffset, TAG_COMPRESSION);
              // set new compression value
              data.value = 1;
              // update data in file
              writeIfdEntry(this.ifdOffset, data, TAG_COMPRESSION);
              // read strip byte count IFD entry
              data = readIfdEntry(this.ifdOffset, TAG_STRIP_BYTE_COUNTS);
              // set new strip byte count value
              data.value = imageData.capacity();
              // update data in file
              writeIfdEntry(this.ifdOffset, data, TAG_STRIP_BYTE_COUNTS);

              // seek strip
              seek(this.stripOffset);
              // rewind decompressed buffer
              this.imageData.rewind();
              // write buffer
              write(this.imageData.array());
          }
     }

    /**
     * Resets the buffer position to 0, so the next getChar or putChar starts at the first sample.
     */
    @Override
    public final void rewindImage() {
       this.imageData.rewind();
    }

    /**
     * Reads two bytes at the buffer's current position in the buffer's byte order. When
     * persistPosition is false, mark and reset restore the position, so repeated calls return the
     * same char.
     */
    @Override
    public final char getChar(int offset, boolean persistPosition) {
        if (!persistPosition) this.imageData.mark();
        char ch = this.imageData.getChar();
        if (!persistPosition) this.imageData.reset();
        return ch;
    }

    /**
     * Writes two bytes at the current buffer position and restores that position unless
     * persistPosition is true. It sets modified so that close writes the buffer back to the file.
     */
    @Override
    public final void putChar(int offset, char value, boolean persistPosition) {
        if (!persistPosition) this.imageData.mark();
        this.imageData.putChar(value);
        if (!persistPosition) this.imageData.reset();

        modified = true;
    }

    /**
     * Delegates to the three-argument form with offset -1.
     */
    @Override
    public final char getChar(boolean persistPosition) {
        return getChar(-1, persistPosition);
    }

   /**
    * Delegates to the three-argument form with offset -1.
    */
   @Override
   public final void putChar(char value, boolean persistPosition) {
       putChar(-1, value, persistPosition);
   } 

}
