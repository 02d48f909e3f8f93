/*
 * Wraps a RandomAccessFile with an 8192-byte read buffer that serves byte reads, skips and line
 * reads, while typed reads and all writes go straight to the file. The buffer window (bufferStart,
 * bufferPos, bufferLength) and position are shared state, and position is the logical pointer,
 * which runs behind the file's real pointer once a buffered read has read ahead. Every typed read
 * and every write first calls resetBuffer, which seeks the file back to position and empties the
 * buffer, so the two kinds of access stay in step. Line reading accepts CR, LF and CR LF endings,
 * and skipLineFeed carries a pending LF skip from one call to the next. I/O exceptions come out
 * unchecked through sneakyThrow.
 */
package com.jalvifen.hbcomposer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public class BufferedRandomAccessFile {

	private RandomAccessFile file;

	/**
	 * Logical file pointer while buffered reads are in use; null means the RandomAccessFile's own
	 * pointer is already correct.
	 */
	private Long position;

	// These variables apply only for buffered read:

	private byte[] buffer;
	/**
	 * Bytes valid in buffer; bufferPos >= bufferLength means the buffer is exhausted and the next
	 * buffered read calls fillBuffer.
	 */
	private int bufferLength;
	private int bufferPos;
	private int bufferCapacity;
	/**
	 * File offset of buffer[0], so bufferStart + bufferPos is the logical position inside the
	 * buffer.
	 */
	private long bufferStart;
	/**
	 * Set after a line ends in CR (13), so that an LF (10) at the start of the next read is
	 * dropped as part of that CR LF pair.
	 */
	private boolean skipLineFeed;
	private static final int DEFAULT_BUFFER_SIZE = 8192;
	/**
	 * Initial StringBuilder capacity, used only when a line spans more than one buffer fill.
	 */
	private static int LINE_CAPACITY = 80;

	public BufferedRandomAccessFile(String name, String mode) {
		this(name != null ? new File(name) : null, mode);
	}

	/**
	 * Mode strings are those RandomAccessFile accepts; an open failure such as
	 * FileNotFoundException is rethrown unchecked.
	 */
	public BufferedRandomAccessFile(File file, String mode) {
		try {
			this.file = new RandomAccessFile(file, mode);
			position = null;
			bufferCapacity = DEFAULT_BUFFER_SIZE;
			buffer = new byte[DEFAULT_BUFFER_SIZE];
		} catch (Throwable $ex) {
			throw sneakyThrow($ex);
		}
	}

	private FileDescriptor getFileDescriptor() {
		try {
			return this.file.getFD();
		} catch (Throwable $ex) {
			throw sneakyThrow($ex);
		}
	}

	/**
	 * Returns the byte as a signed value from -128 to 127, or -1 at end of file. The loop runs at
	 * most twice, because skipLineFeed is cleared on the first pass, and on that pass an LF left
	 * over from a CR is consumed.
	 */
	private int readByteBuffered() {
		do {
			if (this.bufferPos >= this.bufferLength) {
				this.fillBuffer();
				if (this.bufferPos >= this.bufferLength)
					return -1;
			}

			if (!this.skipLineFeed)
				break;
			this.skipLineFeed = false;
			if (this.buffer[this.bufferPos] != 10)
				break;
			++this.bufferPos;
		} while (true);

		byte value = this.buffer[this.bufferPos++];
		this.position++;
		return value;
	}

	private int readFromBuffer(byte[] buff, int offset, int length) {
		try {
			if (this.bufferPos >= this.bufferLength) {
				// An empty buffer and a request of at least the buffer size (8192 bytes or more)
				// go straight into the caller's array. Position becomes null because the file
				// pointer is then exact. This path is not taken while an LF skip is pending, since
				// that byte must be checked first.
				if (length >= this.buffer.length && !this.skipLineFeed) {
					this.position = null;
					return this.file.read(buff, offset, length);
				}

				this.fillBuffer();
			}

			if (this.bufferPos >= this.bufferLength)
				return -1;
			if (this.skipLineFeed) {
				this.skipLineFeed = false;
				if (this.buffer[this.bufferPos] == 10) {
					++this.bufferPos;
					if ((this.bufferPos >= this.bufferLength))
						this.fillBuffer();
					if (this.bufferPos >= this.bufferLength)
						return -1;
				}
			}

			// A single call returns at most what is left in the buffer, so read loops to gather
			// the full length.
			int count = Math.min(length, this.bufferLength - this.bufferPos);

			for (int index = 0; index < count; ++index)
				buff[offset + index] = this.buffer[this.bufferPos + index];

			this.bufferPos += count;
			this.position += count;
			return count;
		} catch (Throwable $ex) {
			throw sneakyThrow($ex);
		}
	}

	/**
	 * Offset and length must not be negative and offset + length must not pass buff.length, else
	 * IndexOutOfBoundsException. Reads repeatedly until length bytes arrive or the file ends.
	 */
	public final int read(byte[] buff, int offset, int length) {
		// The last test catches int overflow: offset 10 and length Integer.MAX_VALUE wrap to a
		// negative sum, which would pass the <= buff.length test.
		if ((0 <= offset) && (length >= 0) && (length + offset) <= buff.length && (length + offset) >= 0) {
			if (length == 0)
				return 0;
			else {
				int total;
				// A first result of -1 is passed back, so end of file is reported as -1, not 0.
				if ((total = this.readFromBuffer(buff, offset, length)) <= 0)
					return total;
				int count;
				// Stops as soon as a read gives 0 or -1, and returns the bytes gathered so far.
				for (; total < length && (count = this.readFromBuffer(buff, total + offset, length - total)) > 0; total += count) {
				}
				return total;
			}
		} else {
			throw new IndexOutOfBoundsException();
		}
	}

	public final int read(byte[] buffer) {
		return this.read(buffer, 0, buffer.length);
	}

	private void readFully(byte[] buff) {
		try {
			this.resetBuffer();
			this.file.readFully(buff);
		} catch (Throwable $ex) {
			throw sneakyThrow($ex);
		}
	}

	private void readFully(byte[] buff, int offset, int length) {
		try {
			this.resetBuffer();
			this.file.readFully(buff, offset, length);
		} catch (Throwable $ex) {
			throw sneakyThrow($ex);
		}
	}

	/**
	 * Skips through the buffer and refills it as needed. Example: value 10000 with 8192 bytes
	 * buffered from bufferPos 0 leaves 1808 to skip, refills the buffer, then advances bufferPos
	 * by 1808. A result below value happens only at end of file.
	 */
	private int skipBytes(int value) {
		if ((value < 0L))
			throw new IllegalArgumentException("skip value is negative");
		int remaining = value;

		while (remaining > 0) {
			if (this.bufferPos >= this.bufferLength)
				this.fillBuffer();
			if (this.bufferPos >= this.bufferLength)
				break;
			if (this.skipLineFeed) {
				this.skipLineFeed = false;
				if (this.buffer[this.bufferPos] == 10)
					++this.bufferPos;
			}

			long available = (this.bufferLength - this.bufferPos);
			if (remaining <= available) {
				this.bufferPos += remaining;
				remaining = 0;
				break;
			}

			remaining = (int) (remaining - available);
			this.bufferPos = this.bufferLength;
		}

		this.position = (this.position + (value - remaining));
		return (value - remaining);
	}

	private void writeSingleByte(int value) {
		try {
			this.resetBuffer();
			this.file.write(value);
		} catch (Throwable $ex) {
			throw sneakyThrow($ex);
		}
	}

	public final void write(byte[] b) {
		try {
			this.resetBuffer();
			this.file.write(b, 0, b.length);
		} catch (Throwable $ex) {
			throw sneakyThrow($ex);
		}
	}

	public final void write(byte[] b, int off, int len) {
		try {
			this.resetBuffer();
			this.file.write(b, off, len);
		} catch (Throwable $ex) {
			throw sneakyThrow($ex);
		}
	}

	/**
	 * Returns position while buffered reads have read ahead, otherwise asks the file.
	 */
	private long getFilePointer() {
		try {
			return position == null ? this.file.getFilePointer() : position;
		} catch (Throwable $ex) {
			throw sneakyThrow($ex);
		}
	}

	public final void seek(long pos) {
		try {
			// Position is cleared first, so resetBuffer only empties the buffer and does not seek
			// to the old position before the real seek.
			this.position = null;
			this.resetBuffer();
			this.file.seek(pos);
		} catch (Throwable $ex) {
			throw sneakyThrow($ex);
		}
	}

	private long length() {
		try {
			return this.file.length();
		} catch (Throwable $ex) {
			throw sneakyThrow($ex);
		}
	}

	private void setLength(long newLength) {
		try {
			// Only a shrink empties the buffer, since the buffer may hold bytes past the new end.
			if ((newLength < this.file.length()))
				this.resetBuffer();
			this.file.setLength(newLength);
		} catch (Throwable $ex) {
			throw sneakyThrow($ex);
		}
	}

	public void close() {
		try {
			this.file.close();
		} catch (Throwable $ex) {
			throw sneakyThrow($ex);
		}
	}

	/**
	 * Like every typed read and write below, this first calls resetBuffer, so the value is taken
	 * from where buffered reading logically stopped, not from the read-ahead point.
	 */
	private boolean readBoolean() {
		try {
			this.resetBuffer();
			return this.file.readBoolean();
		} catch (Throwable $ex) {
			throw sneakyThrow($ex);
		}
	}

	private byte readByte() {
		try {
			this.resetBuffer();
			return this.file.readByte();
		} catch (Throwable $ex) {
			throw sneakyThrow($ex);
		}
	}

	private int readUnsignedByte() {
		try {
			this.resetBuffer();
			return this.file.readUnsignedByte();
		} catch (Throwable $ex) {
			throw sneakyThrow($ex);
		}
	}

	private short readShort() {
		try {
			this.resetBuffer();
			return this.file.readShort();
		} catch (Throwable $ex) {
			throw sneakyThrow($ex);
		}
	}

	private int readUnsignedShort() {
		try {
			this.resetBuffer();
			return this.file.readUnsignedShort();
		} catch (Throwable $ex) {
			throw sneakyThrow($ex);
		}
	}

	private char readChar() {
		try {
			this.resetBuffer();
			return this.file.readChar();
		} catch (Throwable $ex) {
			throw sneakyThrow($ex);
		}
	}

	private int readInt() {
		try {
			this.resetBuffer();
			return this.file.readInt();
		} catch (Throwable $ex) {
			throw sneakyThrow($ex);
		}
	}

	private long readLong() {
		try {
			this.resetBuffer();
			return this.file.readLong();
		} catch (Throwable $ex) {
			throw sneakyThrow($ex);
		}
	}

	private float readFloat() {
		try {
			this.resetBuffer();
			return this.file.readFloat();
		} catch (Throwable $ex) {
			throw sneakyThrow($ex);
		}
	}

	private double readDouble() {
		try {
			this.resetBuffer();
			return this.file.readDouble();
		} catch (Throwable $ex) {
			throw sneakyThrow($ex);
		}
	}

	/**
	 * Follows exactly the same steps as readLine below.
	 */
	private String readLineSkipping(boolean skipReturn) {
		StringBuilder lineBuilder = null;
		int crlfOffset = 0;
		int skipLF = this.skipLineFeed ? 1 : 0;

		while (true) {
			if (this.bufferPos >= this.bufferLength)
				this.fillBuffer();
			if (this.bufferPos >= this.bufferLength) {
				if (lineBuilder != null && lineBuilder.length() > 0)
					return lineBuilder.toString();
				return null;
			}

			int found = 0;
			byte lastByte = 0;
			if (skipLF != 0 && this.buffer[this.bufferPos] == 10)
				++this.bufferPos;
			this.skipLineFeed = false;
			skipLF = 0;

			int end;
			for (end = this.bufferPos; end < this.bufferLength; ++end) {
				lastByte = this.buffer[end];
				if (lastByte == 10 || lastByte == 13) {
					found = 1;
					break;
				}
			}

			int start = this.bufferPos;
			this.bufferPos = end;
			if (found != 0) {
				String line;
				if (lineBuilder == null) {
					line = new String(this.buffer, start, end - start, StandardCharsets.ISO_8859_1);
				} else {
					lineBuilder.append(new String(this.buffer, start, end - start, StandardCharsets.ISO_8859_1));
					line = lineBuilder.toString();
				}

				++this.bufferPos;
				if (lastByte == 13) {
					this.skipLineFeed = true;
					if (this.bufferPos >= this.bufferLength)
						this.fillBuffer();
					if (this.buffer[this.bufferPos] == 10)
						crlfOffset = 1;
				}

				this.position = this.bufferStart + this.bufferPos + crlfOffset;
				return line;
			}

			if (lineBuilder == null)
				lineBuilder = new StringBuilder(LINE_CAPACITY);
			lineBuilder.append(new String(this.buffer, start, end - start, StandardCharsets.ISO_8859_1));
		}
	}

	/**
	 * Bytes are decoded as ISO-8859-1, one char per byte, and the line ending is not included.
	 * Returns null at end of file when no bytes were gathered, and returns a partial last line
	 * that has no ending.
	 */
	private String readLine() {
		StringBuilder lineBuilder = null;
		int crlfOffset = 0;
		int skipLF = this.skipLineFeed ? 1 : 0;

		while (true) {
			if (this.bufferPos >= this.bufferLength)
				this.fillBuffer();
			if (this.bufferPos >= this.bufferLength) {
				if (lineBuilder != null && lineBuilder.length() > 0)
					return lineBuilder.toString();
				else
					return null;
			}

			int found = 0;
			byte lastByte = 0;
			// Drops an LF left pending by a CR that ended the previous line.
			if (skipLF != 0 && this.buffer[this.bufferPos] == 10)
				++this.bufferPos;
			this.skipLineFeed = false;
			skipLF = 0;

			int end;
			for (end = this.bufferPos; end < this.bufferLength; ++end) {
				lastByte = this.buffer[end];
				if (lastByte == 10 || lastByte == 13) {
					found = 1;
					break;
				}
			}

			int start = this.bufferPos;
			this.bufferPos = end;
			if (found != 0) {
				String line;
				if (lineBuilder == null) {
					line = new String(this.buffer, start, end - start, StandardCharsets.ISO_8859_1);
				} else {
					lineBuilder.append(new String(this.buffer, start, end - start, StandardCharsets.ISO_8859_1));
					line = lineBuilder.toString();
				}

				++this.bufferPos;
				// After a CR, skipLineFeed stays set so that the next read still drops the LF,
				// even though crlfOffset already counts that LF in position.
				if (lastByte == 13) {
					this.skipLineFeed = true;
					if (this.bufferPos >= this.bufferLength)
						this.fillBuffer();
					if (this.buffer[this.bufferPos] == 10)
						crlfOffset = 1;
				}

				// Example: bufferStart 100 holding "ab" CR LF "cd" gives line "ab", bufferPos 3,
				// an LF at index 3 and crlfOffset 1, so position becomes 104, the index of 'c'.
				this.position = this.bufferStart + this.bufferPos + crlfOffset;
				return line;
			}

			if (lineBuilder == null)
				lineBuilder = new StringBuilder(LINE_CAPACITY);
			// No ending was found in this buffer, so the segment is kept and the loop refills the
			// buffer to continue the line.
			lineBuilder.append(new String(this.buffer, start, end - start, StandardCharsets.ISO_8859_1));
		}
	}

	/**
	 * Refills from the file's current pointer and records that pointer as both bufferStart and
	 * position. When read returns -1 or 0, bufferLength and bufferPos keep their values, so the
	 * caller's check still sees an empty buffer.
	 */
	private void fillBuffer() {
		try {
			this.bufferStart = this.file.getFilePointer();
			this.position = (this.bufferStart);

			byte[] temp = new byte[bufferCapacity];

			int read;
			if ((read = this.file.read(temp)) > 0) {
				this.bufferLength = read;
				this.bufferPos = 0;
			}

			for (int index = 0; index < temp.length; ++index)
				this.buffer[index] = temp[index];
		} catch (Throwable $ex) {
			throw sneakyThrow($ex);
		}
	}

	private String readUTF() {
		try {
			this.resetBuffer();
			return this.file.readUTF();
		} catch (Throwable $ex) {
			throw sneakyThrow($ex);
		}
	}

	private void writeBoolean(boolean b) {
		try {
			this.resetBuffer();
			this.file.writeBoolean(b);
		} catch (Throwable $ex) {
			throw sneakyThrow($ex);
		}
	}

	private void writeByte(int value) {
		try {
			this.resetBuffer();
			this.file.writeByte(value);
		} catch (Throwable $ex) {
			throw sneakyThrow($ex);
		}
	}

	private void writeShort(int value) {
		try {
			this.resetBuffer();
			this.file.writeShort(value);
		} catch (Throwable $ex) {
			throw sneakyThrow($ex);
		}
	}

	private void writeChar(int value) {
		try {
			this.resetBuffer();
			this.file.writeChar(value);
		} catch (Throwable $ex) {
			throw sneakyThrow($ex);
		}
	}

	private void writeInt(int value) {
		try {
			this.resetBuffer();
			this.file.writeInt(value);
		} catch (Throwable $ex) {
			throw sneakyThrow($ex);
		}
	}

	private void writeLong(long value) {
		try {
			this.resetBuffer();
			this.file.writeLong(value);
		} catch (Throwable $ex) {
			throw sneakyThrow($ex);
		}
	}

	private void writeFloat(float value) {
		try {
			this.resetBuffer();
			this.file.writeFloat(value);
		} catch (Throwable $ex) {
			throw sneakyThrow($ex);
		}
	}

	private void writeDouble(double value) {
		try {
			this.resetBuffer();
			this.file.writeDouble(value);
		} catch (Throwable $ex) {
			throw sneakyThrow($ex);
		}
	}

	private void writeBytes(String value) {
		try {
			this.resetBuffer();
			this.file.writeBytes(value);
		} catch (Throwable $ex) {
			throw sneakyThrow($ex);
		}
	}

	private void writeChars(String value) {
		try {
			this.resetBuffer();
			this.file.writeChars(value);
		} catch (Throwable $ex) {
			throw sneakyThrow($ex);
		}
	}

	private void writeUTF(String value) {
		try {
			this.resetBuffer();
			this.file.writeUTF(value);
		} catch (Throwable $ex) {
			throw sneakyThrow($ex);
		}
	}

	/**
	 * Moves the file back to the logical position, if buffered reads had moved it ahead, then
	 * discards the buffered bytes.
	 */
	private void resetBuffer() {
		try {
			if (position != null) {
				this.file.seek(position);
				position = null;
			}

			this.bufferLength = 0;
			this.bufferPos = 0;
		} catch (Throwable $ex) {
			throw sneakyThrow($ex);
		}
	}

	/**
	 * Uses generic type erasure to throw checked exceptions such as IOException without declaring
	 * them. It never returns; the RuntimeException return type lets callers write throw
	 * sneakyThrow(ex).
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
