/*
 * Builds a name-sorted list of the files in one folder that have the given extension, then
 * processes them as consecutive pairs, each made of one image file and one LCC file. For each pair
 * it copies the image and its raw sidecars to a new file in the same folder whose name carries the
 * _HBC suffix. It then runs on that copy a fresh LccCorrector, built from params and pointed at
 * the pair's LCC file. The constructor does the scan, so files and fileCount are fixed before
 * process is called. bindTo is optional and only adds progress reporting, and the work runs on a
 * single-thread executor, so pairs are handled one at a time in list order.
 */
package com.jalvifen.hbcomposer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.comparator.NameFileComparator;

public class BatchLccProcessor implements Stack {
        /**
         * Appended to the base name of each output; names containing _HBC are dropped by the scan,
         * so earlier outputs are never picked up and paired again.
         */
        private static String outputSuffix = "_HBC";
        private static int step = 1;
        /**
         * Null until bindTo is called; every use in process checks for null, so processing also
         * runs with no progress reporting.
         */
        ProgressListener listener = null;

        protected final String sourceFolder;
        protected final LccCorrector params;
        /**
         * Matching files in name order; the pairing in process relies on this order, so an image
         * and its LCC file must sort next to each other.
         */
        protected ArrayList files = new ArrayList();
        protected int fileCount = 0;

        private String name;
        private String extension;

        @SneakyThrows
        public BatchLccProcessor(String extension, String sourceFolder, LccCorrector params, String name) {
            this.name = name;
            this.extension = extension;
            this.sourceFolder = sourceFolder;
            this.params = params;

            File f = new File(this.sourceFolder);
            if (!f.isDirectory()) throw new IOException("Invalid source folder: " + this.sourceFolder);
            if (!f.exists()) throw new IOException("Source folder does not exist: " + this.sourceFolder);

            // Extensions that FileType does not recognise are rejected before the folder is
            // listed.
            if (FileType.fromExtension(this.extension) == null) throw new IOException("Invalid file extension: " + this.extension + ". Only 3FR and FFF files are supported.");

            File[] ff = f.listFiles();
            if (ff == null) throw new RuntimeException(String.format("WARNING: No valid files of the specified type '%s' have been found in the specified folder.%nExiting...%n%n", this.extension.toUpperCase()));

            // Sorting by name fixes the pairing: for example a.3FR, b.3FR, c.3FR and d.3FR give
            // the pairs (a, b) and (c, d).
            Arrays.sort(ff, NameFileComparator.NAME_COMPARATOR);
            for (File f2 : ff) {
                // Keeps names ending in the extension, compared without case, and drops any name
                // that fromLabel maps to a mode. That covers every name containing _HBC and names
                // equal to a mode label such as FM.3FR.
                if (f2.getName().toLowerCase().endsWith("." + this.extension.toLowerCase()) && (ProcessMode.fromLabel(f2.getName()) == null)) {
                    files.add(f2);
                }
            }

            fileCount = files.size();
        }

        @Override
        public final String getName() {
            return this.name;
        }

        @Override
        public ProcessMode getProcessMode(FileType fileFormat) {
            return ProcessMode.BATCH_LCC;
        }

        @Override
        public final void bindTo(HBComposer listener) {
            this.listener = listener;
        }

        @SneakyThrows
        private void loadFiles() {
            File f = new File(this.sourceFolder);
            if (!f.isDirectory()) throw new IOException("Invalid source folder: " + this.sourceFolder);
            if (!f.exists()) throw new IOException("Source folder does not exist: " + this.sourceFolder);

            if (FileType.fromExtension(this.extension) == null) throw new IOException("Invalid file extension: " + this.extension + ". Only 3FR and FFF files are supported.");

            File[] ff = f.listFiles();
            if (ff == null) throw new RuntimeException(String.format("WARNING: No valid files of the specified type '%s' have been found in the specified folder.%nExiting...%n%n", this.extension.toUpperCase()));

            Arrays.sort(ff, NameFileComparator.NAME_COMPARATOR);
            for (File f2 : ff) {
                if (f2.getName().toLowerCase().endsWith("." + this.extension.toLowerCase()) && (ProcessMode.fromLabel(f2.getName()) == null)) {
                    files.add(f2);
                }
            }

            fileCount = files.size();
        }

        @Override
        public Properties process() {
            // Counts whole pairs, so an odd file count leaves the last file unprocessed; for
            // example, 5 files give 2 pairs.
            final int nFiles = files.size() / 2;

            if (listener != null) {
                listener.resetMpxlProgress();
                listener.resetFileProgress();
                listener.setFileTotal(nFiles);
                listener.startFileTimer();
            }

            // One worker thread, so the tasks run strictly one after another in submission order.
            ExecutorService service = Executors.newFixedThreadPool(1);
            List<Future> futures = new ArrayList<>();

            // process file pairs
            for (int i = 0; i < fileCount/2; i++) {
                final int n = i;

                futures.add(service.submit(() -> {
                        // define destination file
                        int k = n << 1;
                        // With the name image-lcc, in any case, the image comes first in each pair
                        // and the LCC file second; any other name swaps them. Example: n = 1 gives
                        // k = 2, so image 2 and LCC 3 for image-lcc, otherwise image 3 and LCC 2.
                        int imageIndex = name.equalsIgnoreCase("image-lcc") ?  k : k+1;
                        int lccIndex = name.equalsIgnoreCase("image-lcc") ?  k+1 : k;

                        // The output goes to the source folder as the image's base name plus _HBC
                        // with the original extension, so IMG1.3FR becomes IMG1_HBC.3FR.
                        String path = String.format("%s" + File.separator + "%s.%s",
                                sourceFolder,
                                FilenameUtils.getBaseName(((File)files.get(imageIndex)).getName()) + outputSuffix,
                                FilenameUtils.getExtension(((File)files.get(imageIndex)).getName()));
                        File f = new File(path);

                        // copy input file to output destination
                        try {
                            // Only the copy is opened below, so the source image file is never
                            // handed to the corrector.
                            FileUtils.copyFile((File) files.get(imageIndex), f);
                            SidecarCopier.copyRawSidecars((File) files.get(imageIndex), f);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }

                        // corrected file
                        try (ImageFile img = new ImageFile(f, "rw")) {
                            // A separate corrector is constructed for each pair and given that
                            // pair's LCC file path.
                            LccCorrector corrector = new LccCorrector(this.params);
                            corrector.setFilePath(((File)files.get(lccIndex)).getAbsolutePath());
                            img.setProcessor(corrector);
                            img.applyProcessorIfWritable();
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    // Counts one pair as done after its correction has finished.
                    if (listener != null) {
                        listener.incrementFileProgress(1);
                    }
                }));
            }

            try {
                // Waits on the futures in submission order; the first failure is rethrown wrapped
                // in a RuntimeException, and the remaining results are not awaited.
                for (Future future : futures) {
                    try {
                        future.get();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            } finally {
                // shutdown blocks new submissions but lets tasks already queued still run, so
                // later pairs may still be processed after a failure.
                service.shutdown();
            }

            if (listener != null) {
                // Sets progress to the full pair count once every future has returned.
                listener.setFileProgress(nFiles);
                listener.stopFileTimer();
                listener.showCompletion();
            }

            // Unlike SingleLccProcessor, a batch run gives callers no result properties.
            return null;
        }

}
