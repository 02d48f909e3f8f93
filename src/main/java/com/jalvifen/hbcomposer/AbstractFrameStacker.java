package com.jalvifen.hbcomposer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.NameFileComparator;

/**
 * AbstractFrameStacker.java
 *
 * Handles frame loading, optional sub-frame alignment, parallel accumulation, and auto-gain estimation.
 */
public abstract class AbstractFrameStacker implements Stack
{
    /**
     * When null, no progress is reported.
     */
    private ProgressListener progressListener = null;

    private ArrayList sourceFiles = new ArrayList();
    private String sourceFolder;
    private String extension;

    private int fileCount = 0;

    private ThreadPoolExecutor executor;
    private int batchSize;

    protected final int shapingFactor;

    private LccCorrector calibration = null;
    private WeightKernel weightKernel = null;
    /**
     * This is only a default; the constructor always overwrites it.
     */
    private double peakWeight = 0.5;
    private boolean invertShaping = false;

	/*
	 * Sub-frame alignment (opt-in): samples the reference frame at a few mutually distant
	 * points chosen by a cheap gradient score, then estimates the shift of every frame
	 * in parallel across frames.
	 */
	private static int TILE_MARGIN = 32;
	private static int BLOCK_SIZE = 1024;
	private static int SEARCH_STEP = 512;
	private static int MAX_SHIFTS = 5;
	private static int THREAD_FACTOR = 4;
	private static int SEARCH_RADIUS = 256;

	/**
	 * This is read after alignment to decide whether offsets are applied to the frame buffers.
	 */
	private boolean alignFrames = false;
	/**
	 * This stays null until alignFrames runs. It then holds one {x, y} shift per added frame,
	 * indexed like the frames list.
	 */
	private int[][] offsets = null;

	protected int width = 0;
	protected int height = 0;
	private int bytesPerSample = 0;

	protected ByteBuffer referenceBuffer;
	protected ByteBuffer[] frameBuffers;
	protected int[] offsetX, offsetY;
	protected int[] bufferOffsets;
	protected double[] weights;

    /**
     * Constructs the stacker:
     * <ul>
     *   <li>Initializes the CPU-aware thread pool</li>
     *   <li>Stores the stacking parameters (frame weight shaping, calibration)</li>
     *   <li>Scans and filters valid RAW input files</li>
     * </ul>
     *
     * @param ext         RAW format (fff, 3fr...)
     * @param folder      folder containing the RAW frames
     * @param shapingFactor exponent of the frame weight curve
     * @param peakWeight    peak of the frame weight curve (0..1)
     * @param invertShaping invert the frame weight curve
     * @param calibration optional calibration applied to the output file
     */
    public AbstractFrameStacker(String ext, String folder, int shapingFactor, double peakWeight, boolean invertShaping, LccCorrector calibration)
    {
        try
        {
            // The pool and the batch size scale with this count. With 8 cores there are 16 core
            // threads, a maximum of 32, and a batch of 16 times the chunk count.
            int cores = Runtime.getRuntime().availableProcessors();
            // Because the queue is unbounded, tasks wait in it instead of growing the pool past
            // the core size. Rejection, and with it CallerRunsPolicy, occurs only after shutdown,
            // and in that case the policy discards the task.
            this.executor = new ThreadPoolExecutor(
                    cores << 1,
                    cores << 2,
                    60, TimeUnit.SECONDS,
                    new LinkedBlockingQueue(),
                    new ThreadPoolExecutor.CallerRunsPolicy()
            );

            // Internal processing batch size
            this.batchSize = ((cores << 1) * getChunkCount());
            this.shapingFactor = shapingFactor;
            
            this.peakWeight = peakWeight;
            this.invertShaping = invertShaping;
            this.calibration = calibration;

            this.sourceFolder = folder;
            this.extension = ext;

            // Validate source directory
            File source;
            if (!(source = new File(sourceFolder)).isDirectory()) throw new IOException("Invalid source folder: " + sourceFolder);
            if (!source.exists()) throw new IOException("Source folder does not exist: " + sourceFolder);

            // Validate format
            if (FileType.fromExtension(extension) == null) throw new IOException("Invalid file extension: " + extension + ". Only 3FR and FFF files are supported.");

            File[] rawFiles;
            // listFiles returns null only when the path cannot be listed. An empty folder gives an
            // empty array, so fileCount can end up 0 without an exception here.
            if ((rawFiles = source.listFiles()) != null) {
                // Ensures frames are processed in ascending order
                Arrays.sort(rawFiles, NameFileComparator.NAME_COMPARATOR);

                // Filter matching format and excluding generated outputs
                for (File f : rawFiles) {
                    // The extension match ignores case, so "FFF" and "fff" are both accepted.
                    if (f.getName().toLowerCase().endsWith("." + extension.toLowerCase())) {
                        // Names that ProcessMode recognises as generated outputs are skipped, so
                        // an earlier stacked result is never fed back in as a frame.
                        if (ProcessMode.fromLabel(f.getName()) == null) {
                            sourceFiles.add(f);
                        }
                    }
                }

                fileCount = sourceFiles.size();
            } else {
                // Fail if no compatible RAW is found
                throw new RuntimeException(String.format(
                        "WARNING: No valid files of the specified type '%s' have been found in the specified folder.%nExiting...%n%n",
                        extension.toUpperCase()
                ));
            }
        } catch (Throwable t) {
            // The original exception is rethrown unchanged, checked ones included, without being
            // wrapped or declared.
            throw sneakyThrow(t);
        }
    }

    private String getSourceFolder() { return this.sourceFolder; }

    private String getExtension() { return this.extension; }

    private int getFileCount() { return this.fileCount; }

    private int getShapingFactor() { return this.shapingFactor; }

    /**
     * Enables (or disables) sub-frame alignment. Must be called before
     * {@link #process()} so that the alignment pass precedes frame accumulation.
     */
    public final void setAlignFrames(boolean alignFrames) { this.alignFrames = alignFrames; }

    /**
     * Prepares and validates the RAW frame list from the input folder.
     *
     * <p>This method performs the following steps:</p>
     * <ul>
     *   <li>Stores the input folder and file extension</li>
     *   <li>Validates that the folder exists and is a directory</li>
     *   <li>Validates the RAW file format extension</li>
     *   <li>Sorts files deterministically for consistent frame order</li>
     *   <li>Filters out already generated outputs (avoids self-reprocessing)</li>
     * </ul>
     *
     * @param extension  RAW format (e.g., "fff", "3fr")
     * @param folder     path to folder containing RAW frames
     */
    private void scanFolder(String extension, String folder)
    {
        try
        {
            // Store source configuration
            this.sourceFolder = folder;
            this.extension = extension;

            File source;

            // Validate folder existence and type
            if (!(source = new File(sourceFolder)).isDirectory())
            {
                throw new IOException("Invalid source folder: " + sourceFolder);
            }
            if (!source.exists())
            {
                throw new IOException("Source folder does not exist: " + sourceFolder);
            }

            // Restrict to supported formats only
            if (FileType.fromExtension(extension) == null)
            {
                throw new IOException("Invalid file extension: " + extension + ". Only 3FR and FFF files are supported.");
            }

            File[] rawFiles;

            if ((rawFiles = source.listFiles()) != null) {

                // Enforce deterministic ordering
                Arrays.sort(rawFiles, NameFileComparator.NAME_COMPARATOR);

                for (File f : rawFiles) {

                    // Match requested extension and exclude already processed outputs
                    if (f.getName().toLowerCase().endsWith("." + extension.toLowerCase())) {

                        // Prevents re-processing of previously generated stacked files
                        if (ProcessMode.fromLabel(f.getName()) == null) {
                            sourceFiles.add(f);
                        }
                    }
                }

                fileCount = sourceFiles.size();

            } else {
                // No compatible input files detected
                throw new RuntimeException(String.format(
                        "WARNING: No valid files of the specified type '%s' have been found in the specified folder.%nExiting...%n%n",
                        extension.toUpperCase()
                ));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Executes frame stacking and auto-gain estimation.
     *
     * <p>Workflow:</p>
     * <ol>
     *   <li>Copy the first frame to the output file and open all remaining frames</li>
     *   <li>Optionally estimate per-frame alignment offsets</li>
     *   <li>Accumulate every pixel using linear or multithreaded processing, then estimate the auto-gain</li>
     * </ol>
     *
     * <p>Returned properties contain the calculated gain ("lccAutoGain") when one is available.</p>
     *
     * @return processing properties
     */
    @Override
    public final Properties process()
    {
        try
        {
            Properties properties = new Properties();
            // This is counted before the first file is removed below, so it includes the reference
            // frame.
            int fileTotal = this.sourceFiles.size();

            // Reset progress listener state for new processing run
            if (this.progressListener != null)
            {
                this.progressListener.resetMpxlProgress();
                this.progressListener.resetFileProgress();
                this.progressListener.setFileTotal(fileTotal);
                this.progressListener.startFileTimer();
            }

            // The kernel is built from fileCount, which also counts the first file.
            this.weightKernel = WeightKernel.create(this.fileCount, this.shapingFactor, peakWeight, invertShaping);

            // Detect output format (native 3FR vs FFF)
            File outputFile;
            boolean is3FR;
            if (this.extension.equalsIgnoreCase(FileType.FILE_3FR.getExtension())) {
                outputFile = new File(String.format("%s" + File.separator + "%s", this.sourceFolder, this.getProcessMode(FileType.FILE_3FR).getLabel()));
                is3FR = true;
            } else {
                outputFile = new File(String.format("%s" + File.separator + "%s", this.sourceFolder, this.getProcessMode(FileType.FILE_FFF).getLabel()));
                is3FR = false;
            }
            
            // At least one source file is required; on an empty list, get(0) throws. The first
            // file becomes the output copy and is removed from the list, leaving only the frames
            // to add.
            File firstSource = (File) this.sourceFiles.get(0);
            FileUtils.copyFile((File) this.sourceFiles.remove(0), outputFile);
            
            if (is3FR) {
            	// Sidecar files are copied only for 3FR output.
            	SidecarCopier.copyRawSidecars(firstSource, outputFile);
            }

            // Every frame opened below, closed after the output even when a frame fails to open
            List opened = new CopyOnWriteArrayList();
            try (ImageFile output = new ImageFile(outputFile, "rw"))
            {
            	if (this.calibration != null) {
            	    output.setProcessor(this.calibration);
            	}
            	
                output.rewindImage();

                if (this.progressListener != null) this.progressListener.incrementFileProgress(1);

                // Open all input RAW files in read mode
                List frames = (List) this.sourceFiles.parallelStream().map(file -> {
                        // collect(toList()) keeps encounter order even on a parallel stream, so
                        // frames follows the order of sourceFiles. The IOException is wrapped
                        // because the lambda cannot throw checked exceptions.
                        try {
                            ImageFile input;
                            (input = new ImageFile((File) file, "r")).rewindImage();
                            opened.add(input);

                            // This runs on stream worker threads, so the listener may receive
                            // concurrent calls.
                            if (progressListener != null) progressListener.incrementFileProgress(1);

                            return input;
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                }).collect(Collectors.toList());

                // width, height and bytesPerSample must be set before alignFrames runs, because it
                // reads them.
                this.width = output.getWidth();
                this.height = output.getHeight();
                this.bytesPerSample = output.getBitsPerSample() / 8;

                // Sub-frame alignment pass (opt-in): must complete before buffers/offsets are read below
                if (this.alignFrames && !frames.isEmpty()) {
                    // Alignment must finish first, because the buffer loop below reads offsets.
                    alignFrames(output, frames);
                }

                // Buffer primitive arrays and data structures
                List<ImageFile> rawFrames = frames;
                ImageFile firstFile = output;
                AbstractFrameStacker self = this;
                int nFrames = rawFrames.size();

                self.referenceBuffer = firstFile.getImageBuffer();
                self.frameBuffers = new ByteBuffer[nFrames];
                self.offsetX = new int[nFrames];
                self.offsetY = new int[nFrames];
                self.bufferOffsets = new int[nFrames];

                boolean applyOffsets = self.alignFrames && self.offsets != null;

                for (int i = 0; i < nFrames; i++) {
                    self.frameBuffers[i] = rawFrames.get(i).getImageBuffer();
                    int ox = applyOffsets ? self.offsets[i][0] : 0;
                    int oy = applyOffsets ? self.offsets[i][1] : 0;

                    self.offsetX[i] = ox;
                    self.offsetY[i] = oy;
                    // This is the byte offset of the shifted position. With width 6000, 2 bytes
                    // per sample and a shift of (2, -4), it is (-24000 + 2) * 2 = -47996, so it
                    // can be negative.
                    self.bufferOffsets[i] = (oy * self.width + ox) * self.bytesPerSample;
                }

                // There is one weight more than the number of added frames, covering the output
                // frame that holds the first source. For example, 4 source files give 3 frames and
                // 4 weights.
                self.weights = new double[nFrames + 1];
                for (int i = 0; i < self.weights.length; i++) {
                    self.weights[i] = self.weightKernel.weightAt(i, self.weights.length);
                }

                if (this.progressListener != null)
                {
                    this.progressListener.setFileProgress(fileTotal);
                    this.progressListener.stopFileTimer();
                }

                // The frame count passed to chooseGainMode below includes the first frame, now
                // held in output.
                Double calculatedGain = null;

                // Execution strategy is chosen by the subclass from the frame count
                switch (chooseGainMode(frames.size() + 1))
                {
                    case LINEAR:
                        calculatedGain = computeGainLinear(output, frames);
                        break;

                    case MULTITHREADED:
                        calculatedGain = computeGainMultiThreaded(output, frames);
                        break;

                    default:
                        break;
                }

                // Expose calculated gain through output properties
                if (calculatedGain != null)
                {
                    properties.setProperty("lccAutoGain", String.valueOf(calculatedGain));
                }
            }
            finally
            {
                for (Object frame : opened) ((ImageFile) frame).close();
                // The pool is shut down after this run, failed or not, and the first file was
                // already removed from sourceFiles, so each instance performs a single stacking pass.
                this.executor.shutdown();
            }

            System.out.println();

            // Report generated stacked file
            System.out.println("Done! Generated file: " + this.sourceFolder + File.separator + outputFile.getName());

            if (this.progressListener != null)
            {
                this.progressListener.showCompletion();
            }

            return properties;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Parallel accumulation and auto-gain estimation (multithreaded).
     *
     * <p>Distributes pixel processing across Java threads using row-based partitioning.</p>
     *
     * @param output destination RAW where results are accumulated
     * @param list   input frames to be stacked
     * @return estimated auto-gain
     */
    private Double computeGainMultiThreaded(ImageFile output, List<ImageFile> list)
    {
        int bytesPerPixel = output.getBitsPerSample() / Byte.SIZE;
        int width = output.getWidth();
        int height = output.getHeight();
        // Progress is counted in units of one million pixels. A 100,000,000-byte buffer at 2 bytes
        // per pixel gives 50 units, and a buffer below one unit gives 0.
        int mpxlTotal = output.getStripByteCount() / (bytesPerPixel * 1_000_000);

        if (progressListener != null)
        {
            progressListener.resetMpxlProgress();
            progressListener.setMpxlTotal(mpxlTotal);
            progressListener.startMpxlTimer();
        }

        List<Future<Void>> futures = new ArrayList<>(height);

        // Each task processes a full row independently
        for (int row = 0; row < height; row++)
        {
            int rowIndex = row;
            // This is the byte offset of the row start; with width 6000 and 2 bytes per pixel, row
            // 10 starts at 120000.
            int rowStart = width * rowIndex * bytesPerPixel;

            // Each row is a separate task and rows run concurrently, so accumulatePixel
            // implementations must tolerate parallel calls on different rows.
            futures.add(executor.submit(() -> {
                int offset = rowStart;

                for (int col = 0; col < width; col++)
                {
                    accumulatePixel(col, rowIndex, offset);

                    offset += bytesPerPixel;
                }

                return null;
            }));
        }

        // Progress feedback (uses row completion ratio)
        int step = Math.max(1, height / Math.max(1, mpxlTotal));

        // Progress is reported every step rows; 4000 rows and 50 units give a report every 80
        // rows. Both max calls above prevent division by zero.
        try
        {
            // Waiting in row order means progress only advances past rows whose task has finished,
            // even if later rows complete first.
            for (int i = 0; i < height; i++)
            {
                futures.get(i).get();

                if (progressListener != null && i % step == 0)
                {
                    progressListener.setMpxlProgress((i * mpxlTotal) / height);
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException("Multi-threading error: " + e.getMessage());
        }

        // Normalize accumulated buffers
        Double gain = output.applyProcessorIfWritable();

        if (progressListener != null)
        {
            progressListener.setMpxlProgress(mpxlTotal);
            progressListener.stopMpxlTimer();
        }

        return gain;
    }

    /**
     * Sequential (linear) accumulation and auto-gain estimation.
     *
     * <p>Processes pixels in a single-threaded flow.</p>
     *
     * @param output destination RAW file
     * @param list   frame list
     * @return auto-gain estimate
     */
    private Double computeGainLinear(ImageFile output, List<ImageFile> list)
    {
        int bytesPerPixel = output.getBitsPerSample() / Byte.SIZE;
        int width = output.getWidth();
        int height = output.getHeight();
        int mpxlTotal = output.getStripByteCount() / (bytesPerPixel * 1_000_000);

        if (this.progressListener != null)
        {
            this.progressListener.resetMpxlProgress();
            this.progressListener.setMpxlTotal(mpxlTotal);
            this.progressListener.startMpxlTimer();
        }

        int offset = 0;
        int lastMpxl = 0;

        for (int row = 0; row < height; row++)
        {
            for (int col = 0; col < width; col++)
            {
                accumulatePixel(col, row, offset);

                // This advances by one per million pixels processed, the same unit as
                // mpxlTotal.
                int mpxl=offset / (bytesPerPixel * 1_000_000);

                if (mpxl > lastMpxl)
                {
                    if (this.progressListener != null)
                    {
                        this.progressListener.setMpxlProgress(mpxl);
                    }
                    lastMpxl = mpxl;
                }

                offset += bytesPerPixel;
            }
        }

        Double gain = output.applyProcessorIfWritable();

        if (this.progressListener != null)
        {
            this.progressListener.setMpxlProgress(mpxlTotal);
            this.progressListener.stopMpxlTimer();
        }

        return gain;
    }

    /**
     * Shuts down the internal executor service.
     */
    private void shutdownExecutor()
    {
        this.executor.shutdown();
    }

    /**
     * Accumulates a single pixel value from all frames into the output buffer.
     *
     * <p>Implemented by subclasses depending on stacking mode.</p>
     */
    protected abstract void accumulatePixel(int col, int row, int offset);

    /**
     * Returns the chunk count used to size the internal processing batch.
     */
    protected abstract int getChunkCount();

    /**
     * Selects execution strategy for gain estimation (LINEAR vs MULTITHREADED).
     */
    protected abstract ProcessingMode chooseGainMode(int frameCount);

    /**
     * Estimates per-frame shifts against the reference frame at up to {@value #MAX_SHIFTS}
     * mutually distant sample points.
     *
     * <p>Each frame's shift is the per-axis median of its sample shifts, snapped to an even
     * value. It is accepted only when at least half of the samples plus one lie within 4 pixels
     * of it on both axes; otherwise the frame stays at (0,0). Nothing is estimated when the
     * frame is smaller than one sample window.</p>
     */
    private void alignFrames(ImageFile reference, List frames) {
        try {
            // This is allocated before the size check, so a frame too small to sample still leaves
            // offsets non-null, with every shift at (0,0).
            this.offsets = new int[frames.size()][2];
            final int patchSize = BLOCK_SIZE + 2 * TILE_MARGIN;
            // patchSize is 1024 + 2 * 32 = 1088; each side of the frame must be at least that for
            // one sample window to fit.
            if (this.width < patchSize || this.height < patchSize) return;

            int[][] samplePos = findAlignmentPoints(reference, patchSize);
            short[][] sampleReferences = new short[samplePos.length][];
            for (int i = 0; i < samplePos.length; i++)
                sampleReferences[i] = extractBlock(reference, samplePos[i][0], samplePos[i][1], patchSize, patchSize);

            // This requires a strict majority of the samples. Five samples need 3 and two need 2.
            // A single sample always agrees with its own snapped median, so frames with one sample
            // point are never rejected.
            final int minAgreement = samplePos.length / 2 + 1;
            int frameCount = frames.size();
            List<Future<int[]>> futures = new ArrayList<>(frameCount);

            for (int i = 0; i < frameCount; i++) {
                ImageAccess frame = (ImageAccess) frames.get(i);

                futures.add(this.executor.submit(() -> {
                    int n = samplePos.length;
                    int[] rawShiftX = new int[n], rawShiftY = new int[n];
                    for (int k = 0; k < n; k++) {
                        short[] frameBlock = extractBlock(frame, samplePos[k][0], samplePos[k][1], patchSize, patchSize);
                        // Each sample compares the reference patch and the frame patch taken at
                        // the same position; elements 0 and 1 of the result are used as the x and
                        // y shift.
                        int[] rawResult = HbcNativeMethods.computeAlignment(sampleReferences[k], frameBlock, BLOCK_SIZE, BLOCK_SIZE, TILE_MARGIN, 1);
                        rawShiftX[k] = rawResult[0];
                        rawShiftY[k] = rawResult[1];
                    }

                    // Per-axis median of the sample shifts
                    int[] sorted = Arrays.copyOf(rawShiftX, n);
                    Arrays.sort(sorted);
                    // With an even sample count this takes the upper of the two middle values;
                    // with four samples it is index 2. There is always at least one sample,
                    // because the candidate grid in findAlignmentPoints always yields at least one
                    // point.
                    int medianX = sorted[n / 2];
                    sorted = Arrays.copyOf(rawShiftY, n);
                    Arrays.sort(sorted);
                    int medianY = sorted[n / 2];
                    // snap to even, truncating toward zero independent of the coordinate's sign
                    medianX -= (medianX % 2);
                    // Java's % keeps the sign of the dividend, so on either axis 5 becomes 4 and
                    // -5 becomes -4, both moving toward zero.
                    medianY -= (medianY % 2);

                    int agreeing = 0;
                    // The unsnapped sample shifts are compared against the snapped median, so
                    // snapping adds at most 1 pixel to each difference.
                    for (int k = 0; k < n; k++)
                        if (Math.abs(rawShiftX[k] - medianX) <= 4 && Math.abs(rawShiftY[k] - medianY) <= 4) agreeing++;

                    boolean shiftAccepted = agreeing >= minAgreement;
                    // The third element is 1 when the frame was gated to (0,0). The loop below
                    // counts these separately from frames that moved.
                    return new int[]{shiftAccepted ? medianX : 0, shiftAccepted ? medianY : 0, shiftAccepted ? 0 : 1};
                }));
            }

            int movedFrames = 0, rejectedFrames = 0;
            // Futures are read in submission order, so offsets[i] belongs to frames.get(i), the
            // same index used later when the frame buffers are built.
            for (int i = 0; i < frameCount; i++) {
                try {
                    int[] result = futures.get(i).get();
                    this.offsets[i][0] = result[0];
                    this.offsets[i][1] = result[1];
                    if (result[2] == 1) rejectedFrames++;
                    if (result[0] != 0 || result[1] != 0) movedFrames++;
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before converting to IOException so that
                    // callers can still see the interruption.
                    Thread.currentThread().interrupt();
                    throw new IOException("Frame alignment interrupted", e);
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    // The task's own IOException is unwrapped so the caller sees the original
                    // failure rather than the ExecutionException wrapper.
                    throw (cause instanceof IOException) ? (IOException) cause : new IOException("Frame alignment failed", cause);
                }
            }
            
            System.out.printf("Frame alignment: %d/%d frames shifted, %d/%d gated to (0,0) for lack of consensus.%n", movedFrames, frameCount, rejectedFrames, frameCount);
        } catch (Throwable t) { throw sneakyThrow(t); }
    }

    /**
     * Collects the pixel buffers of the reference file and of every frame, their alignment
     * offsets, and the weighting kernel coefficients.
     */
    private void prepareBuffers(ImageFile reference, List frames)
    {
        int frameCount = frames.size();
        
        this.referenceBuffer = reference.getImageBuffer();
        this.frameBuffers = new ByteBuffer[frameCount];
        this.offsetX = new int[frameCount];
        this.offsetY = new int[frameCount];
        this.bufferOffsets = new int[frameCount];

        boolean alignActive = alignFrames && (offsets != null);

        for (int i = 0; i < frameCount; i++)
        {
            this.frameBuffers[i] = ((ImageAccess) frames.get(i)).getImageBuffer();
            int xOff = alignActive ? offsets[i][0] : 0;
            int yOff = alignActive ? offsets[i][1] : 0;
            this.offsetX[i] = xOff;
            this.offsetY[i] = yOff;
            this.bufferOffsets[i] = (yOff * width + xOff) * bytesPerSample;
        }

        this.weights = new double[frameCount + 1];
        for (int i = 0; i < weights.length; i++)
        {
            this.weights[i] = this.weightKernel.weightAt(i, this.weights.length);
        }
    }

    /**
     * Scores candidate regions on a grid across the reference frame and greedily picks up to
     * MAX_SHIFTS of the highest-scoring ones that lie at least {@code patchSize} apart.
     * Falls back to a single central position when no candidate is found.
     */
    private int[][] findAlignmentPoints(ImageAccess reference, int patchSize) {
        // Both ranges are non-negative because alignFrames returns early when the frame is smaller
        // than the patch. With width 4000: xRange is 2912, xMin 256 and xMax 2656, so cx takes
        // 256, 768, 1280, 1792 and 2304.
        int xRange = width - patchSize, yRange = height - patchSize;
        int xMin = Math.min(SEARCH_RADIUS, xRange), yMin = Math.min(SEARCH_RADIUS, yRange);

        final int stride = SEARCH_STEP, minCenterDistance = patchSize;
        // This keeps at least one grid position when the range is narrower than twice
        // SEARCH_RADIUS.
        int xMax = Math.max(xMin, xRange-SEARCH_RADIUS);
        int yMax = Math.max(yMin, yRange-SEARCH_RADIUS);
        List<long[]> candidates = new ArrayList<>(); // [score, cx, cy]

        for (int cy = yMin; cy <= yMax; cy += stride)
        {
            // Clearing the low bit rounds a non-negative coordinate down to even; for example, 257
            // becomes 256.
            int evenY = cy & -2;
            for (int cx = xMin; cx <= xMax; cx += stride)
            {
                int evenX = cx & -2;
                // Only the inner BLOCK_SIZE square is scored, skipping the TILE_MARGIN border of
                // the patch.
                long score = computeBlockScore(reference, evenX + TILE_MARGIN, evenY + TILE_MARGIN, BLOCK_SIZE, BLOCK_SIZE);
                candidates.add(new long[]{ score, evenX, evenY });
            }
        }
        // Candidates are sorted highest score first, so the greedy pass below prefers the regions
        // with the most gradient.
        candidates.sort((a, b) -> Long.compare(b[0], a[0]));

        List<int[]> points = new ArrayList<>();

        for (long[] candidate : candidates)
        {
            int cx = (int) candidate[1], cy = (int) candidate[2];

            boolean tooClose = false;
            for (int[] p : points)
            {
                // This is the Chebyshev distance. Requiring it to be at least the patch size means
                // the chosen patches never overlap.
                int dist = Math.max(Math.abs(cx - p[0]), Math.abs(cy - p[1]));
                if (dist < minCenterDistance)
                {
                    tooClose = true;
                    break;
                }
            }
            if (tooClose) continue;
            points.add(new int[]{ cx, cy });
            if (points.size() >= MAX_SHIFTS) break;
        }

        if (points.isEmpty()) points.add(new int[]{ (xRange / 2) & -2, (yRange / 2) & -2 });
        return points.toArray(new int[0][]);
    }

    /**
     * Sum of absolute horizontal and vertical differences between samples two pixels apart,
     * taken on every fourth row and column of a block. Used only to rank candidate regions.
     */
    private static long computeBlockScore(ImageAccess image, int blockX, int blockY, int blockW, int blockH)
    {
        final int step = 4;
        int bitsPerSample = image.getBitsPerSample();
        int width = image.getWidth();
        // getBitsPerSample() divided by 8 is used as the byte size of one sample, as in the rest
        // of this class.
        int bytesPerPixel = bitsPerSample / 8;
        long score = 0;
        // Stopping two short of the block edge keeps the x + 2 and y + 2 neighbours inside the
        // block.
        for (int y = 0; y < blockH - 2; y += step)
        {
            int row = ((blockY + y) * width + blockX) * bytesPerPixel;
            int nextRow = ((blockY + y + 2) * width + blockX) * bytesPerPixel;
            for (int x = 0; x < blockW - 2; x += step)
            {
                int offset = x * bytesPerPixel;
                char current = image.getChar(row + offset, false);
                score += Math.abs(image.getChar(row + offset + 2 * bytesPerPixel, false) - current)
                        + Math.abs(image.getChar(nextRow + offset, false) - current);
            }
        }
        
        return score;
    }

    /**
     * Copies the (blockW x blockH) region of a frame at (blockX, blockY) into a contiguous
     * array of samples.
     */
    private static short[] extractBlock(ImageAccess image, int blockX, int blockY, int blockW, int blockH)
    {
        int bitsPerSample = image.getBitsPerSample();
        int width = image.getWidth();
        int bytesPerPixel = bitsPerSample / 8;
        short[] block = new short[blockW * blockH];

        for (int y = 0; y < blockH; y++) {
            int row = ((blockY + y) * width + blockX) * bytesPerPixel;
            int blockRow = y * blockW;
            // The cast keeps only the low 16 bits, so samples above 32767 become negative Java
            // shorts.
            for (int x = 0; x < blockW; x++)
                block[blockRow + x] = (short) image.getChar(row + x * bytesPerPixel, false);
        }

        return block;
    }

    @Override
    public final void bindTo(HBComposer composer) {
        this.progressListener = composer;
    }

    /**
     * Rethrows any throwable without requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and never checked, so any Throwable leaves as it is. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }
}
