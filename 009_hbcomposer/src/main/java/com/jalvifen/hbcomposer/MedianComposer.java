package com.jalvifen.hbcomposer;

import java.util.List;

public final class MedianComposer extends AbstractComposer {
    public MedianComposer(String extension, String sourceFolder, int exponent, double ratio, boolean inverted, Metadata metadata) {
        super(extension, sourceFolder, exponent, ratio, inverted, metadata);
    }

    @Override
    public final String getType() {
        return "median";
    }

    /**
     * Selects the most suitable {@link ComposeMode} based on the input source file type.
     *
     * @param input The FileType of the source image (FILE_3FR, FILE_FFF).
     * @return The inferred ComposeMode.
     */
    @Override
    public final ComposeMode chooseMode(FileType input) {
        if (input == FileType.FILE_3FR) {
            return ComposeMode.FM3FR;
        }
        return ComposeMode.FMFFF;
    }

    @Override
    protected final void composeSlice(RawFile target, List<RawFile> others, int baseOffset) {
        // A fresh instance per call keeps concurrent tasks from sharing state.
        WeightedMedian median = (this.exponent == 1) ? new SimpleAccumulator() : new WeightedMedianTracker();
        // imageCount counts the target too. Weight index 0 is the target, and the others get 1 to n
        // in list order.
        int imageCount = others.size() + 1;

        // The target's value is read before it is overwritten at the same offset. Each offset
        // belongs to one task only, so the read and write are not shared.
        median.add(target.readChar(baseOffset, true), weightCurve.weight(0, imageCount));
        int imageCounter = 1;
        for (RawFile w : others) {
            median.add(w.readChar(baseOffset, true), weightCurve.weight(imageCounter, imageCount));
            imageCounter++;

        }
        target.writeChar(baseOffset, median.median(), true);
    }

    @Override
    protected final int getBucketSizeMultiplier() {
        // Read on every call, including from the superclass constructor. A missing or non-integer
        // property throws NumberFormatException.
        return Integer.parseInt(LicenseStore.getProperty("median.bucket.size.multiplicator"));
    }

    @Override
    protected final ProcessingMode selectThreading(int availableCores) {
        int threshold = Integer.parseInt(LicenseStore.getProperty("median.process.linear.threshold"));
        // Multithreading is chosen only when the image count is strictly above the threshold.
        if (availableCores > threshold) {
            return ProcessingMode.MULTITHREADED;
        }
        return ProcessingMode.LINEAR;
    }
}
