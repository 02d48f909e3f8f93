/*
 * hbcnative: the native members of HbcNativeMethods, used by the LCC correction (box blur
 * of the LCC, bilateral noise reduction) and by the frame alignment of the stackers.
 * Images are row-major 16-bit raw Bayer frames; red sits at even row and column, and each
 * filter mixes only samples of the same row and column parity, i.e. of one Bayer site.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

/* Range sigma of the noise reduction: MIN_SIGMA where the LCC is brightest in its channel,
 * MIN_SIGMA + SIGMA_RANGE where it is darkest, as in LccCorrector's Java filter. */
#define MIN_SIGMA 10.0
#define SIGMA_RANGE 300.0

static int clampi(int v, int lo, int hi)
{
    return v < lo ? lo : v > hi ? hi : v;
}

/*
 * One box pass along one line of one Bayer plane, in place.
 * p: first sample of the line; step: distance between two samples of the plane; n: number of
 * samples; a, b: first and last sample inside the crop (positions outside are clamped to them);
 * r: half window in plane samples (the mean covers 2r+1 samples); tmp: room for n samples.
 * Means are truncated, like the Java blur.
 */
static void box_line(unsigned short *p, long step, int n, int a, int b, int r, unsigned short *tmp)
{
    long sum = 0;
    int i;
    for (i = -r; i <= r; i++)
        sum += p[clampi(i, a, b) * step];
    for (i = 0; i < n; i++) {
        tmp[i] = (unsigned short) (sum / (2 * r + 1));
        sum += p[clampi(i + r + 1, a, b) * step] - p[clampi(i - r, a, b) * step];
    }
    for (i = 0; i < n; i++)
        p[i * step] = tmp[i];
}

/*
 * Separable box blur over the pixels of one Bayer site (the native twin of LccCorrector's
 * smoothChannel): first along rows, then along columns.
 * src, dst: width * height samples in and out (may not be the same array);
 * radiusX, radiusY: half window in pixels; only the same-site pixels within it count, so
 * radius r averages 2 * (r / 2) + 1 of them (radius 0 or 1 leaves the axis as it is);
 * cropLeft, cropTop, cropWidth, cropHeight: the crop; window positions past its edge are clamped
 * to the last same-site pixel inside it, and every pixel of the frame, in the crop or not, gets
 * the mean of its clamped window;
 * passesX, passesY: how many times the row pass and the column pass are repeated (3 box passes
 * come close to a Gaussian).
 */
JNIEXPORT void JNICALL Java_com_jalvifen_hbcomposer_HbcNativeMethods_nativeBoxBlur(
        JNIEnv *env, jclass cls, jshortArray src, jshortArray dst, jint width, jint height,
        jint radiusX, jint radiusY, jint cropLeft, jint cropTop, jint cropWidth, jint cropHeight,
        jint passesX, jint passesY)
{
    long size = (long) width * height;
    unsigned short *img = malloc(size * sizeof *img);
    unsigned short *tmp = malloc((width > height ? width : height) * sizeof *tmp);
    int pass, x, y, par;
    (*env)->GetShortArrayRegion(env, src, 0, size, (jshort *) img);
    for (pass = 0; pass < passesX; pass++)
        for (y = 0; y < height; y++)
            for (par = 0; par < 2; par++)
                box_line(img + (long) y * width + par, 2, (width - par + 1) / 2,
                         (cropLeft - par + 1) / 2, (cropLeft + cropWidth - 1 - par) / 2, radiusX / 2, tmp);
    for (pass = 0; pass < passesY; pass++)
        for (x = 0; x < width; x++)
            for (par = 0; par < 2; par++)
                box_line(img + (long) par * width + x, 2L * width, (height - par + 1) / 2,
                         (cropTop - par + 1) / 2, (cropTop + cropHeight - 1 - par) / 2, radiusY / 2, tmp);
    (*env)->SetShortArrayRegion(env, dst, 0, size, (jshort *) img);
    free(tmp);
    free(img);
}

/*
 * Edge-preserving (bilateral) noise reduction guided by the LCC.
 * input: the corrected frame, width * height samples; guide: the (blurred) LCC it was corrected
 * with; width, height: frame size;
 * cropLeft, cropTop, cropWidth, cropHeight: the crop; pixels outside it are copied unchanged and
 * only pixels inside it are used as neighbours;
 * strength: the noise slider (0..6), the radius in same-site pixels: each pixel is the weighted
 * mean of the (2 * strength + 1)^2 pixels of its Bayer site around it (2 * strength pixels away
 * at most), with spatial sigma strength / 1.5; 0 copies the frame;
 * chMin, chMax: per Bayer site ((y & 1) << 1 | (x & 1)) minimum and maximum of the guide in the
 * crop. The range sigma grows from MIN_SIGMA where the guide is at its site's maximum (no
 * vignetting) to MIN_SIGMA + SIGMA_RANGE where it is at the minimum (most vignetting recovered),
 * so the zones that got more gain get more noise reduction;
 * output: the filtered frame, rounded.
 */
JNIEXPORT void JNICALL Java_com_jalvifen_hbcomposer_HbcNativeMethods_nativeBilateralDenoise(
        JNIEnv *env, jclass cls, jshortArray input, jshortArray guide, jint width, jint height,
        jint cropLeft, jint cropTop, jint cropWidth, jint cropHeight, jint strength,
        jdoubleArray chMin, jdoubleArray chMax, jshortArray output)
{
    long size = (long) width * height;
    int s = strength > 0 ? strength : 0, side = 2 * s + 1;
    unsigned short *in = malloc(size * sizeof *in), *gd = malloc(size * sizeof *gd);
    unsigned short *row = malloc(width * sizeof *row);
    double *spatial = malloc(side * side * sizeof *spatial);
    double lo[4], hi[4], k = s > 0 ? 1.125 / (s * s) : 0;  /* 1 / (2 sigma^2), sigma = s / 1.5 */
    int x, y, i, j;
    (*env)->GetShortArrayRegion(env, input, 0, size, (jshort *) in);
    (*env)->GetShortArrayRegion(env, guide, 0, size, (jshort *) gd);
    (*env)->GetDoubleArrayRegion(env, chMin, 0, 4, lo);
    (*env)->GetDoubleArrayRegion(env, chMax, 0, 4, hi);
    for (j = -s; j <= s; j++)
        for (i = -s; i <= s; i++)
            spatial[(j + s) * side + i + s] = exp(-(i * i + j * j) * k);
    for (y = 0; y < height; y++) {
        for (x = 0; x < width; x++) {
            long idx = (long) y * width + x;
            int c = (y & 1) << 1 | (x & 1), center = in[idx];
            double v, sigma, sum = 0, wsum = 0;
            if (x < cropLeft || x >= cropLeft + cropWidth || y < cropTop || y >= cropTop + cropHeight) {
                row[x] = center;
                continue;
            }
            v = hi[c] > lo[c] ? (hi[c] - gd[idx]) / (hi[c] - lo[c]) : 0;
            v = v < 0 ? 0 : v > 1 ? 1 : v;
            sigma = MIN_SIGMA + v * SIGMA_RANGE;
            for (j = -s; j <= s; j++) {
                int ny = y + 2 * j;
                if (ny < cropTop || ny >= cropTop + cropHeight)
                    continue;
                for (i = -s; i <= s; i++) {
                    int nx = x + 2 * i, nb;
                    double d, w;
                    if (nx < cropLeft || nx >= cropLeft + cropWidth)
                        continue;
                    nb = in[(long) ny * width + nx];
                    d = center - nb;
                    w = spatial[(j + s) * side + i + s] * exp(-d * d / (2 * sigma * sigma));
                    sum += w * nb;
                    wsum += w;
                }
            }
            row[x] = (unsigned short) (sum / wsum + 0.5);
        }
        (*env)->SetShortArrayRegion(env, output, (jsize) ((long) y * width), width, (jshort *) row);
    }
    free(spatial);
    free(row);
    free(gd);
    free(in);
}

/* Sum of absolute differences between the reference core and the target core moved by (dx, dy);
 * it stops as soon as it passes limit (a negative limit never stops it). */
static long long block_sad(const unsigned short *ref, const unsigned short *tgt, int width, int height,
                           int margin, int dx, int dy, long long limit)
{
    long stride = width + 2 * margin;
    long long sum = 0;
    int x, y;
    for (y = 0; y < height; y++) {
        const unsigned short *r = ref + (y + margin) * stride + margin;
        const unsigned short *t = tgt + (y + margin + dy) * stride + margin + dx;
        for (x = 0; x < width; x++)
            sum += abs(r[x] - t[x]);
        if (limit >= 0 && sum > limit)
            break;
    }
    return sum;
}

/*
 * Shift of a target block against a reference block, by exhaustive block matching.
 * reference, target: blocks of (width + 2 * margin) x (height + 2 * margin) samples taken at the
 * same place of the reference frame and of the frame to align;
 * width, height: the core of the block, the part compared, which starts margin samples in;
 * margin: the largest shift tried on each axis;
 * step: the shifts tried are the multiples of step within [-margin, margin] (1 tries them all);
 * result: two ints, the (dx, dy) whose target core, target(x + dx, y + dy), differs least from
 * the reference core (least sum of absolute differences); no shift is tried first and kept on a
 * tie, so flat blocks give (0, 0). The stackers read frame(x + dx, y + dy) for reference pixel
 * (x, y).
 */
JNIEXPORT void JNICALL Java_com_jalvifen_hbcomposer_HbcNativeMethods_nativeComputeAlignment(
        JNIEnv *env, jclass cls, jshortArray reference, jshortArray target, jint width, jint height,
        jint margin, jint step, jintArray result)
{
    long size = (long) (width + 2 * margin) * (height + 2 * margin);
    unsigned short *ref = malloc(size * sizeof *ref), *tgt = malloc(size * sizeof *tgt);
    jint best[2] = {0, 0};
    long long bestSad;
    int dx, dy, first = margin / step * step;
    (*env)->GetShortArrayRegion(env, reference, 0, size, (jshort *) ref);
    (*env)->GetShortArrayRegion(env, target, 0, size, (jshort *) tgt);
    bestSad = block_sad(ref, tgt, width, height, margin, 0, 0, -1);
    for (dy = -first; dy <= margin; dy += step) {
        for (dx = -first; dx <= margin; dx += step) {
            long long sad = block_sad(ref, tgt, width, height, margin, dx, dy, bestSad);
            if (sad < bestSad) {
                bestSad = sad;
                best[0] = dx;
                best[1] = dy;
            }
        }
    }
    (*env)->SetIntArrayRegion(env, result, 0, 2, best);
    free(tgt);
    free(ref);
}
