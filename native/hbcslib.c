/*
 * hbcslib: the native member of HasselbladJPEGDecoder, the decoder of 3FR raw strips of
 * compression 7, written from ITU-T T.81: lossless process (SOF3), Huffman tables (DHT), one
 * scan (SOS) with predictor 1 to 7 and point transform, precision up to 16 bits.
 */
#include <jni.h>
#include <stdlib.h>

/* A Huffman table as in T.81 F.2.2.3: for each code length, the largest and smallest code and
 * where its values start. */
typedef struct {
    int maxcode[18], mincode[17], valptr[17];
    unsigned char val[256];
    int defined;
} Huff;

/* Bit reader over the entropy-coded data: skips stuffed zero bytes, gives zeros at a marker or
 * at the end of the buffer. */
typedef struct {
    const unsigned char *p, *end;
    unsigned int acc;
    int n;
} Bits;

/* The next byte of entropy-coded data, 0 past its end. */
static unsigned int next_byte(Bits *b)
{
    if (b->p >= b->end)
        return 0;
    if (b->p[0] != 0xFF)
        return *b->p++;
    if (b->p + 1 < b->end && b->p[1] == 0) {
        b->p += 2;
        return 0xFF;
    }
    return 0;
}

/* The next n bits (0 to 16), first bit highest. */
static int get_bits(Bits *b, int n)
{
    while (b->n < n) {
        b->acc = (b->acc << 8) | next_byte(b);
        b->n += 8;
    }
    b->n -= n;
    return (int) (b->acc >> b->n) & ((1 << n) - 1);
}

/* The next value coded with table h, or -1 for a code the table lacks. */
static int decode(Bits *b, const Huff *h)
{
    int code = get_bits(b, 1), l = 1;
    while (l <= 16 && code > h->maxcode[l]) {
        code = (code << 1) | get_bits(b, 1);
        l++;
    }
    return l > 16 ? -1 : h->val[h->valptr[l] + code - h->mincode[l]];
}

/* Prediction of T.81 table H.1 for selection value sel 1 to 7, from the sample to the left (ra),
 * above (rb) and above left (rc). */
static int predict(int sel, int ra, int rb, int rc)
{
    switch (sel) {
    case 1: return ra;
    case 2: return rb;
    case 3: return rc;
    case 4: return ra + rb - rc;
    case 5: return ra + ((rb - rc) >> 1);
    case 6: return rb + ((ra - rc) >> 1);
    default: return (ra + rb) >> 1;
    }
}

static jbyteArray fail(JNIEnv *env, const char *message)
{
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), message);
    return NULL;
}

/*
 * Decodes a lossless JPEG raw strip.
 * p, end: the bytes from the strip start to the end of the file (only its start is read up to
 * the end of the scan);
 * compLen: width * height * 2, the size of the decoded frame in bytes.
 * The scan holds 1 component of the frame width, or N interleaved components of width / N
 * that together make each row (sample x of component c is pixel x * N + c of the row).
 * Returns the samples, shifted back by the point transform, as little-endian 16-bit values;
 * throws IllegalArgumentException if the stream is not a lossless JPEG of that size, or uses
 * restart intervals.
 */
static jbyteArray decode_strip(JNIEnv *env, const unsigned char *p, const unsigned char *end, jint compLen)
{
    Huff huff[4] = {{{0}}};
    int precision = 0, lines = 0, samples = 0, ncomp = 0, table[4], sel, pt, width, i, x, y, c;
    int *prev, *cur;
    unsigned char *out;
    jbyteArray result;
    Bits bits;

    if (end - p < 2 || p[0] != 0xFF || p[1] != 0xD8)
        return fail(env, "Not a JPEG stream");
    p += 2;
    for (;;) {
        int marker, len;
        while (p < end && *p != 0xFF)
            p++;
        while (p < end && *p == 0xFF)
            p++;
        if (end - p < 3)
            return fail(env, "JPEG stream without a scan");
        marker = *p++;
        len = p[0] << 8 | p[1];
        if (marker == 0xC3) {
            precision = p[2];
            lines = p[3] << 8 | p[4];
            samples = p[5] << 8 | p[6];
        } else if (marker == 0xC4) {
            const unsigned char *q = p + 2;
            while (q < p + len) {
                Huff *h = &huff[q[0] & 3];
                int code = 0, k = 0, l;
                for (l = 1; l <= 16; l++) {
                    h->valptr[l] = k;
                    h->mincode[l] = code;
                    code += q[l];
                    k += q[l];
                    h->maxcode[l] = q[l] ? code - 1 : -1;
                    code <<= 1;
                }
                for (i = 0; i < k; i++)
                    h->val[i] = q[17 + i];
                h->defined = 1;
                q += 17 + k;
            }
        } else if (marker == 0xDD) {
            if (p[2] | p[3])
                return fail(env, "JPEG restart intervals are not supported");
        } else if (marker == 0xDA) {
            ncomp = p[2];
            for (c = 0; c < ncomp && c < 4; c++)
                table[c] = p[4 + 2 * c] >> 4;
            sel = p[3 + 2 * ncomp];
            pt = p[5 + 2 * ncomp] & 15;
            p += len;
            break;
        } else if (marker == 0xD9) {
            return fail(env, "JPEG stream without a scan");
        }
        p += len;
    }
    if (precision < 2 || precision > 16 || ncomp < 1 || ncomp > 4 || sel < 1 || sel > 7
            || (long) samples * ncomp * lines * 2 != compLen)
        return fail(env, "Not a lossless JPEG frame of the expected size");
    for (c = 0; c < ncomp; c++)
        if (!huff[table[c]].defined)
            return fail(env, "JPEG scan without its Huffman table");

    width = samples * ncomp;
    prev = calloc(width, sizeof *prev);
    cur = calloc(width, sizeof *cur);
    out = malloc(width * 2);
    result = (*env)->NewByteArray(env, compLen);
    bits.p = p;
    bits.end = end;
    bits.acc = 0;
    bits.n = 0;
    for (y = 0; y < lines; y++) {
        int *swap;
        for (x = 0; x < samples; x++) {
            for (c = 0; c < ncomp; c++) {
                /* T.81 H.1.2.1: 2^(P-Pt-1) first, then the left sample along the first line,
                 * the sample above at the start of the other lines, the predictor elsewhere. */
                int at = x * ncomp + c, px, s, diff;
                if (y == 0)
                    px = x == 0 ? 1 << (precision - pt - 1) : cur[at - ncomp];
                else
                    px = x == 0 ? prev[at] : predict(sel, cur[at - ncomp], prev[at], prev[at - ncomp]);
                s = decode(&bits, &huff[table[c]]);
                if (s < 0 || s > 16) {
                    result = fail(env, "Bad Huffman code in the JPEG scan");
                    goto done;
                }
                diff = s == 16 ? 32768 : get_bits(&bits, s);
                if (s < 16 && diff < 1 << s >> 1)
                    diff -= (1 << s) - 1;
                cur[at] = (px + diff) & 0xFFFF;
                out[2 * at] = (unsigned char) (cur[at] << pt);
                out[2 * at + 1] = (unsigned char) ((cur[at] << pt) >> 8);
            }
        }
        (*env)->SetByteArrayRegion(env, result, y * width * 2, width * 2, (jbyte *) out);
        swap = prev;
        prev = cur;
        cur = swap;
    }
done:
    free(out);
    free(cur);
    free(prev);
    return result;
}

/*
 * decodeRAWImage: decodes the strip that the buffer input holds, a direct buffer or an
 * array-backed one (ByteBuffer.wrap); see decode_strip.
 */
JNIEXPORT jbyteArray JNICALL Java_com_jalvifen_hbcomposer_HasselbladJPEGDecoder_decodeRAWImage(
        JNIEnv *env, jobject self, jobject input, jint compLen)
{
    const unsigned char *p = (*env)->GetDirectBufferAddress(env, input);
    jclass cls;
    jbyteArray array;
    jbyte *bytes;
    jbyteArray result;
    jint offset, capacity;

    if (p)
        return decode_strip(env, p, p + (*env)->GetDirectBufferCapacity(env, input), compLen);
    /* an array-backed buffer, as ByteBuffer.wrap gives: decode its backing array */
    cls = (*env)->GetObjectClass(env, input);
    array = (*env)->CallObjectMethod(env, input, (*env)->GetMethodID(env, cls, "array", "()[B"));
    if ((*env)->ExceptionCheck(env))
        return NULL;
    offset = (*env)->CallIntMethod(env, input, (*env)->GetMethodID(env, cls, "arrayOffset", "()I"));
    capacity = (*env)->CallIntMethod(env, input, (*env)->GetMethodID(env, cls, "capacity", "()I"));
    bytes = (*env)->GetByteArrayElements(env, array, NULL);
    result = decode_strip(env, (const unsigned char *) bytes + offset,
                          (const unsigned char *) bytes + offset + capacity, compLen);
    (*env)->ReleaseByteArrayElements(env, array, bytes, JNI_ABORT);
    return result;
}
