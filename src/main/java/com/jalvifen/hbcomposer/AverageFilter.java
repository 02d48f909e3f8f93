package com.jalvifen.hbcomposer;

/**
* Weighted average stacking algorithm.
*/
public final class AverageFilter extends AbstractFrameStacker {

    public AverageFilter(final String ext,
                         final String folder,
                         final int shapingFactor,
                         final double peakWeight,
                         final boolean invertShaping,
                         final LccCorrector calibration) {
        super(ext, folder, shapingFactor, peakWeight, invertShaping, calibration);
    }

    @Override
    public final String getName() {
        return "average";
    }

    @Override
    public final ProcessMode getProcessMode(FileType fileType) {
        return fileType == FileType.FILE_3FR ? ProcessMode.FA3FR : ProcessMode.FAFFF;
    }

    @Override
    protected final void accumulatePixel(final int x, final int y,
                                         final int offset) {
        // The reference sample is always present, so the weight sum is never zero.
        double sum = referenceBuffer.getChar(offset) * this.weights[0];
        double weightSum = this.weights[0];

        // Samples that fall outside an aligned frame are skipped, as in the median.
        for (int l = 0, c = frameBuffers.length; l < c; l++) {
            final int frameX = x + offsetX[l],
                frameY = y + offsetY[l];

            if (frameX < 0 || frameX >= width || frameY < 0 || frameY >= height) {
                continue;
            }

            sum += frameBuffers[l].getChar(offset + bufferOffsets[l]) * this.weights[l+1];
            weightSum += this.weights[l+1];
        }

        // The mean overwrites the reference pixel in place; the cast truncates.
        referenceBuffer.putChar(offset, (char) (sum / weightSum));
    }

    @Override
    protected final int getChunkCount() {
        return Integer.parseInt(Settings.get("average.bucket.size.multiplicator"));
    }

    @Override
    protected final ProcessingMode chooseGainMode(final int frameCount) {
        return frameCount > Integer.parseInt(Settings.get("average.process.linear.threshold")) ?
			ProcessingMode.MULTITHREADED : ProcessingMode.LINEAR;
    }

}
