package com.jalvifen.hbcomposer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * <p>A {@code BufferedRandomAccessFile} is similar to a {@link
 * RandomAccessFile}, with the addition of an internal buffer and
 * synchronized methods to avoid conflicts.</p>
 */
public class BufferedRandomAccessFile {
  private static final int BUFFER_SIZE = 8192;
  private static int defaultLineCapacity = 80;
  private RandomAccessFile file;
  /**
   * Null means the underlying file's pointer is the logical position. Otherwise the buffer has
   * read ahead, and this holds the position the caller has actually reached.
   */
  private Long filePointer;
  /** Buffer keeps bytes from the file. */
  private byte[] buffer;
  /** Number of valid bytes in the buffer. 0 <= bufferLimit */
  private int bufferLimit;
  /**
   * Buffer position, i.e. next byte to read/write. 0 <= bufferPos
   * <= bufferLimit
   */
  private int bufferPos;
  /** Capacity of the buffer */
  private int bufferCapacity;
  /** Position of start of the buffer in the file; 0 <= bufferStartPos */
  private long bufferStartPos;
  /** Whether an LF right after a previously read CR should be skipped. */
  private boolean skipLeadingLf;

  /**
   * Creates a {@code BufferedRandomAccessFile}, i.e. a {@link
   * RandomAccessFile} with internal buffering, given the pathname.
   *
   * @param pathname a pathname
   * @param mode accepted values are {@code "r"}, {@code "rw"},
   *        {@code "rws"} or {@code "rwd"}
   * @throws FileNotFoundException if the file does not exist or can't
   *         be read
   */
  public BufferedRandomAccessFile(String pathname, String mode)
          throws FileNotFoundException {
    // A null pathname becomes a null File, which RandomAccessFile rejects with
    // NullPointerException.
    this((pathname != null) ? (new File(pathname)) : null, mode);
  }

  /**
   * Creates a {@code BufferedRandomAccessFile}, i.e. a {@link
   * RandomAccessFile} with internal buffering, given the file.
   *
   * @param file a file
   * @param mode accepted values are {@code "r"}, {@code "rw"},
   *        {@code "rws"} or {@code "rwd"}
   * @throws FileNotFoundException if the file does not exist or can't
   *         be read
   */
  public BufferedRandomAccessFile(File file, String mode)
          throws FileNotFoundException {
    this.file = new RandomAccessFile(file, mode);
    // There is no read-ahead yet, so the underlying file pointer is authoritative.
    filePointer = null;
    bufferCapacity = BUFFER_SIZE;
    buffer = new byte[bufferCapacity];
  }

  /**
   * Provides access to the {@link FileDescriptor} representing this
   * file. This can be passed to {@code FileInputStream} for read-only
   * access.
   *
   * @return the {@code FileDescriptor} of this file object
   * @throws IOException if this method has failed
   */
  public final FileDescriptor getFileDescriptor() throws IOException {
    return file.getFD();
  }

  /**
   * Reads a single byte as a zero-extended {@code int} from this file,
   * or -1 if the end of the file has been reached.
   *
   * @return the available byte or -1
   * @throws IOException if I/O has failed
   */
  public synchronized int read() throws IOException {
    // The loop repeats only after dropping an LF that follows a CR ended by readLine.
    while (true) {
      if (bufferPos >= bufferLimit) {
        fillBuffer();
        if (bufferPos >= bufferLimit) {
          return -1;
        }
      }
      if (skipLeadingLf) {
        skipLeadingLf = false;
        // filePointer is not advanced for the dropped LF, because readLine already counted it when
        // it saw that LF.
        if ((char) buffer[bufferPos] == '\n') {
          ++bufferPos;
          continue;
        }
      }
      byte b = buffer[bufferPos++];
      ++filePointer;
      // The mask makes byte 0xFF return 255 rather than -1, keeping -1 free to mean end of file.
      return b & 0xFF;
    }
  }

  /**
   * Copies at most what remains of one buffer load and returns -1 at end of file. The caller loops
   * for more.
   */
  private int readFromBuffer(byte b[], int off, int len)
          throws IOException {
    if (bufferPos >= bufferLimit) {
      // A large read with an empty buffer goes straight to the file, avoiding a copy. The file
      // pointer is then authoritative again, hence the null. A pending LF forces buffering so it
      // can be inspected.
      if (len >= buffer.length && !skipLeadingLf) {
        filePointer = null;
        return file.read(b, off, len);
      }
      fillBuffer();
    }
    if (bufferPos >= bufferLimit) {
      return -1;
    }
    if (skipLeadingLf) {
      skipLeadingLf = false;
      if ((char) buffer[bufferPos] == '\n') {
        ++bufferPos;
        // Dropping the LF can empty the buffer, so it is refilled before copying.
        if (bufferPos >= bufferLimit) {
          fillBuffer();
        }
        if (bufferPos >= bufferLimit) {
          return -1;
        }
      }
    }
    int cpLen = Math.min(len, bufferLimit - bufferPos);
    for (int i = 0; i < cpLen; ++i) {
      b[off + i] = buffer[bufferPos + i];
    }
    bufferPos += cpLen;
    filePointer += cpLen;
    return cpLen;
  }

  /**
   * Reads up to {@code len} bytes of {@code data} in {@code b}
   * starting at offset {@code off}. This returns the actual number of
   * read bytes or -1 if the end of the file has been reached.
   *
   * @param b a byte array
   * @param off the start offset of the bytes to read
   * @param len the maximum number of read bytes
   * @return the number of read bytes or -1
   * @throws IndexOutOfBoundsException if {@code len} and {@code off}
   *         do not point to a valid section within {@code b}
   * @throws IOException if I/O has failed
   */
  public synchronized int read(byte b[], int off, int len)
          throws IOException {
    // The off + len < 0 test catches int overflow when both values are large.
    if (off < 0 || off > b.length || len < 0 || off + len > b.length
            || off + len < 0) {
      throw new IndexOutOfBoundsException();
    }
    if (len == 0) {
      return 0;
    }
    int size = readFromBuffer(b, off, len);
    if (size <= 0) {
      return size;
    }
    // A short count from one buffer load is not end of file, so reading continues until len bytes
    // arrive or -1 is returned.
    while (size < len) {
      int size2 = readFromBuffer(b, off + size, len - size);
      if (size2 <= 0) {
        break;
      }
      size += size2;
    }
    return size;
  }

  /**
   * Reads up to {@code b.length} bytes of {@code data} in {@code b}.
   * This returns the actual number of read bytes or -1 if the end of
   * the file has been reached.
   *
   * @param b a byte array
   * @return the number of read bytes or -1
   * @throws IOException if I/O has failed
   */
  public synchronized int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  /**
   * Reads data from the file into {@code b}, blocking until {@code
   * b.length} bytes of data has been read or the end of the file has
   * been reached.
   *
   * @param b a byte array
   * @throws IOException if I/O has failed
   */
  public final synchronized void readFully(byte[] b) throws IOException {
    // Like every unbuffered call, this first moves the file to the logical position and drops the
    // buffer. It then sees the bytes just after those already returned by buffered reads.
    syncPosition();
    file.readFully(b);
  }

  /**
   * Reads data from the file into {@code b}, blocking until {@code
   * len} bytes of data has been read starting at the specified offset
   * {@code off} or the end of the file has been reached.
   *
   * @param b a byte array
   * @param off the start offset of the bytes to read
   * @param len the number of bytes to read
   * @throws IOException if I/O has failed
   */
  public final synchronized void readFully(byte[] b, int off, int len)
          throws IOException {
    syncPosition();
    file.readFully(b, off, len);
  }

  /**
   * Attempts to skip the specified number of bytes into the current
   * file, if possible. This returns the actual forward movement.
   * Note that if this method returns 0, you should assume that the
   * end of the file has been reached.
   *
   * @param n the number of bytes to skip
   * @return the actual number of skipped bytes
   * @throws IllegalArgumentException if the requested number of bytes
   *         to skip is negative
   * @throws IOException if I/O has failed
   */
  public synchronized int skipBytes(int n) throws IOException {
    if (n < 0) {
      throw new IllegalArgumentException("skip value is negative");
    }
    if (n == 0) {
      return 0;
    }
    int toBeSkipped = n;
    while (toBeSkipped > 0) {
      if (bufferPos >= bufferLimit) {
        fillBuffer();
      }
      if (bufferPos >= bufferLimit) {
        break;
      }
      // A pending LF after a CR is dropped without counting toward n.
      if (skipLeadingLf) {
        skipLeadingLf = false;
        if ((char) buffer[bufferPos] == '\n') {
          ++bufferPos;
        }
      }
      // For example, with 100 bytes left in the buffer and n = 8292, one refill is needed: 100
      // bytes are consumed here and 8192 from the next load.
      long bufferLen = bufferLimit - bufferPos;
      if (toBeSkipped <= bufferLen) {
        bufferPos += toBeSkipped;
        toBeSkipped = 0;
        break;
      }
      toBeSkipped -= bufferLen;
      bufferPos = bufferLimit;
    }
    n -= toBeSkipped;
    filePointer = bufferStartPos + bufferPos;
    return n;
  }

  /**
   * Writes the specified byte to this file.
   *
   * @param b the byte to be written
   * @throws IOException if I/O has failed
   */
  public synchronized void write(int b) throws IOException {
    syncPosition();
    file.write(b);
  }

  /**
   * Writes all bytes from {@code b} to this file.
   *
   * @param b a byte array
   * @throws IOException if I/O has failed
   */
  public synchronized void write(byte[] b) throws IOException {
    syncPosition();
    file.write(b, 0, b.length);
  }

  /**
   * Writes {@code len} bytes from {@code b}, starting at offset
   * {@code off} to this file.
   *
   * @param b a byte array
   * @param off the start offset of the bytes to write
   * @param len the number of bytes to write
   * @throws IOException if I/O has failed
   */
  public synchronized void write(byte[] b, int off, int len)
          throws IOException {
    syncPosition();
    file.write(b, off, len);
  }

  /**
   * Returns the current offset in this file.
   *
   * @return the current file offset
   * @throws IOException if I/O has failed
   */
  public synchronized long getFilePointer() throws IOException {
    if (filePointer == null) {
      return file.getFilePointer();
    }
    return filePointer;
  }

  /**
   * Sets the file-pointer offset, measured from the beginning of this
   * file, at which the next read or write occurs.
   *
   * @param pos the target position
   * @throws IOException if I/O has failed
   */
  public synchronized void seek(long pos) throws IOException {
    // Clearing filePointer first makes syncPosition skip its own seek and only drop the buffer;
    // the seek below then sets the position.
    filePointer = null;
    syncPosition();
    file.seek(pos);
  }

  /**
   * Returns the length of this file.
   *
   * @return the length in bytes of the file
   * @throws IOException if I/O has failed
   */
  public synchronized long length() throws IOException {
    return file.length();
  }

  /**
   * Sets the length of this file.
   *
   * @param newLength the desired length of the file
   * @throws IOException if I/O has failed
   */
  public synchronized void setLength(long newLength) throws IOException {
    // Only shrinking can cut off buffered bytes, so only then is the buffer dropped and the
    // position synced.
    if (newLength < file.length()) {
      syncPosition();
    }
    file.setLength(newLength);
  }

  /**
   * Closes this file.
   *
   * @throws IOException if I/O has failed
   */
  public void close() throws IOException {
    file.close();
  }

  /* (non-Javadoc)
   * @see java.io.RandomAccessFile#readBoolean()
   */
  public final synchronized boolean readBoolean() throws IOException {
    syncPosition();
    return file.readBoolean();
  }

  /* (non-Javadoc)
   * @see java.io.RandomAccessFile#readByte()
   */
  public final synchronized byte readByte() throws IOException {
    syncPosition();
    return file.readByte();
  }

  /* (non-Javadoc)
   * @see java.io.RandomAccessFile#readUnsignedByte()
   */
  public final synchronized int readUnsignedByte() throws IOException {
    syncPosition();
    return file.readUnsignedByte();
  }

  /* (non-Javadoc)
   * @see java.io.RandomAccessFile#readShort()
   */
  public final synchronized short readShort() throws IOException {
    syncPosition();
    return file.readShort();
  }

  /* (non-Javadoc)
   * @see java.io.RandomAccessFile#readUnsignedShort()
   */
  public final synchronized int readUnsignedShort() throws IOException {
    syncPosition();
    return file.readUnsignedShort();
  }

  /* (non-Javadoc)
   * @see java.io.RandomAccessFile#readChar()
   */
  public final synchronized char readChar() throws IOException {
    syncPosition();
    return file.readChar();
  }

  /* (non-Javadoc)
   * @see java.io.RandomAccessFile#readInt()
   */
  public final synchronized int readInt() throws IOException {
    syncPosition();
    return file.readInt();
  }

  /* (non-Javadoc)
   * @see java.io.RandomAccessFile#readLong()
   */
  public final synchronized long readLong() throws IOException {
    syncPosition();
    return file.readLong();
  }

  /* (non-Javadoc)
   * @see java.io.RandomAccessFile#readFloat()
   */
  public final synchronized float readFloat() throws IOException {
    syncPosition();
    return file.readFloat();
  }

  /* (non-Javadoc)
   * @see java.io.RandomAccessFile#readDouble()
   */
  public final synchronized double readDouble() throws IOException {
    syncPosition();
    return file.readDouble();
  }

  /**
   * Reads the next line, ending at LF, CR or CR LF.
   *
   * @param ignoreLeadingLf {@code true} if the function has to
   *        ignore a leading LF, if any
   * @return the read line, without the next newline, i.e. not
   *         starting with newline, not ending with newline
   * @throws IOException if I/O has failed
   */
  public final synchronized String readLine(boolean ignoreLeadingLf) throws IOException {
    StringBuilder sb = null;
    int extraIncrement = 0;
    // An LF left pending by a previous CR, or an explicit request, drops one leading LF.
    boolean ignLeadingLf = ignoreLeadingLf || skipLeadingLf;
    while (true) {
      if (bufferPos >= bufferLimit) {
        fillBuffer();
      }
      if (bufferPos >= bufferLimit) {
        // At end of file, a final line without a terminator is still returned. An empty remainder
        // returns null.
        if (sb != null && sb.length() > 0) {
          return sb.toString();
        }
        return null;
      }
      boolean eol = false;
      byte c = 0;
      int i;
      if (ignLeadingLf && (char) buffer[bufferPos] == '\n') {
        ++bufferPos;
      }
      skipLeadingLf = false;
      ignLeadingLf = false;
      for (i = bufferPos; i < bufferLimit; i++) {
        c = buffer[i];
        if ((char) c == '\n' || (char) c == '\r') {
          eol = true;
          break;
        }
      }
      int startPos = bufferPos;
      bufferPos = i;
      if (eol) {
        String str;
        if (sb == null) {
          // ISO-8859-1 maps each byte to exactly one char, so bytes convert one-to-one with no
          // decoding errors.
          str = new String(buffer, startPos, i - startPos,
                  StandardCharsets.ISO_8859_1);
        } else {
          sb.append(new String(buffer, startPos,
                  i - startPos,
                  StandardCharsets.ISO_8859_1));
          str = sb.toString();
        }
        ++bufferPos;
        // A CR may be followed by an LF. Peeking lets filePointer move past a CR LF pair, while
        // skipLeadingLf makes the next read drop that LF from the buffer.
        if ((char) c == '\r') {
          skipLeadingLf = true;
          // Also CR means EOL in "classic Mac" files, so no big deal.
          if (bufferPos >= bufferLimit) {
            fillBuffer();
          }
          if (bufferPos < bufferLimit && (char) buffer[bufferPos] == '\n') {
            extraIncrement = 1;
          }
        }
        // Example: the buffer starts at 8192 and holds "ab\r\n" at 0..3. bufferPos is 3 after the
        // CR, and extraIncrement is 1, so filePointer is 8196.
        filePointer = bufferStartPos + bufferPos + extraIncrement;
        return str;
      }
      if (sb == null) {
        // Reached only when a line runs past the end of the buffer; the parts are joined across
        // refills.
        sb = new StringBuilder(defaultLineCapacity);
      }
      sb.append(new String(buffer, startPos, i - startPos,
              StandardCharsets.ISO_8859_1));
    }
  }

  /**
   * Reads the next line without forcing a leading LF to be ignored.
   *
   * @return the read line, without the next newline, i.e. not
   *         starting with newline, not ending with newline
   * @throws IOException if I/O has failed
   */
  public synchronized String readLine() throws IOException {
    return readLine(false);
  }

  /**
   * Loads the next block from the file's current pointer and makes that the logical position. A
   * read returning no bytes leaves the buffer empty, so callers test bufferPos >= bufferLimit
   * afterwards.
   */
  private void fillBuffer() throws IOException {
    bufferStartPos = file.getFilePointer();
    filePointer = bufferStartPos;
    byte[] tempBuffer = new byte[bufferCapacity];
    int numBytes = file.read(tempBuffer);
    bufferLimit = Math.max(numBytes, 0);
    bufferPos = 0;
    for (int i = 0; i < tempBuffer.length; i++) {
      buffer[i] = tempBuffer[i];
    }
  }

  /**
   * Reads in a string that has been encoded using UTF8 modified
   * encoding. The number of bytes to read is described earlier in the
   * stream by two bytes.
   *
   * @return the string read from the file
   * @throws IOException if I/O has failed or the data isn't a valid
   *         UTF8 encoding of a string
   */
  public final synchronized String readUTF() throws IOException {
    syncPosition();
    return file.readUTF();
  }

  /* (non-Javadoc)
   * @see java.io.RandomAccessFile#writeBoolean(boolean)
   */
  public final synchronized void writeBoolean(boolean v) throws IOException {
    syncPosition();
    file.writeBoolean(v);
  }

  /* (non-Javadoc)
   * @see java.io.RandomAccessFile#writeByte(int)
   */
  public final synchronized void writeByte(int v) throws IOException {
    syncPosition();
    file.writeByte(v);
  }

  /* (non-Javadoc)
   * @see java.io.RandomAccessFile#writeShort(int)
   */
  public final synchronized void writeShort(int v) throws IOException {
    syncPosition();
    file.writeShort(v);
  }

  /* (non-Javadoc)
   * @see java.io.RandomAccessFile#writeChar(int)
   */
  public final synchronized void writeChar(int v) throws IOException {
    syncPosition();
    file.writeChar(v);
  }

  /* (non-Javadoc)
   * @see java.io.RandomAccessFile#writeInt(int)
   */
  public final synchronized void writeInt(int v) throws IOException {
    syncPosition();
    file.writeInt(v);
  }

  /* (non-Javadoc)
   * @see java.io.RandomAccessFile#writeLong(long)
   */
  public final synchronized void writeLong(long v) throws IOException {
    syncPosition();
    file.writeLong(v);
  }

  /* (non-Javadoc)
   * @see java.io.RandomAccessFile#writeFloat(float)
   */
  public final synchronized void writeFloat(float v) throws IOException {
    syncPosition();
    file.writeFloat(v);
  }

  /* (non-Javadoc)
   * @see java.io.RandomAccessFile#writeDouble(double)
   */
  public final synchronized void writeDouble(double v) throws IOException {
    syncPosition();
    file.writeDouble(v);
  }

  /* (non-Javadoc)
   * @see java.io.RandomAccessFile#writeBytes(String)
   */
  public final synchronized void writeBytes(String s) throws IOException {
    syncPosition();
    file.writeBytes(s);
  }

  /* (non-Javadoc)
   * @see java.io.RandomAccessFile#writeChars(String)
   */
  public final synchronized void writeChars(String s) throws IOException {
    syncPosition();
    file.writeChars(s);
  }

  /* (non-Javadoc)
   * @see java.io.RandomAccessFile#writeUTF(String)
   */
  public final synchronized void writeUTF(String str) throws IOException {
    syncPosition();
    file.writeUTF(str);
  }

  /**
   * Moves the underlying file to the logical position, if one is
   * pending, and discards the buffer and any pending LF skip.
   */
  private void syncPosition() throws IOException {
    // The underlying file is ahead of the logical position by the unread part of the buffer;
    // seeking back makes them agree.
    if (filePointer != null) {
      file.seek(filePointer);
      filePointer = null;
    }
    // Dropping the buffer forces the next buffered read to refill from the current position.
    bufferLimit = 0;
    bufferPos = 0;
    skipLeadingLf = false;
  }
}
