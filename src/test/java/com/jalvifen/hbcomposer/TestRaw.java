package com.jalvifen.hbcomposer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * Writes small little-endian 3FR files for the tests: IFD0 with SubIFDs, EXIF and the raw-data
 * unique ID, an EXIF IFD with the image unique ID, and a raw SubIFD with size, bits, compression,
 * strip, black and white level and the default crop.
 */
final class TestRaw
{
    private TestRaw() {
    }

    /** An uncompressed 16-bit frame, black 0, white 65535, cropped to the whole frame. */
    static File write(File file, int width, int height, int[] samples) throws IOException {
        return write(file, width, height, 0, 65535, 0, 0, width, height, 1, pack(samples));
    }

    /** Little-endian 16-bit samples, the layout of an uncompressed strip. */
    static byte[] pack(int[] samples) {
        ByteBuffer strip = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int sample : samples) strip.putChar((char) sample);
        return strip.array();
    }

    /** The samples of a frame as HasselbladFile reads them, uncompressed or decoded. */
    static int[] samples(File file) throws IOException {
        try (ImageFile image = new ImageFile(file, "r")) {
            ByteBuffer data = image.getImageBuffer();
            int[] samples = new int[image.getWidth() * image.getHeight()];
            for (int i = 0; i < samples.length; i++) samples[i] = data.getChar(2 * i);
            return samples;
        }
    }

    static File write(File file, int width, int height, int black, int white, int cropX, int cropY,
                      int cropWidth, int cropHeight, int compression, byte[] strip) throws IOException {
        final int ifd0 = 8, exif = ifd0 + 2 + 3 * 12 + 4, sub = exif + 2 + 12 + 4;
        final int subEnd = sub + 2 + 11 * 12 + 4;
        final int rawId = subEnd, imageId = rawId + 16, blackRational = imageId + 34, stripOffset = blackRational + 8;
        ByteBuffer out = ByteBuffer.allocate(stripOffset + strip.length).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(ifd0);

        out.position(ifd0).putShort((short) 3);
        entry(out, 0x014A, 4, 1, sub);
        entry(out, 0x8769, 4, 1, exif);
        entry(out, 0xC65D, 1, 16, rawId);
        out.putInt(0);

        out.position(exif).putShort((short) 1);
        entry(out, 0xA420, 2, 33, imageId);
        out.putInt(0);

        out.position(sub).putShort((short) 11);
        entry(out, 0x00FE, 4, 1, 0);
        entry(out, 0x0100, 4, 1, width);
        entry(out, 0x0101, 4, 1, height);
        entry(out, 0x0102, 3, 1, 16);
        entry(out, 0x0103, 3, 1, compression);
        entry(out, 0x0111, 4, 1, stripOffset);
        entry(out, 0x0117, 4, 1, strip.length);
        entry(out, 0xC61A, 5, 1, blackRational);
        entry(out, 0xC61D, 4, 1, white);
        entry(out, 0xC61F, 3, 2, cropX | (cropY << 16));
        entry(out, 0xC620, 3, 2, cropWidth | (cropHeight << 16));
        out.putInt(0);

        for (int i = 0; i < 16; i++) out.put(rawId + i, (byte) 'A');
        for (int i = 0; i < 32; i++) out.put(imageId + i, (byte) 'B');
        out.putInt(blackRational, black).putInt(blackRational + 4, 1);
        out.position(stripOffset);
        out.put(strip);
        Files.write(file.toPath(), out.array());
        return file;
    }

    /** Adds a reduced-resolution SubIFD (NewSubfileType 1) after the strip, listed before the raw one. */
    static File withPreview(File file) throws IOException {
        byte[] frame = Files.readAllBytes(file.toPath());
        final int preview = (frame.length + 1) & ~1, list = preview + 2 + 12 + 4;
        ByteBuffer out = ByteBuffer.allocate(list + 8).order(ByteOrder.LITTLE_ENDIAN);
        out.put(frame).position(preview);
        out.putShort((short) 1);
        entry(out, 0x00FE, 4, 1, 1);
        out.putInt(0).putInt(preview).putInt(out.getInt(8 + 2 + 8));
        out.position(8 + 2);
        entry(out, 0x014A, 4, 2, list);
        Files.write(file.toPath(), out.array());
        return file;
    }

    private static void entry(ByteBuffer out, int tag, int type, int count, int value) {
        out.putShort((short) tag).putShort((short) type).putInt(count).putInt(value);
    }
}
