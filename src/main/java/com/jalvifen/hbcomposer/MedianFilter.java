package com.jalvifen.hbcomposer;

/**
* Median stacking algorithm.
*/
public final class MedianFilter extends AbstractFrameStacker {
    /**
     * One accumulator per thread, so chunks running in parallel never share sample storage.
     * shapingFactor 1 selects the plain median, any other value the weighted one. It is read when a
     * thread first calls get.
     */
    private final ThreadLocal<WeightedSampleSet> accumulator =
            ThreadLocal.withInitial(() -> shapingFactor == 1 ? new RunningMedian() : new WeightedMedianAccumulator());

    public MedianFilter(final String ext,
                        final String folder,
                        final int shapingFactor,
                        final double peakWeight,
                        final boolean invertShaping,
                        final LccCorrector calibration) {
        super(ext, folder, shapingFactor, peakWeight, invertShaping, calibration);
    }

    @Override
    public final String getName() {
        return "median";
    }

    @Override
    public final ProcessMode getProcessMode(FileType fileFormat) {
        return fileFormat == FileType.FILE_3FR ? ProcessMode.FM3FR : ProcessMode.FMFFF;
    }

    @Override
    protected final void accumulatePixel(final int x, final int y,
                                         final int offset) {
        final WeightedSampleSet acc = accumulator.get();

        // The accumulator is reused for every pixel, so the previous pixel's samples must be
        // dropped first.
        acc.clear();

        // add reference file samples
        acc.add(referenceBuffer.getChar(offset), this.weights[0]);

        // add each frame samples (if the px is inside the image bounds)
        for (int l = 0, c = frameBuffers.length; l < c; l++) {
            // Per-frame offsets shift the reference coordinate onto the aligned position in frame
            // l.
            final int frameX = x + offsetX[l],
                frameY = y + offsetY[l];

            // Samples that fall outside a frame are skipped, so edge pixels use fewer values. The
            // reference sample is always present, so the set is never empty.
            if (frameX < 0 || frameX >= width || frameY < 0 || frameY >= height) {
                continue;
            }

            final int frameOffset = offset + bufferOffsets[l];

            // weights[0] belongs to the reference, so frame l uses weights[l+1].
            acc.add(frameBuffers[l].getChar(frameOffset), this.weights[l+1]);
        }

        // The median overwrites the reference pixel in place at the same offset.
        referenceBuffer.putChar(offset, acc.median());
    }

    /**
    * Returns number of processing chunks, read from the settings.
    *
    * @return number of processing chunks
    */
    @Override
    protected final int getChunkCount() {
        // Parsed on every call. A missing or non-numeric setting throws NumberFormatException.
        return Integer.parseInt(Settings.get("median.bucket.size.multiplicator"));
    }

    /**
    * Choose algorithm implementation to be used.
    *
    * @param frameCount number of frames to be processed
    * @return multithreaded or linear mode
    */
    @Override
    protected final ProcessingMode chooseGainMode(final int frameCount) {
        // Only counts strictly above the threshold run multithreaded; a count equal to it runs
        // linear.
        return frameCount > Integer.parseInt(Settings.get("median.process.linear.threshold")) ?
			ProcessingMode.MULTITHREADED : ProcessingMode.LINEAR;
    }

}
