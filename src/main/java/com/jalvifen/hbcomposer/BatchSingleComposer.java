/*
 * Writes one output per source file instead of per pair: each matching file from the inherited
 * sorted scan is copied under an _HBC name and given the shared settings metadata. Tasks run on a
 * single-thread pool, and compose waits for them in order before signalling the listener.
 */
package com.jalvifen.hbcomposer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Composer that builds one batch file per source file, all sharing the same settings.
 */
public final class BatchSingleComposer extends BatchComposer {
    /**
     * These statics hide the parent's private ones with the same values; compose reads the copies
     * declared here.
     */
    private static String suffix = "_HBC";
    private static int defaultPoolSize = 1;


    // ================= Constructor ================= //
    public BatchSingleComposer(String extension, String folder, Metadata settings, String type) {
        super(extension, folder, settings, type);
    }

    // ================= Public API ================= //
    @Override
    public final ComposeMode chooseMode(FileType sourceType) {
        return ComposeMode.BATCH_SINGLE_LCC;
    }

    /**
     * Strategy. Implements the current composing approach.
     */
    @Override
    public final void compose() {
        // Every scanned file counts, so an odd number of files leaves nothing out here, unlike the
        // paired parent.
        int totalSlices = files.size();
        if (this.listener != null) {
            this.listener.reset();
            this.listener.startLoading();
            this.listener.setTotal(totalSlices);
            this.listener.start();
        }

        ExecutorService executor = Executors.newFixedThreadPool(defaultPoolSize);
        List<Future<?>> futures = new ArrayList<>();

        for (int i = 0; i < fileCount; i++) {
            final int fileIndex = i;
            Future<?> future = executor.submit(() -> {

                // For example, shot.3FR in the folder becomes shot_HBC.3FR beside it.
                String filePath = String.format("%s" + File.separator + "%s.%s", folder, FilenameUtils.getBaseName(this.files.get(fileIndex).getName()) + suffix, FilenameUtils.getExtension(this.files.get(fileIndex).getName()));
                File outFile = new File(filePath);
                try {
                    FileUtils.copyFile(this.files.get(fileIndex), outFile);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }

                try (ImageFile target = new ImageFile(outFile, "rw")) {
                    // The same settings object is passed for every file, unlike the parent, which
                    // builds a fresh Metadata per pair and fills it from an LCC file.
                    target.setMetadata(this.settings);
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
            // A failure surfaces when its future is reached; shutdown in finally still lets
            // already submitted files complete.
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

        if (this.listener != null) {
            this.listener.startComposing(totalSlices);
            this.listener.finishLoading();
        }

        if (this.listener != null) {
            this.listener.finish();
        }
    }
}
