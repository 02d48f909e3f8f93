/*
 * Scans one folder for files with the given extension, sorts them by name and skips names that
 * already mark an output, then walks them in consecutive pairs. For each pair it copies one file
 * to a name with the "_HBC" suffix and writes into that copy an LCC image loaded from the other
 * file of the pair. The constructor does the scan and fills files and fileCount, which process
 * then reads. Progress is reported only if attachTo was called before process. SingleLccBatch
 * reuses the same scan with its own process step.
 */
package com.jalvifen.hbcomposer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.IntStream;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.comparator.NameFileComparator;

public class ImageLccBatch implements ComposerPlugin {

    // define output file suffix
    private static String OUTPUT_SUFFIX = "_HBC";

    // ui callback
    ProgressListener listener = null;

    // shared
    private String type;
    private String extension;
    protected final String sourceFolder;
    protected final LccImage lccImage;
    /**
     * Filled once by the constructor, and fileCount is set to its size at that point.
     */
    protected ArrayList<File> files = new ArrayList<>();
    protected int fileCount = 0;

    /**
     * Constructor.
     *
     * @param extension Input 3FR file extension
     * @param sourceFolder Input/Output folder
     * @param lccImage Image holding LCC data
     * @param type Either 'single-lcc' or 'image-lcc'
     */
    @SneakyThrows
    public ImageLccBatch(String extension, String sourceFolder,
            LccImage lccImage, String type) {

        this.type = type;
        this.extension = extension;
        this.sourceFolder = sourceFolder;
        this.lccImage = lccImage;

        //
        // SCAN INPUT FOLDER
        //
        File folder, filesIn[];
        // SneakyThrows lets the checked IOExceptions below leave the constructor without a throws
        // clause, so callers such as the factory receive them undeclared.
        if (!((folder = new File(sourceFolder)).isDirectory())) {
            throw new IOException("Invalid source folder: " + sourceFolder);
        }
        if (!folder.exists()) {
            throw new IOException("Source folder does not exist: " + sourceFolder);
        }
        if (FileFormat.fromExtension(extension) == null) {
            throw new IOException("Invalid file extension: " + extension
                    + ". Only 3FR and FFF files are supported.");
        }
        // File.listFiles returns null on an I/O error or a non-directory, which surfaces here as a
        // RuntimeException.
        if ((filesIn = folder.listFiles()) == null) {
            throw new RuntimeException(String.format(
                    "WARNING: No valid files of the specified type '%s' have been found in the specified folder.%n"
                    + "Exiting...%n%n", extension.toUpperCase()));
        }

        // skip 3FR files already processed
        Arrays.sort(filesIn, NameFileComparator.NAME_COMPARATOR);
        // The sort decides the pairing in process: with files A, B, C, D the pairs are (A,B) and
        // (C,D).
        for (File in : filesIn) {
            String name;
            // Both sides are lower-cased, so "x.3fr" and "x.3FR" both match extension "3FR".
            if (!(name = in.getName()).toLowerCase().endsWith(
                    "." + extension.toLowerCase())) {
                continue; // not our file
            }
            // A name is skipped if it contains "_HBC" or equals a ProcessingMode label, ignoring
            // case.
            if (ProcessingMode.fromFileName(name) != null) {
                continue; // processed before
            }
            files.add(in);
        }
        fileCount = files.size();
    }

    @Override
    public final String getName() {
        return type;
    }

    @Override
    public ProcessingMode getProcessMode(FileFormat fileFormat) {
        // Returns BATCH_LCC whatever format is passed.
        return ProcessingMode.BATCH_LCC;
    }

    @Override
    public final void attachTo(HBComposer that) {
        // This compiles only because HBComposer is a ProgressListener.
        this.listener = that;
    }

    /**
     * Repeats the constructor's scan, appending matches to files without clearing it and then
     * resetting fileCount.
     */
    @SneakyThrows
    private void scanFiles() {
        File folder, filesIn[];
        if (!((folder = new File(sourceFolder)).isDirectory())) {
            throw new IOException("Invalid source folder: " + sourceFolder);
        }
        if (!folder.exists()) {
            throw new IOException("Source folder does not exist: " + sourceFolder);
        }
        if (FileFormat.fromExtension(extension) == null) {
            throw new IOException("Invalid file extension: " + extension
                    + ". Only 3FR and FFF files are supported.");
        }
        if ((filesIn = folder.listFiles()) == null) {
            throw new RuntimeException(String.format(
                    "WARNING: No valid files of the specified type '%s' have been found in the specified folder.%n"
                    + "Exiting...%n%n", extension.toUpperCase()));
        }
        Arrays.sort(filesIn, NameFileComparator.NAME_COMPARATOR);
        for (File in : filesIn) {
            String name;
            if (!(name = in.getName()).toLowerCase().endsWith(
                    "." + extension.toLowerCase())) {
                continue; // not our file
            }
            if (ProcessingMode.fromFileName(name) != null) {
                continue; // processed before
            }
            files.add(in);
        }
        fileCount = files.size();
    }

    /**
     * Run actual method.
     */
    @Override
    public void process() {

        // Counts whole pairs. An odd last file is never processed: 5 files give 2 pairs, and the
        // fifth is left untouched.
        int half = files.size() / 2;
        if (listener != null) {
            listener.resetMpxlProgress();
            listener.resetFileProgress();
            listener.setFileTotal(half);
            listener.startFileTimer();
        }
        // Sequential order keeps the copies and the listener calls on one thread, one pair after
        // another.
        IntStream.range(0, fileCount / 2).sequential().forEach((i) -> {
            int a = i << 1;
            // For type "image-lcc" (ignoring case), the first file of a pair is copied and the
            // second supplies the LCC data. Any other type string swaps them. Example: for i = 1,
            // a = 2, so with "image-lcc" b = 2 is copied and c = 3 is loaded.
            int b = (type.equalsIgnoreCase("image-lcc") ? a : a + 1);
            int c = (type.equalsIgnoreCase("image-lcc") ? a + 1 : a);

            // compose output filename
            File out;
            // The output goes into the source folder: "IMG1.3FR" becomes "IMG1_HBC.3FR".
            // FileUtils.copyFile overwrites an existing file of that name.
            String outPath = String.format(
                    "%s" + File.separator + "%s.%s", sourceFolder,
                    FilenameUtils.getBaseName(files.get(b).getName()) + OUTPUT_SUFFIX,
                    FilenameUtils.getExtension(files.get(b).getName()));
            out = new File(outPath);
            try {
                FileUtils.copyFile(files.get(b), out);
            } catch (IOException ex) {
                // The lambda cannot throw checked exceptions. Wrapping stops the loop at this
                // pair, and outputs from earlier pairs stay on disk.
                throw new RuntimeException(ex);
            }
            try (TiffFile tiff = new TiffFile(out, "rw")) {
                LccImage t;
                (t = new LccImage(lccImage)).setPath(files.get(c).getAbsolutePath());
                tiff.write(t);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
            if (listener != null) {
                listener.incrementFileProgress(1);
            }
        });
        if (listener != null) {
            // Sets progress to the full pair count at the end, whatever the increments reached.
            listener.setFileProgress(half);
            listener.stopFileTimer();
            listener.showCompletion();
        }
    }
}
