/*
 * Wraps a RandomAccessFile with an 8192-byte read buffer and rethrows every checked exception
 * unchecked through sneakyThrow. Buffered reads (read, skipBytes, readLine) take bytes from buf
 * and keep the logical position in pendingPos, while the real file pointer sits at the end of the
 * last filled block. Every unbuffered operation (typed reads, writes, a shrinking setLength) first
 * calls syncPos, which seeks to any pending position and empties the buffer, so buffered and
 * direct access can be mixed. readLine accepts "\r", "\n" and "\r\n" as line ends, and
 * skipNextLineFeed carries a '\n' that must be dropped from one call to the next.
 */
package com.jalvifen.hbcomposer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public class BufferedRandomAccessFile {
	private RandomAccessFile file;
	/**
	 * Logical position when buffered reading has moved ahead of the file pointer; null means the
	 * file pointer itself is the position, as getFilePointer shows, and syncPos seeks to it and
	 * resets it to null.
	 */
	private Long pendingPos;
	
	// BUFFER
	private static final int DEFAULT_BUFFER_SIZE = 8192;
	/**
	 * Holds the last block read by fillBuffer; bytes from bufPos up to bufLen are not yet
	 * consumed, and bufPos >= bufLen means the buffer is empty.
	 */
	private byte buf[];
	private int bufPos, bufLen;
	private int bufSize;
	/**
	 * File offset of buf[0], taken before the read, so bufFilePos + bufPos is the offset of the
	 * next unread byte: a fill at 16384 with bufPos 10 means offset 16394.
	 */
	private long bufFilePos;
	/**
	 * Starting capacity of the builder used when a line runs across more than one buffer fill.
	 */
	private static int LINE_CAPACITY = 80;
	
	//
	// init
    //
	
	public BufferedRandomAccessFile(String name, String mode){
		// A null name is passed on as a null File rather than turned into a File.
		this((name != null) ? new File(name): null, mode);
	}
	public BufferedRandomAccessFile(File f, String mode){
        try {
			// The mode string goes straight to RandomAccessFile, and any exception from opening is
			// rethrown unchecked.
			file = new RandomAccessFile(f, mode);
	        pendingPos = null; 
			bufSize = DEFAULT_BUFFER_SIZE;
			buf = new byte[bufSize];
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	
    // WRAPPED METHODS
	
	private FileDescriptor getFD() {
		try {
			return file.getFD();
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	
	//
	// READ
	//
	
    private boolean skipNextLineFeed;
	private int read() {
		// Loops at most twice: after dropping a '\n' the buffer may be empty and has to be
		// refilled before a byte can be returned.
		while(true){
			if(bufPos >= bufLen){
                fillBuffer();
                if(bufPos >= bufLen){
                	return -1;
                }
            }
            if(skipNextLineFeed) {
                skipNextLineFeed = false;
                int c = buf[bufPos];
                if ((char)c == '\n') {
                    bufPos++; // skip '\n' on windows
			   	    continue;// max. one iteration
			    }else{
			    	break;
                }
			}else{
				break;
			}
	    }
		int b = buf[bufPos++];
		pendingPos++;
	    return b;
	}
	
	/**
	 * Copies one chunk and returns at most the bytes left in the buffer, so callers loop until
	 * they have enough.
	 */
	private int readFromBuffer(byte[] b, int off, int len){
		try {
		    // check buffer
		    if(bufPos >= bufLen){
		        // With an empty buffer and a request of at least a whole buffer, bytes go straight
		        // into b; the file pointer already stands at the logical position here, so
		        // pendingPos is cleared. Not done while a '\n' may still need dropping.
		        if(len >= buf.length && !skipNextLineFeed){
		            pendingPos = null; //sync
		            return file.read(b, off, len); // read directly from file, avoiding buffer COPY
                }else{
                	fillBuffer();
                }
		    }
		    // return
		    if(bufPos >= bufLen){
		    	return -1;
		    }else{
			    if(skipNextLineFeed) {
			    	skipNextLineFeed = false;
			        int c = buf[bufPos];
			        if ((char)c == '\n') {
			            bufPos++; // skip '\n' on windows
			            // Dropping the '\n' can empty the buffer, so it is refilled before
			            // copying.
			            if(bufPos >= bufLen){
		                	fillBuffer();
		                	if(bufPos >= bufLen){
		                    	return -1;
		                	}
			            }
			        }
			    }
			    // copy at most len bytes, limited to the bytes left in the buffer
			    int bytes = Math.min(len, bufLen - bufPos);
			    for(int i = 0; i < bytes; i++){
			    	b[off + i] = buf[bufPos + i];
			    }
			    bufPos += bytes;
			    
			    pendingPos += bytes;
			    return bytes;
		    }
		} catch(Exception e) {
		    throw sneakyThrow(e);
		}
 	}
	
	// the bytes are stored from index off of b
	public final int read(byte[] b, int off, int len) {
	    if (off < 0 || len < 0 || off + len > b.length) {
	        throw new IndexOutOfBoundsException();
	    } else if(len == 0) {
	        return 0;
	    }
	    int c = readFromBuffer(b, off, len);
	    if(c <= 0) {
	        return c;
	    }
	    int i = c;
	    while(i < len) {
	        c = readFromBuffer(b, off + i, len - i); // read all requested bytes, possibly by blocks, or by buffer
	        // End of file after a partial read stops the loop and the bytes read so far are
	        // returned.
	        if(c <= 0) {
	            break;
	        }
	        i += c;
	    }
	    return i;
    }
	
	public final int read(byte b[]) {
		return read(b, 0, b.length);
	}
	
	private void readFully(byte b[]) {
		try {
			// Bypasses the buffer entirely; the buffer is emptied by syncPos.
			syncPos(); // move to pending pos
		    file.readFully(b);
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	private void readFully(byte b[], int off, int len){
		try {
			syncPos(); // move to pending pos
			file.readFully(b, off, len);
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Advances through buffered data, refilling as needed, and returns fewer than n only at end of
	 * file: n 10000 with 3000 buffered leaves k 7000, then a refill covers the rest.
	 */
	private int skipBytes(int n){
		if(n < 0) {
	       throw new IllegalArgumentException("skip value is negative");
	    }
	    int k = n;
	    while (k > 0) {
		   if(bufPos >= bufLen) {
	           fillBuffer();
		   }
	       if (bufPos >= bufLen) {
	           break;
	       }
		   // A pending '\n' after a '\r' line end is dropped before counting.
		   if (skipNextLineFeed) {
		       skipNextLineFeed = false;
		       if (buf[bufPos] == '\n') {
		           bufPos++;
		       }
		   }
	       int bytes = bufLen - bufPos;
		   if(k <= bytes) {
		       bufPos += k; 
		       k = 0; 
		       break;
		   }
		   k -= bytes; bufPos = bufLen;
	    }
	    int skipped = n - k;
	    pendingPos += skipped;
	    return skipped;
	}
	
	//
	// WRITE
	//
	
	private void write(int b){
		try {
			// Seeking to the logical position first makes the write land after what has been read,
			// and emptying the buffer keeps bytes that may now be overwritten from being returned.
			syncPos();
			file.write(b);
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	public final void write(byte b[]){
		try {
			syncPos();
			file.write(b, 0, b.length);
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	public final void write(byte b[], int off, int len){
		try {
			syncPos();
			file.write(b, off, len);
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	
	//
	// FILE
	//
	
	private long getFilePointer(){
		try {
			// Buffered reads leave the file pointer at the end of the filled block, so the pending
			// position is reported when one exists.
			return pendingPos == null ? file.getFilePointer() : pendingPos;
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	public final void seek(long pos) {
        try {
            // Cleared first so syncPos does not seek to the old position but only empties the
            // buffer before the new seek.
            pendingPos = null; //sync
            syncPos();
            file.seek(pos);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
	}
	
	private long length(){
		try {
			return file.length();
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	private void setLength(long n){
		try {
			// Only a shrink syncs first, so the buffer drops bytes that may lie past the new end
			// and the file pointer is the logical one before truncation.
			if(n < file.length()){
				syncPos();
			}
			file.setLength(n);
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	
	public void close() {
		try {
			// Nothing needs flushing: only reads are buffered, writes go straight to the file.
			file.close();
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	
	//
	// READ TYPES
	//
	
	private boolean readBoolean(){
		try {
			// Typed reads go to the file directly, so the logical position must be applied and the
			// buffer dropped first.
			syncPos();
			return file.readBoolean();
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	private byte readByte(){
		try {
			syncPos();
			return file.readByte();
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	private int readUnsignedByte(){
		try {
			syncPos();
			return file.readUnsignedByte();
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	private short readShort(){
		try {
			syncPos();
			return file.readShort();
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	private int readUnsignedShort(){
		try {
			syncPos();
			return file.readUnsignedShort();
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	private char readChar(){
		try {
			syncPos();
			return file.readChar();
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	private int readInt(){
		try {
			syncPos();
			return file.readInt();
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	private long readLong(){
		try {
			syncPos();
			return file.readLong();
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	private float readFloat(){
		try {
			syncPos();
			return file.readFloat();
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	private double readDouble(){
		try {
			syncPos();
			return file.readDouble();
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Scans from bufPos for '\n' or '\r', decoding the bytes before it as ISO-8859-1; with no
	 * terminator in the buffer the chunk is kept and the next block read. Returns null at end of
	 * file with nothing read, else the last line without terminator. For "ab\r\ncd": the first
	 * call stops at '\r', returns "ab", sees '\n' next and sets pendingPos to bufFilePos + 4; the
	 * next call drops that '\n' and returns "cd" at end of file.
	 */
	private String readLine(boolean mix) {
		StringBuilder sb = null;
		int newlineLength = 0;
		// Copied because the field is cleared on the first pass; only the start of the first
		// buffer can hold the '\n' to drop.
		boolean skipLf = skipNextLineFeed;
	    while(true) {
    	    if(bufPos >= bufLen){
                fillBuffer();
    	    }
        	if (bufPos >= bufLen) {
			    if (sb != null && sb.length() > 0) {
				    return sb.toString();
			    }
			    return null;
			}
        	boolean eol = false;
        	byte c = 0;
        	// skip the '\n' following a '\r' that ended the previous line
        	if(skipLf && (char)buf[bufPos] == '\n'){
        		bufPos++;
        	}
        	skipNextLineFeed = false;
        	skipLf = false;
    		// check if there is \n or \r
        	int end;
            for(end = bufPos; end < bufLen; end++){
                c = buf[end];
                if((char)c == '\n' || (char)c == '\r'){
                	eol = true;
                    break;
                }
		    }
            final int startIdx = bufPos;
            bufPos = end;
            if(eol){
            	String str;
            	if(sb == null) {
            		str = new String(buf, startIdx, end - startIdx, StandardCharsets.ISO_8859_1);
            	}else{
            		sb.append(new String(buf, startIdx, end - startIdx, StandardCharsets.ISO_8859_1));
            		str = sb.toString();
            	}
            	bufPos++; // skip the terminator
            	// A '\r' may be followed by '\n' in the next block, so the flag is set and the
            	// buffer refilled to look at it.
            	if((char)c == '\r'){
            		skipNextLineFeed = true;
            		if(bufPos >= bufLen){
            			fillBuffer();
            		}
            		if((char)buf[bufPos] == '\n'){
            			newlineLength = 1;
            		}
            	}
            	// Includes the peeked '\n', so getFilePointer reports the offset after "\r\n"
            	// although bufPos still points at that '\n', which the next read drops through
            	// skipNextLineFeed.
            	pendingPos = bufFilePos + bufPos + newlineLength;
            	return str;
            }
		    // no line end in this buffer: keep the chunk and read the next buffer
            if (sb == null) {
			    sb = new StringBuilder(LINE_CAPACITY);
		    }
		    sb.append(new String(buf, startIdx, end - startIdx, StandardCharsets.ISO_8859_1));
        }
    }
	
	/**
	 * Same steps as readLine(boolean) above.
	 */
	private String readLine() {
		StringBuilder sb = null;
		int newlineLength = 0;
		boolean skipLf = skipNextLineFeed;
	    while(true) {
    	    if(bufPos >= bufLen){
                fillBuffer();
    	    }
        	if (bufPos >= bufLen) {
			    if (sb != null && sb.length() > 0) {
				    return sb.toString();
			    }
			    return null;
			}
        	boolean eol = false;
        	byte c = 0;
        	// skip the '\n' following a '\r' that ended the previous line
        	if(skipLf && (char)buf[bufPos] == '\n'){
        		bufPos++;
        	}
        	skipNextLineFeed = false;
        	skipLf = false;
    		// check if there is \n or \r
        	int end;
            for(end = bufPos; end < bufLen; end++){
                c = buf[end];
                if((char)c == '\n' || (char)c == '\r'){
                	eol = true;
                    break;
                }
		    }
            final int startIdx = bufPos;
            bufPos = end;
            if(eol){
            	String str;
            	if(sb == null) {
            		str = new String(buf, startIdx, end - startIdx, StandardCharsets.ISO_8859_1);
            	}else{
            		sb.append(new String(buf, startIdx, end - startIdx, StandardCharsets.ISO_8859_1));
            		str = sb.toString();
            	}
            	bufPos++; // skip the terminator
            	if((char)c == '\r'){
            		skipNextLineFeed = true;
            		if(bufPos >= bufLen){
            			fillBuffer();
            		}
            		if((char)buf[bufPos] == '\n'){
            			newlineLength = 1;
            		}
            	}
            	pendingPos = bufFilePos + bufPos + newlineLength;
            	return str;
            }
		    // no line end in this buffer: keep the chunk and read the next buffer
            if (sb == null) {
			    sb = new StringBuilder(LINE_CAPACITY);
		    }
		    sb.append(new String(buf, startIdx, end - startIdx, StandardCharsets.ISO_8859_1));
        }
    }

	private void fillBuffer(){
		try {
			// Taken before the read, so it is the offset of buf[0], and pendingPos starts there.
			bufFilePos = file.getFilePointer();
			pendingPos = bufFilePos;
			byte bytes[] = new byte[bufSize];
			int n = file.read(bytes);
            // bufLen and bufPos change only when bytes arrive; at end of file the old values stay,
            // and since this is called only when bufPos >= bufLen, callers still see an empty
            // buffer.
            if(n > 0) {
			    bufLen = n;
				bufPos = 0;// reset read position
			}
			for(int i = 0; i < bytes.length; i++){
				buf[i] = bytes[i];
			}
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	private String readUTF(){
		try {
			syncPos();
			// Reads modified UTF-8 as defined by DataInput, directly from the file.
			return file.readUTF();
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	//
	// WRITE TYPES
	//
	
	private void writeBoolean(boolean v){
		try {
			// As with write, the logical position is applied and the buffer dropped before
			// writing.
			syncPos();
			file.writeBoolean(v);
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	private void writeByte(int v){
		try {
			syncPos();
			file.writeByte(v);
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	private void writeShort(int v){
		try {
			syncPos();
			file.writeShort(v);
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	private void writeChar(int v){
		try {
			syncPos();
			file.writeChar(v);
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	private void writeInt(int v){
		try {
			syncPos();
			file.writeInt(v);
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	private void writeLong(long v){
		try {
			syncPos();
			file.writeLong(v);
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	private void writeFloat(float v){
		try {
			syncPos();
			file.writeFloat(v);
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
    private void writeDouble(double v){
    	try {
			syncPos();
    		file.writeDouble(v);
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
    }
	private void writeBytes(String s){
		try {
			syncPos();
			file.writeBytes(s);
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	private void writeChars(String s){
		try {
			syncPos();
			file.writeChars(s);
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	private void writeUTF(String str){
		try {
			syncPos();
			file.writeUTF(str);
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * To use with read/write methods
	 */
	private void syncPos(){
		try {
			// sync pending POS
			if(pendingPos != null){// exists pending operation
				file.seek(pendingPos);
				pendingPos = null;
			}
			// clear buffer
			bufLen = bufPos = 0; 
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	
	// rethrows the original exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original checked exception propagates unchanged; the
		// RuntimeException return type lets callers write throw sneakyThrow(e) so the compiler
		// sees the catch block end.
		throw (T) thrown;
	}
}
