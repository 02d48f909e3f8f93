package com.jalvifen.hbcomposer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.NameFileComparator;

/**
 * Base for composers that merge every slice into one output file, one sample offset at a time.
 * Subclasses supply the per-offset merge, the batch multiplier and the threading choice.
 */
public abstract class AbstractComposer implements Composer {
    // ================= Fields ================= //
    protected final int exponent;
    protected CurveFunction weightCurve = null;

    private ProgressListener listener;
    private int batchSize;
    private Metadata metadata = null;

    // Executor
    private ThreadPoolExecutor executor;
    // Files
    private ArrayList<File> pendingFiles;
    private String extension;
    private String sourceFolder;
    private int fileCount;

    // Curve parameters
    private double ratio = 0.5;
    private boolean inverted = false;

    // ================= Constructor ================= //
    public AbstractComposer(String extension, String sourceFolder, int exponent, double ratio, boolean inverted, Metadata metadata) {
        this.listener = null;
        this.pendingFiles = new ArrayList<>();
        this.fileCount = 0;

        // Field initialization
        int cores = Runtime.getRuntime().availableProcessors();
        // The queue is unbounded, so the pool never grows past its core size: at most twice the
        // processor count.
        this.executor = new ThreadPoolExecutor(
                cores << 1,
                cores << 2,
                60L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                new ThreadPoolExecutor.CallerRunsPolicy()
        );
        // This runs inside the constructor, before subclass fields are set, so
        // getBucketSizeMultiplier must not depend on them. Example: 8 cores and a multiplier of 4
        // give 64 bytes per batch, which is 32 two-byte samples.
        this.batchSize = (cores << 1) * getBucketSizeMultiplier();

        // Common
        this.exponent = exponent;
        this.ratio = ratio;
        this.inverted = inverted;
        this.metadata = metadata;

        // Load files
        this.loadSourceFiles(extension, sourceFolder);
    }

    // ================= Abstract methods ================= //
    protected abstract ProcessingMode selectThreading(int availableCores);
    protected abstract int getBucketSizeMultiplier();
    protected abstract void composeSlice(RawFile target, List<RawFile> sources, int baseOffset);

    // ================= Public API ================= //

    /**
     * Sets the listener for tracking composing progress.
     *
     * @param listener A valid {@link HBComposer} instance.
     */
    @Override
    public final void setListener(HBComposer listener) {
        this.listener = listener;
    }

    /**
     * Strategy. Implements the current composing approach.
     */
    @Override
    @SneakyThrows
    public final void compose() {
        // Counted before the first file is removed below, so the total includes the slice that
        // becomes the output.
        int totalSlices = pendingFiles.size();
        if (this.listener != null) {
            this.listener.reset();
            this.listener.startLoading();
            this.listener.setTotal(totalSlices);
            this.listener.start();
        }
        // fileCount is fixed at load time and also includes the first slice.
        this.weightCurve = CurveFunction.create(this.fileCount, this.exponent, this.ratio, this.inverted);

        // Decide output file type
        // The output (= first) file is the LCC one. It is obtained from copying the first slice (discarded afterward).
        File lccFile;
        // Any extension other than 3FR (ignoring case) gets the FFF output name. The output is
        // written into the source folder under the mode label, and loadSourceFiles skips files
        // with that name, so a later run does not read it back as a source.
        if (this.extension.equalsIgnoreCase(FileType.FILE_3FR.getExtension())) {
            lccFile = new File(String.format("%s" + File.separator + "%s", this.sourceFolder, this.chooseMode(FileType.FILE_3FR).getLabel()));
        } else {
            lccFile = new File(String.format("%s" + File.separator + "%s", this.sourceFolder, this.chooseMode(FileType.FILE_FFF).getLabel()));
        }

        // The first file in name order is copied to the output and dropped from the pending list.
        // It is both the target and the sample with weight index 0. If no file matched, remove(0)
        // throws.
        FileUtils.copyFile(this.pendingFiles.remove(0), lccFile);

        // Apply settings, then load the image
        try (ImageFile lccImage = new ImageFile(lccFile, "rw")) {
            if(this.metadata != null) {
                lccImage.setMetadata(this.metadata);
            }
            lccImage.load();
            if (this.listener != null) {
                this.listener.advance(1);
            }

            // Load other slices
            List<RawFile> slices = Arrays.asList(new RawFile[pendingFiles.size()]);
            // Slices load in parallel, but each is stored at its name-order position, so name order
            // decides its position in sources and therefore the weight index it gets. A failed load
            // is rethrown unchecked and ends the stream.
            pendingFiles.parallelStream().forEach(
                    slice -> {
                        try {
                            ImageFile f = new ImageFile(slice, "r");
                            f.load();
                            slices.set(pendingFiles.indexOf(slice), f);

                            if (this.listener != null) {
                                this.listener.advance(1);
                            }

                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }
            );
            // Copied into a plain list once every load has finished.
            ArrayList<RawFile> sources = new ArrayList<>(slices);

            // Pass the LCC image and source slices to the composing pipeline
            if (this.listener != null) {
                this.listener.startComposing(totalSlices);
                this.listener.finishLoading();
            }
            // The value passed is the number of images, including the output.
            ProcessingMode processing = selectThreading(sources.size() + 1);

            switch (processing) {
                case LINEAR -> runLinear(lccImage, sources);
                case MULTITHREADED -> runMultithreaded(lccImage, sources);
            }
        } finally {
            // After this the executor accepts no new work, so compose runs once per instance.
            this.shutdownExecutor();
        }
        System.out.println();
        System.out.println("Done! Generated file: " + this.sourceFolder + File.separator + lccFile.getName());

        if (this.listener != null) {
            this.listener.finish();
        }
    }

    // ================= Internal logic ================= //
    /**
     * Collects the source files of the given type from the source folder.
     *
     * @param extension    Either `3FR` or `FFF`.
     * @param sourceFolder Source folder, where 3FR or FFF file are located.
     */
    @SneakyThrows
    private void loadSourceFiles(String extension, String sourceFolder) {
        this.sourceFolder = sourceFolder;
        this.extension = extension;
        File folder = new File(sourceFolder);
        if (!folder.isDirectory()) {
            throw new IOException("Invalid source folder: " + sourceFolder);
        }
        if (!folder.exists()) {
            throw new IOException("Source folder does not exist: " + sourceFolder);
        }
        if (FileType.fromExtension(extension) == null) {
            throw new IOException("Invalid file extension: " + extension + ". Only 3FR and FFF files are supported.");
        }

        File[] allFiles = folder.listFiles();
        if (allFiles == null) {
            throw new RuntimeException(String.format("WARNING: No valid files of the specified type '%s' have been found in the specified folder.%nExiting...%n%n", extension.toUpperCase()));
        }
        Arrays.sort(allFiles, NameFileComparator.NAME_COMPARATOR);

        for (File candidate : allFiles) {
            if (!candidate.getName().toLowerCase().endsWith("." + extension.toLowerCase())) {
                continue;
            }
            if (ComposeMode.fromLabel(candidate.getName()) != null) {
                continue;
            }
            pendingFiles.add(candidate);
        }
        this.fileCount = pendingFiles.size();
    }

    /**
     * Runs the composing pipeline as a multi-threaded task.
     *
     * @param lccImage The output LCC image.
     * @param sources  The other files (source slices) involved in the composition.
     */
    private void runMultithreaded(ImageFile lccImage, ArrayList<RawFile> sources) {
        List<Future<Void>> batch = new ArrayList<>();
        // 16 bits per sample give 2 bytes. For example, a strip of 48,000,000 bytes / (2 * 1,000,000)
        // gives 24 progress units, with integer division dropping any remainder.
        int bytesPerSample = lccImage.getBitsPerSample() / Byte.SIZE;
        int totalMb = lccImage.getStripByteCount() / (bytesPerSample * 1000000);

        if (this.listener != null) {
            this.listener.reset();
            this.listener.setSliceTotal(totalMb);
            this.listener.startSlices();
        }

        // Each pass submits one batch and waits for all of it before the next. This caps pending
        // futures at batchSize / bytesPerSample.
        for (int offset = 0; offset < lccImage.getStripByteCount(); offset += this.batchSize) {
            batch.clear();
            // The last batch is cut to the bytes that remain.
            int end = Math.min(this.batchSize, lccImage.getStripByteCount() - offset);
            for (int i = offset; i < offset + end; i += bytesPerSample) {
                final int baseOffset = i;
                batch.add(executor.submit(() -> {
                    composeSlice(lccImage, sources, baseOffset);

                    // progress update
                    if (baseOffset % (1000000 * bytesPerSample) == 0) {
                        int megaIndex = baseOffset / (1000000 * bytesPerSample);
                        if (this.listener != null) {
                            this.listener.update(megaIndex);
                        }
                    }
                    return null;
                }));
            }

            try {
                for (Future<Void> f : batch) {
                    // Waits in submission order. The first failed task ends the run with a
                    // RuntimeException.
                    f.get();
                }
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException("Multi-threading error: " + e.getMessage());
            }
        }

        // Written out only after every task of every batch has completed.
        lccImage.flush();

        if (this.listener != null) {
            // Sends the final total, which the per-block updates never reach exactly.
            this.listener.update(totalMb);
            this.listener.finishSlices();
        }
    }

    /**
     * Runs the composing pipeline as a single-thread linear task.
     *
     * @param lccImage The output LCC image.
     * @param sources  The other files (source slices) involved in the composition.
     */
    private void runLinear(ImageFile lccImage, ArrayList<RawFile> sources) {
        int bytesPerSample = lccImage.getBitsPerSample() / Byte.SIZE;
        int totalMb = lccImage.getStripByteCount() / (bytesPerSample * 1000000);

        if (this.listener != null) {
            this.listener.reset();
            this.listener.setSliceTotal(totalMb);
            this.listener.startSlices();
        }

        int lastMb = 0;
        // Progress is sent only when the block index rises, so the first report is 1, after
        // 1,000,000 samples.
        for (int offset = 0; offset < lccImage.getStripByteCount(); offset += bytesPerSample) {
            composeSlice(lccImage, sources, offset);
            int currentMb = offset / (1000000 * bytesPerSample);
            if (currentMb > lastMb) {
                if (this.listener != null) {
                    this.listener.update(currentMb);
                }
                lastMb = currentMb;
            }
        }

        lccImage.flush();

        if (this.listener != null) {
            this.listener.update(totalMb);
            this.listener.finishSlices();
        }
    }

    /**
     * Shuts down the {@link java.util.concurrent.ExecutorService} service.
     */
    private void shutdownExecutor() {
        executor.shutdown();
    }

    // ================= Getters ================= //
    private String getSourceFolder() {
        return this.sourceFolder;
    }

    private String getExtension() {
        return this.extension;
    }

    private int getFileCount() {
        return this.fileCount;
    }

    private int getExponent() {
        return this.exponent;
    }
}
