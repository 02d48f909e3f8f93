/*
 * Wraps a RandomAccessFile so that byte-array reads and line reads go through an 8192-byte
 * read-ahead buffer, while typed reads, writes, seek and truncation act on the file directly.
 * Because the buffer reads ahead, the file pointer can run past the caller's place;
 * logicalPosition then holds that place, and null means the file pointer itself is the place.
 * Direct operations first call syncToFile, which seeks back to the logical position and empties
 * the buffer, so they start where buffered reading stopped and the next buffered read refills from
 * there. A CR that ends a line sets pendingCarriageReturn so a following LF is dropped by the next
 * buffered read. Checked I/O exceptions escape unwrapped through rethrow.
 */
package com.jalvifen.hbcomposer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

// RandomAccessFile wrapper with a read buffer and a logical read position
public class BufferedRandomFile {
    /**
     * Size of each read-ahead block; a request at least this long that finds the buffer empty goes
     * straight to the file instead.
     */
    private static final int BUFFER_SIZE = 8192;  // Buffer size (8 KB)
    /**
     * Starting capacity of the StringBuilder made only when a line runs past the end of a buffered
     * block.
     */
    private static int LINE_CAPACITY = 80;

    private RandomAccessFile file;
    /**
     * The caller's place in the file, or null when the file pointer is that place. It is non-null
     * whenever the buffer holds unread bytes, since fillBuffer sets it and syncToFile empties the
     * buffer.
     */
    private Long logicalPosition;
    private byte[] buffer;
    private int bufferPos;          // Current buffer position
    private int bufferLength;       // Actual valid bytes in buffer
    private long bufferStart;       // File offset where buffer starts
    /**
     * Set to BUFFER_SIZE by the constructor; fillBuffer reads at most this many bytes per block.
     */
    private int bufferSize;
    /**
     * Set when a line ended in CR; the next buffered read drops a leading LF so CRLF counts as one
     * terminator, and clears the flag whether or not a LF was there.
     */
    private boolean pendingCarriageReturn;

    /**
     * Converts the name to a File and delegates; a null name is passed on as a null File.
     */
    public BufferedRandomFile(String name, String mode) {
        this(name != null ? new File(name) : null, mode);
    }

    /**
     * Opens the file in the given RandomAccessFile mode; any failure, such as
     * FileNotFoundException, propagates as is through rethrow. Positions come from the file
     * pointer until the first buffered read.
     */
    public BufferedRandomFile(File file, String mode) {
        try {
            this.file = new RandomAccessFile(file, mode);
            logicalPosition = null;
            this.bufferSize = BUFFER_SIZE;
            buffer = new byte[bufferSize];
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private FileDescriptor getFileDescriptor() {
        try {
            return file.getFD();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Returns the next buffered byte, refilling as needed, or -1 at end of file, and advances the
     * logical position by one. It loops because dropping a pending LF can use up the last byte of
     * a block.
     */
    private int readOneByte() {
        while (true) {
            if (bufferPos >= bufferLength) {
                fillBuffer();
                if (bufferPos >= bufferLength) {
                    return -1;
                }
            }
            if (pendingCarriageReturn) {
                pendingCarriageReturn = false;
                if ((char) buffer[bufferPos] == '\n') {
                    ++bufferPos;
                    continue;
                }
            }
            byte result = buffer[bufferPos++];
            logicalPosition = logicalPosition + 1;
            return result;
        }
    }

    /**
     * Copies at most one block's worth into b and returns the count, or -1 at end of file; read
     * calls it repeatedly to fill a request. Example: 100 unread bytes and len 500 copies and
     * returns 100.
     */
    private int readChunk(byte b[], int off, int len) {
        try {
            if (bufferPos >= bufferLength) {
                // A large read on an empty buffer skips the copy, so read(b, 0, 10000) with
                // nothing buffered reads straight into b; logicalPosition is cleared because the
                // file pointer is then the caller's place. A pending CR forces the buffered path
                // so its LF can be dropped.
                if (len >= buffer.length) {
                    if (!pendingCarriageReturn) {
                        logicalPosition = null;
                        return file.read(b, off, len);
                    }
                }
                fillBuffer();
            }
            if (bufferPos >= bufferLength) {
                return -1;
            }
            if (pendingCarriageReturn) {
                pendingCarriageReturn = false;
                if ((char) buffer[bufferPos] == '\n') {
                    ++bufferPos;
                    // Dropping the LF may empty the block, so refill once more before copying.
                    if (bufferPos >= bufferLength) {
                        fillBuffer();
                    }
                    if (bufferPos >= bufferLength) {
                        return -1;
                    }
                }
            }
            int available = bufferLength - bufferPos;
            int count = Math.min(len, available);
            for (int i = 0; i < count; ++i) {
                b[off + i] = buffer[bufferPos + i];
            }
            bufferPos += count;
            logicalPosition = logicalPosition + count;
            return count;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Fills b from off by calling readChunk until len bytes arrive or a call returns 0 or -1, and
     * returns the total. Example: 8000 bytes left in the buffer and len 10000 gives 8000 from the
     * buffer, then a refill supplies the other 2000. Bad off or len throws
     * IndexOutOfBoundsException before anything is read.
     */
    public final int read(byte[] b, int off, int len) {
        int ret;
        // Data is stored from index off of b
        if (off >= 0 && len >= 0 && len <= b.length - off) {
            // A zero-length request returns 0 even at end of file, without touching the buffer.
            if (len == 0) {
                return 0;
            }
            // -1 comes back only when the first chunk hits end of file; a later short result just
            // ends the loop.
            if ((ret = readChunk(b, off, len)) <= 0) {
                return ret;
            }
            int sumReturns = ret;
            while (sumReturns < len && (ret = readChunk(b, off + sumReturns, len - sumReturns)) > 0) {
                sumReturns += ret;
            }
            return sumReturns;
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    public final int read(byte b[]) {
        return read(b, 0, b.length);
    }

    /**
     * syncToFile puts the file pointer at the logical position first, so these bytes follow what
     * buffered reads already returned.
     */
    private void readFully(byte b[]) {
        try {
            syncToFile();
            file.readFully(b);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private void readFully(byte b[], int off, int len) {
        try {
            syncToFile();
            file.readFully(b, off, len);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Skips up to n bytes within the buffered stream
    private int skipBuffered(int n) {
        if (n < 0) {
            throw new IllegalArgumentException("skip value is negative");
        }
        // Each pass skips within the current block. Example: n 10000 with a full 8192-byte block
        // unread skips 8192, leaves toSkip 1808, then refills and skips the rest.
        int toSkip = n;
        long availableInBuffer;
        while (toSkip > 0) {
            if (bufferPos >= bufferLength) {  // Need to refill buffer
                fillBuffer();
            }
            if (bufferPos >= bufferLength) {  // End of file
                break;
            }
            // Skip the LF of a pending CRLF
            if (pendingCarriageReturn) {
                pendingCarriageReturn = false;
                if ((char) buffer[bufferPos] == '\n') {
                    ++bufferPos;
                }
            }
            availableInBuffer = bufferLength - bufferPos;
            if (toSkip <= availableInBuffer) {  // We can skip entirely within buffer
                bufferPos += toSkip;
                toSkip = 0;
                break;
            } else {  // Skip what's available in buffer and continue
                toSkip = (int) (toSkip - availableInBuffer);
                bufferPos = bufferLength;
            }
        }
        int skipped = n - toSkip;
        logicalPosition = logicalPosition + skipped;  // Update logical position
        return skipped;
    }

    // DataInput/DataOutput methods (delegate to internal RandomAccessFile)

    private void writeOneByte(int b) {
        // Writes at the logical position; syncToFile also empties the buffer so later buffered
        // reads refill and see the new bytes rather than the old block.
        try {
            syncToFile();
            file.write(b);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public final void write(byte[] b) {
        try {
            syncToFile();
            file.write(b, 0, b.length);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public final void write(byte[] b, int off, int len) {
        try {
            syncToFile();
            file.write(b, off, len);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * The logical position while buffered reading is ahead of the file pointer, otherwise the file
     * pointer itself.
     */
    private long getPosition() { try { return (logicalPosition == null) ? file.getFilePointer() : logicalPosition; } catch (Throwable t) { throw rethrow(t); } }

    /**
     * Clearing logicalPosition first makes syncToFile only empty the buffer instead of seeking
     * back to the old place before the new seek.
     */
    public final void seek(long pos) {
        try {
            logicalPosition = null;
            syncToFile();
            file.seek(pos);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public final long length() {
        try { return file.length(); } catch (Throwable t) { throw rethrow(t); }
    }

    /**
     * Syncs only when shrinking, so no buffered bytes past the new end survive; growing the file
     * leaves the buffer and logical position as they are.
     */
    private void setLength(long newLength) {
        try {
            if (newLength < file.length()) {  // Sync before truncating
                syncToFile();
            }
            file.setLength(newLength);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public void close() {
        try {
            file.close();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Like the other typed reads here, this reads the file directly after syncToFile; the next
     * buffered read then refills from the moved file pointer.
     */
    private boolean readBoolean() {
        try {
            syncToFile();
            return file.readBoolean();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private byte readByte() {
        try {
            syncToFile();
            return file.readByte();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private int readUnsignedByte() {
        try {
            syncToFile();
            return file.readUnsignedByte();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private short readShort() {
        try {
            syncToFile();
            return file.readShort();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private int readUnsignedShort() {
        try {
            syncToFile();
            return file.readUnsignedShort();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private char readChar() {
        try {
            syncToFile();
            return file.readChar();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private int readInt() {
        try {
            syncToFile();
            return file.readInt();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private long readLong() {
        try {
            syncToFile();
            return file.readLong();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private float readFloat() {
        try {
            syncToFile();
            return file.readFloat();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private double readDouble() {
        try {
            syncToFile();
            return file.readDouble();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Returns the next line decoded as ISO-8859-1 without its CR or LF, or null at end of file
     * when nothing was collected; a final line with no terminator is still returned. The scan runs
     * block by block, gathering partial lines in a StringBuilder.
     */
    private String readLine(boolean raw) {
        StringBuilder sb = null;
        boolean lastCharWasCR = pendingCarriageReturn;
        while (true) {
            if (bufferPos >= bufferLength) {
                fillBuffer();
            }
            if (bufferPos >= bufferLength) {
                // End of file - return accumulated line or null
                return (sb != null && sb.length() > 0) ? sb.toString() : null;
            }
            // Skip the LF of a CRLF left over from the previous line
            if (lastCharWasCR && (char) buffer[bufferPos] == '\n') {
                ++bufferPos;
            }
            // Both flags drop after the first pass, so only a LF right after the earlier CR is
            // skipped; later blocks of the same line are scanned as they are.
            pendingCarriageReturn = false;
            lastCharWasCR = false;
            // Find line terminator
            int start = bufferPos;
            int end = start;
            boolean foundNewline = false;
            byte b = 0;
            while (end < bufferLength) {
                b = buffer[end];
                if ((char) b == '\n' || (char) b == '\r') {
                    foundNewline = true;
                    break;
                }
                ++end;
            }
            bufferPos = end;
            if (foundNewline) {
                // Extract line content (ISO-8859-1)
                String line;
                if (sb == null) {
                    line = new String(buffer, start, end - start, StandardCharsets.ISO_8859_1);
                } else {
                    sb.append(new String(buffer, start, end - start, StandardCharsets.ISO_8859_1));
                    line = sb.toString();
                }
                // Consume line terminator
                ++bufferPos;
                int logicalSkip = 0;
                // Handle CR-LF sequence: the LF counts in the logical position and is skipped on the next read
                if ((char) b == '\r') {
                    pendingCarriageReturn = true;
                    // A CR at the very end of a block needs a refill before the next byte can be
                    // checked.
                    if (bufferPos >= bufferLength) {
                        fillBuffer();
                    }
                    if ((char) buffer[bufferPos] == '\n') {
                        ++logicalSkip;
                    }
                }
                // Example: block "ab\r\ncd" at bufferStart 0 gives line "ab" and bufferPos 3; byte
                // 3 is LF, so logicalPosition becomes 4, the offset of 'c', and the next read
                // drops the LF.
                logicalPosition = bufferStart + bufferPos + logicalSkip;
                return line;
            }
            // Line continues in next buffer
            if (sb == null) {
                sb = new StringBuilder(LINE_CAPACITY);
            }
            // No terminator in this block: keep its text and loop to refill; at end of file the
            // collected text is returned.
            sb.append(new String(buffer, start, end - start, StandardCharsets.ISO_8859_1));
        }
    }

    /**
     * Same scan as readLine(boolean): ISO-8859-1 text up to CR or LF, null at end of file, CRLF
     * handled through pendingCarriageReturn.
     */
    private String readLine() {
        StringBuilder sb = null;
        boolean lastCharWasCR = pendingCarriageReturn;
        while (true) {
            if (bufferPos >= bufferLength) {
                fillBuffer();
            }
            if (bufferPos >= bufferLength) {
                // End of file - return accumulated line or null
                return (sb != null && sb.length() > 0) ? sb.toString() : null;
            }
            // Skip the LF of a CRLF left over from the previous line
            if (lastCharWasCR && (char) buffer[bufferPos] == '\n') {
                ++bufferPos;
            }
            pendingCarriageReturn = false;
            lastCharWasCR = false;
            // Find line terminator
            int start = bufferPos;
            int end = start;
            boolean foundNewline = false;
            byte b = 0;
            while (end < bufferLength) {
                b = buffer[end];
                if ((char) b == '\n' || (char) b == '\r') {
                    foundNewline = true;
                    break;
                }
                ++end;
            }
            bufferPos = end;
            if (foundNewline) {
                // Extract line content (ISO-8859-1)
                String line;
                if (sb == null) {
                    line = new String(buffer, start, end - start, StandardCharsets.ISO_8859_1);
                } else {
                    sb.append(new String(buffer, start, end - start, StandardCharsets.ISO_8859_1));
                    line = sb.toString();
                }
                // Consume line terminator
                ++bufferPos;
                int logicalSkip = 0;
                // Handle CR-LF sequence: the LF counts in the logical position and is skipped on the next read
                if ((char) b == '\r') {
                    pendingCarriageReturn = true;
                    if (bufferPos >= bufferLength) {
                        fillBuffer();
                    }
                    if ((char) buffer[bufferPos] == '\n') {
                        ++logicalSkip;
                    }
                }
                logicalPosition = bufferStart + bufferPos + logicalSkip;
                return line;
            }
            // Line continues in next buffer
            if (sb == null) {
                sb = new StringBuilder(LINE_CAPACITY);
            }
            sb.append(new String(buffer, start, end - start, StandardCharsets.ISO_8859_1));
        }
    }

    /**
     * Loads the next block from the file pointer, setting bufferStart and logicalPosition to that
     * offset first. At end of file read returns -1 and bufferLength and bufferPos keep their
     * values, so callers see the end because bufferPos >= bufferLength still holds.
     */
    private void fillBuffer() {
        try {
            bufferStart = file.getFilePointer();
            logicalPosition = bufferStart;
            byte[] chunk = new byte[bufferSize];
            int bytesRead = 0;
            if ((bytesRead = file.read(chunk)) > 0) {
                bufferLength = bytesRead;
                bufferPos = 0;
            }
            for (int i = 0; i < chunk.length; ++i) {
                buffer[i] = chunk[i];
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private String readUTF() {
        try {
            syncToFile();
            return file.readUTF();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private void writeBoolean(boolean v) {
        try {
            syncToFile();
            file.writeBoolean(v);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private void writeByte(int v) {
        try {
            syncToFile();
            file.writeByte(v);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private void writeShort(int v) {
        try {
            syncToFile();
            file.writeShort(v);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private void writeChar(int v) {
        try {
            syncToFile();
            file.writeChar(v);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private void writeInt(int v) {
        try {
            syncToFile();
            file.writeInt(v);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private void writeLong(long v) {
        try {
            syncToFile();
            file.writeLong(v);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private void writeFloat(float v) {
        try {
            syncToFile();
            file.writeFloat(v);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private void writeDouble(double v) {
        try {
            syncToFile();
            file.writeDouble(v);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private void writeBytes(String s) {
        try {
            syncToFile();
            file.writeBytes(s);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private void writeChars(String s) {
        try {
            syncToFile();
            file.writeChars(s);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private void writeUTF(String str) {
        try {
            syncToFile();
            file.writeUTF(str);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Synchronize logical position to actual file position (internal only)
    private void syncToFile() {
        try {
            // The file pointer sits past the read-ahead block, so seek it back to the caller's
            // place. Example: after reading 100 bytes of an 8192-byte block from offset 0 the
            // pointer is at 8192 and this seeks to 100.
            if (logicalPosition != null) {
                file.seek(logicalPosition);
                logicalPosition = null;
            }
            // Emptied even when no seek was needed, since the direct operation that follows moves
            // the file pointer away from the block.
            bufferLength = bufferPos = 0;  // Invalidate buffer
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }
}
