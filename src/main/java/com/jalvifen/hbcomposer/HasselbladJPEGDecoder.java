/*
 * Declares native routines from the hbcslib library, loaded once when the class is initialized;
 * the TIFF readers call decodeRAWImage with a compressed strip buffer and an int length.
 */
package com.jalvifen.hbcomposer;

import java.nio.ByteBuffer;

public class HasselbladJPEGDecoder {
	public native void sayHello();
	public native byte[] decodeRAWImage(ByteBuffer input, int compLen);
	public native byte[] encodeRAWImage(ByteBuffer input,				
		long imageDivisor,
		long redMultiplier, long greenMultiplier, long blueMultipler,
		int imageWidth, int imageHeight);

	static {
		// Throws UnsatisfiedLinkError when the library cannot be found on java.library.path.
		System.loadLibrary("hbcslib");
	}
}
