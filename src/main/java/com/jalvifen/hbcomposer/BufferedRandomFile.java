/*
 * Wraps a RandomAccessFile with an 8192-byte read-ahead buffer and rethrows each IOException
 * unchecked. Byte reads, skips and line reads are served from the buffer, which is refilled at the
 * file pointer. While buffered bytes sit ahead of that pointer, `position` holds the logical
 * offset. Writes and typed reads first call resetBuffer, which seeks back to that offset and drops
 * the buffer, so buffered and direct access can be mixed. A line that ended in a carriage return
 * is remembered across calls so one following line feed is swallowed.
 */
package com.jalvifen.hbcomposer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public class BufferedRandomFile {
	/**
	 * A read request at least this large, made while the buffer is empty, skips the buffer.
	 */
	private static final int BUFFER_SIZE = 8192;
	/**
	 * Initial capacity of the StringBuilder used when a line spans more than one buffer fill.
	 */
	private static int LINE_CAPACITY = 80;
	
	private RandomAccessFile file;
	/**
	 * Logical read offset while buffered bytes sit ahead of the file pointer; null when the file
	 * pointer itself is the current offset, as after construction, seek or resetBuffer.
	 */
	private Long position;
	private byte[] buffer;
	/**
	 * Bytes from bufferOffset up to this count are unread; bufferOffset >= bufferLength means the
	 * buffer must be refilled before reading.
	 */
	private int bufferLength;
	private int bufferOffset;
	private int bufferCapacity;
	/**
	 * File offset where the current buffer contents start, used by the line readers to turn
	 * bufferOffset back into a file offset.
	 */
	private long bufferFileOffset;
	/**
	 * Set when a line ended with a carriage return, so the next read, skip or line read drops one
	 * line feed if it comes first, joining a CR LF pair split across calls.
	 */
	private boolean skipLineFeed;
	
	public BufferedRandomFile(String fullPath, String mode) {
		this(fullPath != null ? new File(fullPath) : null, mode);
	}
	
	public BufferedRandomFile(File file, String mode) {
		try {
			this.file = new RandomAccessFile(file, mode);
			this.position = null;
			this.bufferCapacity = BUFFER_SIZE;
			this.buffer = new byte[bufferCapacity];
		} catch (IOException ex) {
			// Declared to return RuntimeException so callers can write throw, letting the compiler
			// treat the catch block as ending the method while the original IOException propagates
			// unchanged.
			throw sneakyThrow(ex);
		}
	}
	
	private FileDescriptor getFileDescriptor() {
		try {
			return file.getFD();
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	private int read() {
		// Refills while the buffer is exhausted and returns -1 once a refill adds nothing.
		while (bufferOffset >= bufferLength) {
			fillBuffer();
			if (bufferOffset >= bufferLength)
				return -1;
		}
		// A pending line feed is dropped and reading starts over, which may refill again.
		if (skipLineFeed) {
			skipLineFeed = false;
			if ((char) (buffer[bufferOffset]) == '\n') {
				bufferOffset++;
				return read();
			}
		}
		byte b = buffer[bufferOffset++];
		position++;
		return b;
	}
	
	/**
	 * Copies from at most one buffer fill, so it may return fewer than len bytes; readInto loops
	 * over it.
	 */
	private int readBuffered(byte[] b, int off, int len) {
		try {
			if (bufferOffset >= bufferLength) {
				// A 10000-byte request with the buffer empty reads straight into the caller's
				// array and clears position, since the file pointer is then exact. A 100-byte
				// request instead fills 8192 bytes and copies 100. A pending line feed must be
				// checked in the buffer, so that case never bypasses it.
				if (len >= buffer.length && !skipLineFeed) {
					position = null;
					return file.read(b, off, len);
				}
				fillBuffer();
			}
			if (bufferOffset >= bufferLength)
				return -1;
			if (skipLineFeed) {
				skipLineFeed = false;
				if ((char) (buffer[bufferOffset]) == '\n') {
					bufferOffset++;
					if (bufferOffset >= bufferLength)
						fillBuffer();
					if (bufferOffset >= bufferLength)
						return -1;
				}
			}
			int n = Math.min(len, bufferLength - bufferOffset);
			for (int i = 0; i < n; i++)
				b[off + i] = buffer[bufferOffset + i];
			bufferOffset += n;
			position += n;
			return n;
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	/**
	 * Reads until len bytes arrive or a read hits end of file, returning the count, or -1 when
	 * nothing could be read.
	 */
	final public int readInto(byte[] b, int off, int len) {
		// The last test catches int overflow of off + len, which would otherwise pass the length
		// check as a negative sum.
		if (0 <= off && 0 <= len && off + len <= b.length && off + len >= 0) {
			if (len == 0)
				return 0;
			else {
				int n, n1;
				if ((n = readBuffered(b, off, len)) <= 0)
					return(n);
				while (n < len && (n1 = readBuffered(b, off + n, len - n)) > 0)
					n += n1;
				return(n);
			}
		} else
			throw new IndexOutOfBoundsException();
	}
	
	final public int readInto(byte[] b) {
		return readInto(b, 0, b.length);
	}
	
	private void readFully(byte[] b) {
		try {
			resetBuffer();
			file.readFully(b);
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	private void readFully(byte[] b, int off, int len) {
		try {
			resetBuffer();
			file.readFully(b, off, len);
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	/**
	 * Skips up to n bytes through the buffer, refilling as it goes. Example: n = 10000 right after
	 * an 8192-byte fill moves bufferOffset to the end with 1808 left, refills, then advances 1808
	 * into the new fill.
	 */
	private int skipBytes(int n) {
		if (n < 0L) {
			throw new IllegalArgumentException("skip value is negative");
		}
		int i;
		for (i = n; i > 0;) {
			if (bufferOffset >= bufferLength)
				fillBuffer();
			if (bufferOffset >= bufferLength)
				break;
			if (skipLineFeed) {
				skipLineFeed = false;
				if ((char) (buffer[bufferOffset]) == '\n') {
					bufferOffset++;
				}
			}
			long diff = bufferLength - bufferOffset;
			if (i <= diff) {
				bufferOffset += i;
				i = 0;
				break;
			} else {
				i -= diff;
				bufferOffset = bufferLength;
			}
		}
		// i holds the bytes still unskipped, so n - i is the count skipped, less than n only at
		// end of file.
		i = n - i;
		position += i;
		return i;
	}
	
	private void writeSingleByte(int b) {
		try {
			resetBuffer();
			file.write(b);
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	/**
	 * Resetting first makes the bytes land at the logical offset rather than after data already
	 * read ahead.
	 */
	final public void write(byte[] b) {
		try {
			resetBuffer();
			file.write(b, 0, b.length);
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	final public void write(byte[] b, int off, int len) {
		try {
			resetBuffer();
			file.write(b, off, len);
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	/**
	 * Falls back to the file pointer when no buffered data is ahead of it.
	 */
	private long getPosition() {
		try {
			if (position == null)
				return file.getFilePointer();
			else
				return position;
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	final public void seek(long pos) {
		try {
			// Clearing position before resetBuffer keeps it from seeking back to the old logical
			// offset; the buffer is simply dropped.
			position = null;
			resetBuffer();
			file.seek(pos);
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	private long length() {
		try {
			return file.length();
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	private void setLength(long newLength) {
		try {
			// Buffered bytes are dropped only when shrinking, since they may lie past the new end.
			if (newLength < file.length())
				resetBuffer();
			file.setLength(newLength);
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	public void close() {
		try {
			file.close();
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	private boolean readBoolean() {
		try {
			resetBuffer();
			return file.readBoolean();
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	private byte readByte() {
		try {
			resetBuffer();
			return file.readByte();
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	private int readUnsignedByte() {
		try {
			resetBuffer();
			return file.readUnsignedByte();
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	private short readShort() {
		try {
			resetBuffer();
			return file.readShort();
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	private int readUnsignedShort() {
		try {
			resetBuffer();
			return file.readUnsignedShort();
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	private char readChar() {
		try {
			resetBuffer();
			return file.readChar();
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	private int readInt() {
		try {
			resetBuffer();
			return file.readInt();
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	private long readLong() {
		try {
			resetBuffer();
			return file.readLong();
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	private float readFloat() {
		try {
			resetBuffer();
			return file.readFloat();
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	private double readDouble() {
		try {
			resetBuffer();
			return file.readDouble();
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	/**
	 * Returns the next line decoded as ISO-8859-1, one char per byte, without its CR, LF or CR LF
	 * terminator, or null at end of file when no text was gathered.
	 */
	private String readLine(boolean decode) {
		StringBuilder input = null;
		int c = -1;
		boolean eol = false;
		boolean removeEol = false;
		boolean previousWasCR = skipLineFeed;
		while (!eol) {
			if (bufferOffset >= bufferLength)
				fillBuffer();
			if (bufferOffset >= bufferLength) {
				eol = true;
				break;
			}
			// Drops a line feed left over from a carriage return that ended the previous line.
			if (previousWasCR && (char) (buffer[bufferOffset]) == '\n')
				bufferOffset++;
			skipLineFeed = false;
			previousWasCR = false;
			int startOffset = bufferOffset;
			int i;
			// If no CR or LF is found, this fill's text is appended and the buffer refilled.
			for (i = bufferOffset; i < bufferLength; i++) {
				if ((char) (c = buffer[i]) == '\n' || (char) (c) == '\r') {
					eol = true;
					break;
				}
			}
			bufferOffset = i;
			String token;
			if (eol) {
				if (input == null)
					token = new String(
							buffer,
							startOffset,
							bufferOffset - startOffset, StandardCharsets.ISO_8859_1);
				else {
					input.append(new String(
							buffer,
							startOffset,
							bufferOffset - startOffset, StandardCharsets.ISO_8859_1));
					token = input.toString();
				}
				bufferOffset++;
				// After a CR the next byte is peeked, refilling if the CR was the last buffered
				// byte, to see whether it forms a CR LF pair; skipLineFeed still consumes that LF
				// on the next read.
				if ((char) (c) == '\r') {
					skipLineFeed = true;
					if (bufferOffset >= bufferLength)
						fillBuffer();
					if ((char) (buffer[bufferOffset]) == '\n')
						removeEol = true;
				}
				// Example: a fill starting at file offset 100 holding "ab\r\n" reaches here with
				// bufferOffset 3 and removeEol true, so position becomes 104, just past the LF.
				position = bufferFileOffset + bufferOffset + (removeEol ? 1 : 0);
				return token;
			} else {
				if (input == null)
					input = new StringBuilder(LINE_CAPACITY);
				input.append(new String(buffer,
						startOffset,
						bufferOffset - startOffset,
						StandardCharsets.ISO_8859_1));
			}
		}
		// Text left at end of file without a terminator is still returned.
		if (input != null && input.length() > 0) {
			return input.toString();
		} else {
			return null;
		}
	}

	/**
	 * Same line reading as readLine, with a terminator detected by the scan stopping before
	 * bufferLength rather than by a flag.
	 */
	private String readLineLocal() {
		int j;
		StringBuilder input = null;
		boolean eol = false;
		boolean removeEol = false;
		boolean previousWasCR = skipLineFeed;
		while (!eol) {
			// delay filling buffer
			// until here in case the caller doesn't read beyond buffer
			if (bufferOffset >= bufferLength)
				fillBuffer();
			// If buffer is still empty, then bail
			if (bufferOffset >= bufferLength) {
				eol = true;
				break;
			}
			// Skip line feed if we have a pending CR from previous
			// call, then reset flag
			if (previousWasCR && (char) (buffer[bufferOffset]) == '\n')
				bufferOffset++;
			skipLineFeed = false;
			previousWasCR = false;
			// loop looking for either CR or LF or end of array
			int startOffset = bufferOffset;
			for (j = bufferOffset; j < bufferLength; j++) {
				if ((char) (buffer[j]) == '\n' ||
						(char) (buffer[j]) == '\r') {
					break;
				}
			}
			bufferOffset = j;
			// Did we reach the end of the buffer (not EOF)?
			// if so, we need to push the data we have
			// to the buffer and keep going.
			String token;
			if (j < bufferLength) {
				eol = true;
				if (input == null)
					token = new String(buffer, startOffset, j - startOffset, StandardCharsets.ISO_8859_1);
				else {
					input.append(new String(buffer, startOffset, j - startOffset, StandardCharsets.ISO_8859_1));
					token = input.toString();
				}
				bufferOffset++;
				if ((char) (buffer[j]) == '\r') {
					skipLineFeed = true;
					if (bufferOffset >= bufferLength)
						fillBuffer();
					if ((char) (buffer[bufferOffset]) == '\n')
						removeEol = true;
				}
				position = bufferFileOffset + bufferOffset + (removeEol ? 1 : 0);
				return token;
			} else {
				if (input == null)
					input = new StringBuilder(LINE_CAPACITY);
				input.append(new String(buffer, startOffset, j - startOffset, StandardCharsets.ISO_8859_1));
			}
		}
		if (input != null && input.length() > 0) {
			return input.toString();
		} else {
			return null;
		}
	}
	
	/**
	 * Reads the next block at the file pointer and records its start in bufferFileOffset and
	 * position. bufferOffset is reset to 0 only when bytes arrived; at end of file both counters
	 * stay as they were, which callers detect by re-checking bufferOffset >= bufferLength.
	 */
	private void fillBuffer() {
		try {
			bufferFileOffset = file.getFilePointer();
			position = bufferFileOffset;
			byte[] tempBuffer = new byte[bufferCapacity];
			int n;
			if ((n = file.read(tempBuffer)) > 0) {
				bufferLength = n;
				bufferOffset = 0;
			}
			for (int i = 0; i < tempBuffer.length; i++)
				buffer[i] = tempBuffer[i];
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	private String readUTF() {
		try {
			resetBuffer();
			return file.readUTF();
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	private void writeBoolean(boolean v) {
		try {
			resetBuffer();
			file.writeBoolean(v);
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	private void writeByte(int v) {
		try {
			resetBuffer();
			file.writeByte(v);
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	private void writeShort(int v) {
		try {
			resetBuffer();
			file.writeShort(v);
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	private void writeChar(int v) {
		try {
			resetBuffer();
			file.writeChar(v);
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	private void writeInt(int v) {
		try {
			resetBuffer();
			file.writeInt(v);
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	private void writeLong(long v) {
		try {
			resetBuffer();
			file.writeLong(v);
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	private void writeFloat(float v) {
		try {
			resetBuffer();
			file.writeFloat(v);
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	private void writeDouble(double v) {
		try {
			resetBuffer();
			file.writeDouble(v);
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	private void writeBytes(String s) {
		try {
			resetBuffer();
			file.writeBytes(s);
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	private void writeChars(String s) {
		try {
			resetBuffer();
			file.writeChars(s);
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	private void writeUTF(String str) {
		try {
			resetBuffer();
			file.writeUTF(str);
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	/**
	 * Moves the file pointer back from the read-ahead end to the logical offset and empties the
	 * buffer. Each write and typed read calls it first, so it acts where the caller expects.
	 */
	private void resetBuffer() {
		try {
			if (position != null) {
				file.seek(position);
				position = null;
			}
			bufferLength = 0;
			bufferOffset = 0;
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
