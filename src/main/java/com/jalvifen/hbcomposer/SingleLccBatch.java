/*
 * Uses the folder scan of ImageLccBatch but treats every scanned file on its own. Each file is
 * copied to a name with the "_HBC" suffix, and the same shared lccImage is written into the copy,
 * so no scanned file supplies LCC data. The type string passed up is used only by getName.
 */
package com.jalvifen.hbcomposer;

import java.io.File;
import java.io.IOException;
import java.util.stream.IntStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public final class SingleLccBatch extends ImageLccBatch {

    // define output file suffix
    private static String OUTPUT_SUFFIX = "_HBC";

    /**
     * Constructor.
     *
     * @param extension Input 3FR file extension
     * @param sourceFolder Input/Output folder
     * @param lccImage Image holding LCC data
     * @param type Either 'single-lcc' or 'image-lcc'
     */
    public SingleLccBatch(String extension, String sourceFolder,
            LccImage lccImage, String type) {
        super(extension, sourceFolder, lccImage, type);
    }

    @Override
    public final ProcessingMode getProcessMode(FileFormat fileFormat) {
        // Returns BATCH_SINGLE_LCC whatever format is passed.
        return ProcessingMode.BATCH_SINGLE_LCC;
    }

    /**
     * Run actual method.
     */
    @Override
    public final void process() {

        int num, step;
        num = files.size();
        step = 1;
        if (listener != null) {
            listener.resetMpxlProgress();
            listener.resetFileProgress();
            listener.setFileTotal(num);
            listener.startFileTimer();
        }
        // Unlike the parent's pairing, every file is handled: 5 files give 5 outputs. num and
        // fileCount both equal the scanned count.
        IntStream.range(0, fileCount).sequential().forEach((i) -> {
            // compose output filename
            File out;
            String outPath = String.format(
                    "%s" + File.separator + "%s.%s", sourceFolder,
                    FilenameUtils.getBaseName(files.get(i).getName()) + OUTPUT_SUFFIX,
                    FilenameUtils.getExtension(files.get(i).getName()));
            out = new File(outPath);
            try {
                FileUtils.copyFile(files.get(i), out);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
            try (TiffFile tiff = new TiffFile(out, "rw")) {
                // Writes the same LccImage into each copy without reloading it.
                tiff.write(lccImage);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
            if (listener != null) {
                listener.incrementFileProgress(step);
            }

        });
        if (listener != null) {
            listener.setFileProgress(num);
            listener.stopFileTimer();
            listener.showCompletion();
        }
    }
}
