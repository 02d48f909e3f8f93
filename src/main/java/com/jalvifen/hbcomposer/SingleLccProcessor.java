/*
 * Corrects one image file: it copies the file and its raw sidecars to a _HBC-suffixed file beside
 * it, applies the given LccCorrector to that copy, and returns any gain the correction reports.
 * Progress is reported as a single file when a listener has been bound through bindTo.
 */
package com.jalvifen.hbcomposer;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public final class SingleLccProcessor implements Stack {
        private static String outputSuffix = "_HBC";
        /**
         * Stays null unless bindTo is called; process checks for null before every use.
         */
        private ProgressListener listener = null;

        private String name;
        private String extension;
        private String filePath;
        private LccCorrector params;

        public SingleLccProcessor(String extension, String filePath, LccCorrector params, String name) {
            this.name = name;
            this.extension = extension;
            this.filePath = filePath;
            this.params = params;
        }

        @Override
        public final String getName() {
            return this.name;
        }

        @Override
        public final ProcessMode getProcessMode(FileType fileFormat) {
            // Reports BATCH_LCC whatever the file format.
            return ProcessMode.BATCH_LCC;
        }

        @Override
        public final void bindTo(HBComposer listener) {
            this.listener = listener;
        }

        @Override
        public final Properties process() {
            Properties props = new Properties();

            if (listener != null) {
                listener.resetMpxlProgress();
                listener.resetFileProgress();
                listener.setFileTotal(1);
                listener.startFileTimer();
            }

            // Builds the output path beside the input, so /data/a.3FR gives /data/a_HBC.3FR;
            // getFullPathNoEndSeparator drops the trailing separator before one is added back.
            String path = String.format("%s" + File.separator + "%s.%s",
                    FilenameUtils.getFullPathNoEndSeparator(filePath),
                    FilenameUtils.getBaseName(filePath) + outputSuffix,
                    FilenameUtils.getExtension(filePath));
            File src = new File(filePath);
            File dst = new File(path);

            // copy input file to output destination
            try {
                FileUtils.copyFile(src, dst);
                SidecarCopier.copyRawSidecars(src, dst);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            // compute LCC
            Double lccAutoGain;
            // Only the copy is opened in rw mode, so the corrector never receives the source file.
            try (ImageFile img = new ImageFile(dst, "rw")) {
                img.setProcessor(this.params);
                lccAutoGain = img.applyProcessorIfWritable();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // The property is only set when applyProcessorIfWritable returns a gain, so callers
            // must treat a missing key as no gain. The returned Properties is never null here.
            if (lccAutoGain != null) {
                props.setProperty("lccAutoGain", String.valueOf(lccAutoGain));
            }

            if (listener != null) {
                listener.setFileProgress(1);
                listener.stopFileTimer();
                listener.showCompletion();
            }

            return props;
        }
}
