package com.jalvifen.hbcomposer;

/**
 * Image composite creator.
 */
public final class ComposerFactory {

    /**
     * Create image composite.
     *
     * @param algorithm Image composite algorithm (AVG or MED)
     * @param extension Input file extension
     * @param sourceFolder Source folder
     * @param oversampling Image sampling size
     * @param lccImage Image holding LCC data
     * @return ComposerPlugin
     */
    public static ComposerPlugin create(String algorithm, String extension,
            String sourceFolder, int oversampling, LccImage lccImage) {

        // check null algo
        if (algorithm == null) {
            // A null algorithm gives null, as does any unrecognised name at the end, so callers
            // must check the result.
            return null;
        }

        // Names are matched ignoring case. For average and median, oversampling 1 selects the
        // plain composer and values above 1 the oversampled one. Values below 1 throw
        // IllegalArgumentException instead of returning null. The LCC branches pass the algorithm
        // string on as the batch type. ImageLccBatch checks it against "image-lcc" only, and
        // SingleLccBatch.process ignores it. Batch constructors scan the folder and can throw.
        if (algorithm.equalsIgnoreCase("AVERAGE")
                || algorithm.equalsIgnoreCase("AVG")
                || algorithm.equalsIgnoreCase("MEAN")) {
            // create average composite
            if (oversampling == 1) {
                // pure average with no interpolation
                return new AverageComposer(extension, sourceFolder, oversampling,
                        lccImage);
            } else if (oversampling > 1) {
                // average from oversampled images
                return new OversampledAverageComposer(extension, sourceFolder,
                        oversampling, lccImage);
            } else {
                // handle wrong value for oversampling
                throw new IllegalArgumentException(
                        "Oversampling factor must be greater than or equal to 1");
            }
        } else if (algorithm.equalsIgnoreCase("MEDIAN")
                || algorithm.equalsIgnoreCase("MED")) {
            // create median composite
            if (oversampling == 1) {
                // pure median with no interpolation
                return new MedianComposer(extension, sourceFolder, oversampling,
                        lccImage);
            } else if (oversampling > 1) {
                // median from oversampled images
                return new OversampledMedianComposer(extension, sourceFolder,
                        oversampling, lccImage);
            } else {
                // handle wrong value for oversampling
                throw new IllegalArgumentException(
                        "Oversampling factor must be greater than or equal to 1");
            }
        } else if (algorithm.equalsIgnoreCase("LCC-IMAGE")
                || algorithm.equalsIgnoreCase("IMAGE-LCC")) {
            // create lcc image-to-3fr batch dispatcher
            return new ImageLccBatch(extension, sourceFolder, lccImage, algorithm);
        } else if (algorithm.equalsIgnoreCase("SINGLE-LCC")) {
            // create lcc 3fr-to-3fr batch dispatcher
            return new SingleLccBatch(extension, sourceFolder, lccImage, algorithm);
        }

        // handle wrong value for algorithm
        return null;
    }
}
