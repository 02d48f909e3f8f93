/*
 * Turns each pair of neighbouring source files in a folder into a new output file: one file of the
 * pair is copied under an _HBC name and receives metadata read from the other. The constructor
 * scans and sorts the folder once, and compose then walks the stored list two entries at a time,
 * so name order decides the pairing. Tasks go to a single-thread pool, and the caller waits on
 * each in submission order before reporting completion to the listener.
 */
package com.jalvifen.hbcomposer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.comparator.NameFileComparator;

/**
 * Composer that builds batch files from pairs of image and LCC files.
 */
public class BatchComposer implements Composer {
    /**
     * Package-visible so BatchSingleComposer's tasks can report progress; every use checks for
     * null, so null means no reporting.
     */
    ProgressListener listener;

    /**
     * Decides the pair layout in compose: "image-lcc" (any case) puts the image first in each
     * pair, and any other value puts the LCC file first.
     */
    private String type;

    /**
     * Appended to each output base name; since ComposeMode.fromLabel matches names containing
     * _HBC, outputs left in the folder are skipped by later scans.
     */
    private static String suffix = "_HBC";
    /**
     * With one thread, pairs are processed one after another even though each is submitted as a
     * separate task.
     */
    private static int defaultPoolSize = 1;

    protected final String folder;
    protected final Metadata settings;
    protected int fileCount;
    protected ArrayList<File> files;
    private String extension;

    // ================= Constructor ================= //
    @SneakyThrows
    public BatchComposer(String extension, String folder, Metadata settings, String type) {
        this.listener = null;
        this.files = new ArrayList<>();
        this.fileCount = 0;
        this.type = type;


        this.extension = extension;
        this.folder = folder;
        this.settings = settings;

        File srcDir = new File(this.folder);
        if (!srcDir.isDirectory()) {
            throw new IOException("Invalid source folder: " + this.folder);
        }
        if (!srcDir.exists()) {
            throw new IOException("Source folder does not exist: " + this.folder);
        }
        if (FileType.fromExtension(this.extension) == null) {
            throw new IOException("Invalid file extension: " + this.extension + ". Only 3FR and FFF files are supported.");
        }

        File[] allFiles = srcDir.listFiles();
        if (allFiles == null) {
            throw new RuntimeException(String.format("WARNING: No valid files of the specified type '%s' have been found in the specified folder.%nExiting...%n%n", this.extension.toUpperCase()));
        }

        // Sorting by name fixes which files end up next to each other, and so which files are
        // paired.
        Arrays.sort(allFiles, NameFileComparator.NAME_COMPARATOR);


        for (File candidate : allFiles) {
            if (!candidate.getName().toLowerCase().endsWith("." + this.extension.toLowerCase())) {
                continue;
            }
            // Drops earlier outputs (names containing _HBC) and files whose whole name equals a
            // mode label, such as FA.3FR.
            if (ComposeMode.fromLabel(candidate.getName()) != null) {
                continue;
            }
            this.files.add(candidate);
        }
        this.fileCount = this.files.size();
    }

    // ================= Public API ================= //
    @Override
    public final void setListener(HBComposer listener) {
        this.listener = listener;
    }

    @Override
    public final String getType() {
        return this.type;
    }

    @Override
    public ComposeMode chooseMode(FileType sourceType) {
        return ComposeMode.BATCH_LCC;
    }

    /**
     * Strategy. Implements the current composing approach.
     */
    @Override
    public void compose() {
        // Integer division means that with an odd count the last file has no partner and is left
        // out.
        int totalSlices = files.size() / 2;
        if (this.listener != null) {
            this.listener.reset();
            this.listener.startLoading();
            this.listener.setTotal(totalSlices);
            this.listener.start();
        }

        ExecutorService executor = Executors.newFixedThreadPool(defaultPoolSize);
        List<Future<?>> futures = new ArrayList<>();

        for (int i = 0; i < fileCount / 2; i++) {
            final int pairIndex = i;
            Future<?> future = executor.submit(() -> {

                // For example, with five files and type image-lcc, pair 1 gives shift 2, so the
                // third file is copied and the fourth supplies metadata; the fifth file belongs to
                // no pair.
                int shift = pairIndex << 1;
                int imageIndex = (this.type.equalsIgnoreCase("image-lcc")) ? shift : shift + 1;
                int lccIndex = (this.type.equalsIgnoreCase("image-lcc")) ? shift + 1 : shift;

                // Output goes in the source folder as <image base>_HBC.<image extension>, and the
                // copy replaces any existing file of that name.
                String filePath = String.format("%s" + File.separator + "%s.%s", folder, FilenameUtils.getBaseName(this.files.get(imageIndex).getName()) + suffix, FilenameUtils.getExtension(this.files.get(imageIndex).getName()));
                File outFile = new File(filePath);
                try {
                    FileUtils.copyFile(this.files.get(imageIndex), outFile);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }

                try (ImageFile target = new ImageFile(outFile, "rw")) {
                    // A new Metadata is built from settings for each pair, then filled from the
                    // LCC file.
                    Metadata data = new Metadata(this.settings);
                    data.readFrom(this.files.get(lccIndex).getAbsolutePath());
                    target.setMetadata(data);
                    target.flush();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }

                if (listener != null) {
                    listener.advance(1);
                }
            });
            futures.add(future);
        }

        try {
            // Waits in submission order; the first failed pair is rethrown wrapped and later
            // futures are not awaited, but shutdown in finally still lets already queued pairs
            // run.
            for (Future<?> f : futures) {
                try {
                    f.get();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        } finally {
            executor.shutdown();
        }

        // Loading and composing are reported only after every pair is written, because all the
        // work happens in the loop above.
        if (this.listener != null) {
            this.listener.startComposing(totalSlices);
            this.listener.finishLoading();
        }

        if (this.listener != null) {
            this.listener.finish();
        }
    }

    // ================= Internal logic ================= //

    /**
     * Collects the source files of the configured type from the source folder.
     */
    @SneakyThrows
    private void loadFiles() {
        // Repeats the constructor's scan and appends to files without clearing it, so running it
        // after construction would list each file twice.
        File folder = new File(this.folder);
        if (!folder.isDirectory()) {
            throw new IOException("Invalid source folder: " + this.folder);
        }
        if (!folder.exists()) {
            throw new IOException("Source folder does not exist: " + this.folder);
        }
        if (FileType.fromExtension(this.extension) == null) {
            throw new IOException("Invalid file extension: " + this.extension + ". Only 3FR and FFF files are supported.");
        }

        File[] allFiles = folder.listFiles();
        if (allFiles == null) {
            throw new RuntimeException(String.format("WARNING: No valid files of the specified type '%s' have been found in the specified folder.%nExiting...%n%n", this.extension.toUpperCase()));
        }

        Arrays.sort(allFiles, NameFileComparator.NAME_COMPARATOR);

        for (File candidate : allFiles) {
            if (!candidate.getName().toLowerCase().endsWith("." + this.extension.toLowerCase())) {
                continue;
            }
            if (ComposeMode.fromLabel(candidate.getName()) != null) {
                continue;
            }
            this.files.add(candidate);
        }
        this.fileCount = this.files.size();
    }

}
