/*
 * Runs the same folder scan as BatchLccProcessor, inherited through its constructor, but corrects
 * each matching file on its own instead of in pairs. Each file is copied with its raw sidecars to
 * a _HBC-suffixed file in the same folder, and the params corrector is applied to that copy.
 * Progress counts files rather than pairs. The run ends with the same wait, shutdown and
 * completion reporting as the pair version.
 */
package com.jalvifen.hbcomposer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public final class BatchSingleLccProcessor extends BatchLccProcessor {
        /**
         * Hides the parent's field with the same value, so outputs follow the same naming and are
         * skipped by the inherited scan.
         */
        private static String outputSuffix = "_HBC";
        private static int step = 1;

        public BatchSingleLccProcessor(String extension, String sourceFolder, LccCorrector params, String name) {
            super(extension, sourceFolder, params, name);
        }

        @Override
        public final ProcessMode getProcessMode(FileType fileFormat) {
            return ProcessMode.BATCH_SINGLE_LCC;
        }

        @Override
        public final Properties process() {
            // One unit of progress per file: 5 matching files give a total of 5, with no file left
            // out.
            final int nFiles = files.size();

            if (listener != null) {
                listener.resetMpxlProgress();
                listener.resetFileProgress();
                listener.setFileTotal(nFiles);
                listener.startFileTimer();
            }

            ExecutorService service = Executors.newFixedThreadPool(1);
            List<Future> futures = new ArrayList<Future>();

            // process files
            for (int i = 0; i < fileCount; i++) {
                final int n = i;

                futures.add(service.submit(() -> {
                        // define destination file
                        String path = String.format("%s" + File.separator + "%s.%s",
                                sourceFolder,
                                FilenameUtils.getBaseName(((File)files.get(n)).getName()) + outputSuffix,
                                FilenameUtils.getExtension(((File)files.get(n)).getName()));
                        File f = new File(path);

                        // copy input file to output destination
                        try {
                            FileUtils.copyFile((File) files.get(n), f);
                            SidecarCopier.copyRawSidecars((File) files.get(n), f);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }

                        // corrected file
                        try (ImageFile img = new ImageFile(f, "rw")) {
                            // The same params instance serves every file, and the single-thread
                            // pool means no two copies use it at the same time.
                            img.setProcessor(this.params);
                            img.applyProcessorIfWritable();
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    if (listener != null) {
                        listener.incrementFileProgress(1);
                    }
                }));
            }

            try {
                for (Future future : futures) {
                    try {
                        // The first failing file ends the wait with a RuntimeException that wraps
                        // its error.
                        future.get();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            } finally {
                service.shutdown();
            }

            if (listener != null) {
                listener.setFileProgress(nFiles);
                listener.stopFileTimer();
                listener.showCompletion();
            }

            return null;
        }
}
