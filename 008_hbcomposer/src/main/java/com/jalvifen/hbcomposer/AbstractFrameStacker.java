package com.jalvifen.hbcomposer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Abstract base class for frame stacking operations that composes
 * multiple raw input images into a single output frame. Handles the
 * orchestration of file loading, alignment, gain mapping,
 * and parallel per-pixel processing. Subclasses implement the specific
 * stacking algorithm by overriding
 * {@link #processPixel(int, int, int)}, {@link #getSamplesPerPixel()},
 * and {@link #selectGainMode(int)}.
 */
public abstract class AbstractFrameStacker implements Composition {
    
    /** Listener for reporting progress during the composition process, or {@code null} */
    private ProgressListener progressListener = null;
    
    /** List of input raw image files to be stacked */
    private ArrayList<File> inputFiles = new ArrayList<>();
    
    /** Input file paths as provided by the caller */
    private String[] inputPaths;
    
    /** File extension of the input images (3FR or FFF) */
    private String extension;
    
    /** Number of input files loaded */
    private int fileCount = 0;
    
    /** Thread pool executor for parallel processing */
    private ThreadPoolExecutor executor;
    
    /** Batch size for parallel sample processing */
    private int batchSize;
    
    /** Levels value used when building the gain curve */
    protected final int levels;
    
    /** Optional LCC metadata to embed in the output file */
    private LccImageComposer metadata = null;
    
    /** Gain curve used for brightness mapping during composition */
    private GainCurve gainCurve = null;
    
    /** Gain curve smoothing factor */
    private double smoothing = 0.5;
    
    /** True if original frame order should be preserved when mapping gain */
    private boolean preserveOrder = false;
    
    /** Alignment parameters */
    private static int blockStep      = 32; 
    /**
     * These values are static, so changing them affects every instance. They must keep 1088 =
     * blockSize + 2 × blockStep for the block literals in process().
     */
    private static int blockSize      = 1024;
    private static int searchStride   = 512;                         
    private static int maxShifts      = 5;
    private static int shiftHistory   = 4;
    private static int searchRange    = 256; // margin kept from the frame edges when scoring blocks
    private boolean    alignFrames    = false;
    private int[][]    frameShifts    = null;
    
    /** Image width in pixels, populated during processing */
    protected int width = 0;
    
    /** Image height in pixels, populated during processing */
    protected int height = 0;

    /** Bytes per colour channel, derived from the input format */
    private int bytesPerSample = 0;
    
    /** Full buffer for frame 0, used as the base canvas. */
    protected ByteBuffer referenceBuffer;

     /**  Full buffers for frames 1..N. Subclasses should call frameBuffers[k - 1] to access the
     * raw buffer for frame k, where k is the frame index. */
    protected ByteBuffer[] frameBuffers;

    /**  Per-frame pixel offsets. Subclasses should read offsetX[k - 1] and offsetY[k - 1] to get the shift of
     * frame k, where k is the frame index. */
    protected int[] offsetX, offsetY;

    /**  Byte offset of each frame's shift. Subclasses should read this against the frame buffers
     * inside processPixel. */
    protected int[] frameOffsets;

    /** Per-frame gains taken from the gain curve, reference frame first. */
    protected double[] gains;
    
    /**
     * Constructs a new stacker for the given input files.
     *
     * @param extension     file extension of the input images (3FR or FFF)
     * @param inputNames    paths of the input raw image files
     * @param levels        levels value used when building the gain curve
     * @param smoothing     gain curve smoothing factor
     * @param preserveOrder true if original frame order should be preserved when mapping gain
     * @param metadata      optional LCC metadata to embed in the output file, or {@code null}
     * @throws IOException  if the extension is invalid
     */
    public AbstractFrameStacker(String extension, String[] inputNames, int levels, double smoothing, 
                                boolean preserveOrder, LccImageComposer metadata) throws IOException {
        
        // Initialize thread pool executor.
        final int p = Runtime.getRuntime().availableProcessors();
        // With an unbounded LinkedBlockingQueue the pool never grows past its core size of p × 2
        // threads. CallerRunsPolicy only applies once the executor is shut down, and then it
        // discards tasks. Example: 8 processors give 16 worker threads.
        executor = new ThreadPoolExecutor(p * 2, p * 4, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), 
                                      new ThreadPoolExecutor.CallerRunsPolicy());
        batchSize = p * 2 * getSamplesPerPixel();
        
        // Initialize fields.
        this.levels        = levels;
        this.smoothing     = smoothing;
        this.preserveOrder = preserveOrder;
        this.metadata      = metadata;
        this.loadFiles(extension, inputNames);
    }
    
    /**
     * Returns the input file paths as provided by the caller.
     *
     * @return input file paths
     */
    private String[] getInputPaths() {
        return inputPaths;
    }
    
    /**
     * Returns the current file extension of the input images.
     *
     * @return file extension string (3FR or FFF)
     */
    private String getExtension() {
        return extension;
    }
    
    /**
     * Returns the number of input files loaded.
     *
     * @return number of input files
     */
    private int getFileCount() {
        return fileCount;
    }
    
    /**
     * Returns the levels value used when building the gain curve.
     *
     * @return levels value
     */
    private int getLevels() {
        return levels;
    }
    
    /**
     * Enables or disables frame alignment before sample processing.
     *
     * <p>When enabled, a block-matching search over the raw samples
     * computes per-frame pixel offsets that are used to shift frame
     * coordinates at read time. When disabled, all offsets are zero.</p>
     *
     * @param alignFrames {@code true} to enable frame alignment
     */
    public final void setAlignFrames(boolean alignFrames) {
        // Read only inside process(), so it must be set before that call to affect the offsets.
        this.alignFrames = alignFrames;
    }
    
    /**
     * Validates the input extension and populates the internal file list.
     *
     * @param extension     file extension of the input images (3FR or FFF)
     * @param inputNames    paths of the input raw image files
     * @throws IOException  if the extension is invalid
     */
    private void loadFiles(String extension, String[] inputNames) throws IOException {
        String ext = extension;
	
        // Set fields.
        this.inputPaths = inputNames;
        this.extension = ext;

        // Validate proprietary extension.
        if (RawFormat.fromExtension(ext) == null) {
            throw new IOException("Invalid file extension: " + ext + ". Only 3FR and FFF files are supported.");
        }

        // Get all input files.
        ArrayList<File> tempFiles = new ArrayList<>();
        for (String inputPath : inputNames) {
                tempFiles.add(new File(inputPath));
        }
        
        // Filter input files.
        for (File file : tempFiles) {
            // The extension check is case-insensitive. Paths with any other extension are dropped
            // silently, so fileCount can be lower than inputNames.length.
            if (file.getName().toLowerCase().endsWith("." + ext.toLowerCase())) {
                if (ExcludeList.find(file.getName()) == null) { // skip excluded files
                    inputFiles.add(file);
                }
            }
        }
        
        // Uniform property to hold file count.
        this.fileCount = inputFiles.size();
    }
    
    /**
     * Opens the input files, applies gain mapping, and dispatches each
     * row to a parallel thread for per-pixel stacking.
     *
     * <p>Alignment, when enabled, runs as a first pass before sample
     * processing begins.</p>
     *
     * @return  a {@link Properties} containing {@code lccAutoGain} for GUI auto-exposure
     *          when an auto-gain value is available, otherwise an empty instance
     * @throws IOException  if reading or writing fails
     */
    @Override
    public final Properties process() throws IOException {
        // Initialize outputs.
        Properties outputs = new Properties();
        
        // Declare variables and constants used in the loop.
        final int frameCount = inputFiles.size();
        
        // Initialize progress bar with both counters.
        if (progressListener != null) {
            progressListener.resetProgress();
            progressListener.resetLoading();
            progressListener.setLoadingTotal(frameCount);
            progressListener.startLoading();
        }

        // Compute gain curve from smoothing, frame count, and preserve order.
        gainCurve = GainCurve.create(fileCount, levels, smoothing, preserveOrder);
        
        // Set file path shortcuts.
        String folderPath = FilenameUtils.getFullPath(new File(inputPaths[0]).getAbsolutePath());
        // The output folder comes from the first caller path, made absolute so that a bare file
        // name gives the working folder. That path may not be the first kept file if it was
        // filtered out or excluded.
        File outputData;
        
        // Set output file name, depending on extension.
        boolean inputIsDng = extension.equalsIgnoreCase(RawFormat.FILE_3FR.getExtension());
        // inputIsDng is true only for the 3FR extension. FFF input takes the else branch and gets
        // no sidecar copy.
        if (inputIsDng) {
            outputData = new File(String.format("%s" + File.separator + "%s", folderPath, getStackName(RawFormat.FILE_3FR).getFileName()));
        } else {
            outputData = new File(String.format("%s" + File.separator + "%s", folderPath, getStackName(RawFormat.FILE_FFF).getFileName()));
        }
        // Copy the image data file onto the output file and remove the processed file from the list.
        final File referenceFile = inputFiles.get(0);
        // The first kept file becomes the reference. Its byte copy becomes the output opened "rw"
        // below, and copyFile overwrites an existing output of that name. After the remove,
        // inputFiles holds only frames 1..N. With no kept files, get(0) throws
        // IndexOutOfBoundsException.
        FileUtils.copyFile(inputFiles.remove(0), outputData); // removes the file from the list
        
        if (inputIsDng) {
        	// Copy XMP sidecar sequentially.
        	SidecarCopier.copy(referenceFile, outputData);
        }
        
        // Every frame reader opened below, closed by the finally whether or not the run succeeds.
        final List<LccReader> openedReaders = Collections.synchronizedList(new ArrayList<>());
        // Open output stream and read width, height, and bitsPerSample from the output file.
        try (LccReader reader = new LccReader(outputData, "rw")) {
            // Write extra metadata if requested.
            if (this.metadata != null) {
                reader.writeMetadata(metadata);
            }
            // Load metadata into RawImage to read them later.
            reader.load();
            if (progressListener != null) {
                progressListener.advanceLoading(1);
            }
            // Read sample values from all other input files.
            List<LccReader> frameReaders = inputFiles.parallelStream().map(inputFile -> {
                try {
                    LccReader fileReader = new LccReader(inputFile, "r");
                    openedReaders.add(fileReader);
                    // Load metadata into RawImage to read them later.
                    fileReader.load();
                    if (progressListener != null) {
                    	progressListener.advanceLoading(1);
                    }
                    return fileReader;
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }).collect(Collectors.toList());

            // Set image width, height, and bytes per sample.
            this.width = reader.getWidth();
            // Nothing here compares each frame's width, height or bit depth with the reference.
            // Every offset and block position computed below assumes they match.
            this.height = reader.getHeight();
            this.bytesPerSample = reader.getBitsPerSample() / 8;

            // Set frame shifts.
            if (alignFrames && !frameReaders.isEmpty()) {
                // 1088 is blockSize plus blockStep on each side, 1024 + 2 × 32. Scoring starts
                // blockStep in from the anchor and covers blockSize, and computeAlignment receives
                // blockSize and blockStep for blocks of this side. Changing either static without
                // this literal breaks that layout.
                final int allBlocksSize = 1088;
                frameShifts = new int[frameReaders.size()][2];
                if (width >= allBlocksSize && height >= allBlocksSize) {
                    final LccReader referenceReader = reader;
                    final int blockCount = 5;
                    final int allBlocksStride = 512;
                    // Example for a 6000-pixel-wide frame: maxX = 4912 and the grid spans 256 to
                    // 4656. The 512 stride then gives columns 256, 768 … 4352, nine in all. When
                    // maxX is below searchRange, start and end collapse to maxX and a single
                    // column is scored.
                    final int maxX = width  - allBlocksSize;
                    final int maxY = height - allBlocksSize;
                    // Keep the candidate grid away from the frame edges:
                    int gridXStart = Math.min(searchRange,        maxX);
                    int gridYStart = Math.min(searchRange,        maxY);
                    int gridXEnd   = Math.max(gridXStart, maxX - searchRange);
                    int gridYEnd   = Math.max(gridYStart, maxY - searchRange);
                    // Select the top N blocks by contrast but enforce a minimum adjacency distance 
                    // to prevent them from all clustering on the same object:
                    List<long[]> topBlocks = new ArrayList<>();
                    for (int gridY = gridYStart; gridY <= gridYEnd; gridY += allBlocksStride) {
                        // Clearing the low bit keeps every anchor on an even row and column, so
                        // all blocks start on the same colour-filter phase as the frame origin.
                        // Example: 257 becomes 256.
                        final int y = gridY & ~1;
                        for (int gridX = gridXStart; gridX <= gridXEnd; gridX += allBlocksStride) {
                            final int x = gridX & ~1;
                            final int scoreCx = x + blockStep;
                            final int scoreCy = y + blockStep;
                            final int scoreW  = blockSize;
                            final int scoreH  = blockSize;
                            // scoreBlock inline:
                            final int stride = referenceReader.getWidth();
                            final int bps    = referenceReader.getBitsPerSample() / 8;
                            long score = 0;
                            // Every fourth row and column is sampled. Each sample is compared with
                            // the one two columns right and two rows down, which share its colour
                            // site, so differences between colour channels do not inflate the
                            // score.
                            for (int yy = 0; yy < scoreH - 2; yy += 4) {
                                final int rowA = ((scoreCy + yy) * stride + scoreCx) * bps;
                                final int rowB = ((scoreCy + yy + 2) * stride + scoreCx) * bps;
                                for (int xx = 0; xx < scoreW - 2; xx += 4) {
                                    final int off = xx * bps;
                                    final int center = referenceReader.readSample(rowA + off, false);
                                    final int right  = referenceReader.readSample(rowA + off + (2 * bps), false);
                                    final int down   = referenceReader.readSample(rowB + off, false);
                                    score += Math.abs(right - center) + Math.abs(down - center);
                                }
                            }
                            topBlocks.add(new long[]{score, x, y});
                        }
                    }
                    // Highest contrast comes first. List.sort is stable, so equal scores keep
                    // row-major grid order and the selection is deterministic.
                    topBlocks.sort((ls2, ls3) -> Long.compare(ls3[0], ls2[0]));
                    List<int[]> diverseAnchors = new ArrayList<>();
                    for (long[] block : topBlocks) {
                        final int cx = (int) block[1];
                        final int cy = (int) block[2];
                        boolean tooClose = false;
                        for (int[] accepted : diverseAnchors) {
                            // A Chebyshev distance below 1088 means the two blocks would overlap.
                            // With anchors on a 512 grid, an accepted pair is at least 1536 apart
                            // on one axis.
                            if (Math.max(Math.abs(cx - accepted[0]), Math.abs(cy - accepted[1])) < allBlocksSize) {
                                tooClose = true;
                                break;
                            }
                        }
                        if (!tooClose) {
                            diverseAnchors.add(new int[]{cx, cy});
                            // At most five anchors are kept, and fewer when the frame has room for
                            // fewer non-overlapping blocks.
                            if (diverseAnchors.size() >= blockCount) {
                                break;
                            }
                        }
                    }
                    // Fallback: if no block was selected, use the centre block.
                    if (diverseAnchors.isEmpty()) {
                        diverseAnchors.add(new int[]{(maxX / 2) & ~1, (maxY / 2) & ~1});
                    }
                    final int[][] blockAnchors = diverseAnchors.toArray(new int[0][]);
                    final int actualBlocks = blockAnchors.length;
                    // Extract reference blocks for each anchor.
                    final short[][] refBlocks = new short[actualBlocks][];
                    for (int k = 0; k < actualBlocks; k++) {
                        // Samples are narrowed to short, so values above 32767 are stored as
                        // negatives. Reference and frame blocks go through the same cast in
                        // extractBlock, so they stay comparable.
                        refBlocks[k] = extractBlock(reader, blockAnchors[k][0], blockAnchors[k][1], 1088, 1088);
                    }
                    // Majority threshold: > 50 % of blocks must agree within agreementPx of the median.
                    final int requiredAgreement = (actualBlocks / 2) + 1;
                    // Parallel frame alignment.
                    int size = frameReaders.size();
                    List<Future<int[]>> frameFutures = new ArrayList<>(size);
                    frameReaders.forEach(frame -> {
                        // Tasks are created in frameReaders order and collected by index, so
                        // frameShifts[k] belongs to frameReaders.get(k), which is frame k + 1.
                        // blockAnchors and refBlocks are shared read-only across tasks.
                        // requiredAgreement is 3 for 5 anchors, 3 for 4 and 1 for 1.
                        Future<int[]> future = executor.submit(() -> computeBlockShifts(actualBlocks, frame, blockAnchors, allBlocksSize, refBlocks, requiredAgreement));
                        frameFutures.add(future);
                    });
                    // Collect results: for each frame, majority-agreement across blocks.
                    int gatedCount = 0;
                    int totalShifted = 0;
                    for (int k = 0; k < size; k++) {
                        final int[] shift;
                        try {
                            shift = frameFutures.get(k).get();
                            frameShifts[k][0] = shift[0];
                            frameShifts[k][1] = shift[1];
                            // The third element is 1 when computeBlockShifts fell back to (0, 0).
                            // Such frames count as gated, not shifted.
                            if (shift[2] == 1) {
                                gatedCount++;
                            }
                            if (shift[0] != 0 || shift[1] != 0) {
                                totalShifted++;
                            }
                        } catch (InterruptedException e) {
                            // The interrupt flag is restored before converting to IOException, so
                            // callers further up can still see the interruption.
                            Thread.currentThread().interrupt();
                            throw new IOException("Frame alignment interrupted", e);
                        } catch (ExecutionException e) {
                            Throwable cause = e.getCause();
                            // An IOException raised inside a task is rethrown unchanged. Any other
                            // cause is wrapped, so this loop only lets IOException out.
                            if (cause instanceof IOException) {
                                throw (IOException) cause;
                            }
                            throw new IOException("Frame alignment failed", cause);
                        }
                    }
                    System.out.printf("Frame alignment: %d/%d frames shifted, %d/%d gated to (0,0) for lack of consensus.%n",
                            totalShifted, size, gatedCount, size);
                }
            }
            
            // Set reference and frame buffers.
            final int frameCount_ = frameReaders.size();
            // frameCount_ excludes the reference while frameCount counted it. Five kept files give
            // frameCount 5, frameCount_ 4 and totalFrames_ 5.
            this.referenceBuffer = reader.getBuffer();
            this.frameBuffers = new ByteBuffer[frameCount_];
            this.offsetX      = new int[frameCount_];
            this.offsetY      = new int[frameCount_];
            this.frameOffsets = new int[frameCount_];
            // frameShifts stays null when alignment is off or there is no other frame, and every
            // offset is then 0.
            final boolean hasShifts = alignFrames && frameShifts != null;
            for (int k = 0; k < frameCount_; k++) {
                frameBuffers[k] = frameReaders.get(k).getBuffer();
                int ox = hasShifts ? frameShifts[k][0] : 0;
                int oy = hasShifts ? frameShifts[k][1] : 0;
                offsetX[k] = ox;
                offsetY[k] = oy;
                // Byte offset of the shift in the row-major sample buffer. Example: ox = 4, oy =
                // -2, width 6000 and 2 bytes per sample give ((-12000) + 4) × 2 = -23992. It is
                // negative whenever oy < 0, or oy = 0 and ox < 0. Adding it to a pixel offset near
                // the frame edge can then land before the buffer start.
                frameOffsets[k] = ((oy * width) + ox) * bytesPerSample;
            }
            
            // Initialize per-frame gains array.
            final int totalFrames_ = frameCount_ + 1;
            gains = new double[totalFrames_];

            // Fill gains from the gain curve.
            for (int k = 0; k < totalFrames_; k++) {
                // Index 0 is the reference, and index k is the frame stored at k - 1 in
                // frameBuffers and the offset arrays. totalFrames_ equals the fileCount given to
                // GainCurve.create, because both include the reference.
                gains[k] = gainCurve.gainAt(k, totalFrames_);
            }

            // Initialize progress bar for the second part.
            if (progressListener != null) {
            	progressListener.setLoadingProgress(frameCount);
            	progressListener.finishLoading();
            }
            
            // Declare variable to hold the autoGain value to return to the GUI.
            Double autoGain = null;
            
            // totalFrames includes the reference, like gains.length. Any mode other than the two
            // cases leaves autoGain null and adds no lccAutoGain property.
            ProcessMode mode = selectGainMode(frameReaders.size() + 1);
            switch (mode) {
                case MULTITHREADED:
                    autoGain = computeGainMultithreaded(reader, frameReaders);
                    break;
                case LINEAR:
                    autoGain = computeGainLinear(reader, frameReaders);
                    break;
            }
            if (autoGain != null) {
                outputs.setProperty("lccAutoGain", String.valueOf(autoGain));
            }
        } finally {
            for (LccReader frameReader : openedReaders) {
                frameReader.close();
            }
            // Shutdown the executor, also when the run fails.
            shutdownExecutor();
        }
        
        // process() removes the reference from inputFiles and shuts the executor down, so each
        // instance supports a single call.
        System.out.println();
        System.out.println("Done! Generated file: " + folderPath + File.separator + outputData.getName());
        
        // Notify the progress listener that the entire process is complete.
        if (progressListener != null) {
        	progressListener.complete();
        }
        
        // Return outputs.
        return outputs;
    }
    
    /**
     * Returns the total number of channel samples per pixel
     * for the given image type.
     *
     * @return total number of channel samples per pixel
     */
    protected abstract int getSamplesPerPixel();
    
    /**
     * Selects the appropriate {@link ProcessMode} based on the total
     * number of frames, reference frame included.
     *
     * <p>Subclasses encapsulate their own preference rule.</p>
     *
     * @param totalFrames total number of frames, reference frame included
     * @return the preferred {@link ProcessMode}
     */
    protected abstract ProcessMode selectGainMode(int totalFrames);
    
    /**
     * Processes a single pixel across all frames and writes the
     * combined result to the output image.
     * 
     * <p>Each frame has to be accessed through the provided buffers, offsets, and 
     * gains fields.</p>
     *
     * @param x       pixel column
     * @param y       pixel row
     * @param offset  absolute byte offset of the pixel in the image data
     */
    protected abstract void processPixel(int x, int y, int offset) throws IOException;
    
    /**
     * Aligns all input frames to the reference by computing pixel offsets
     * against the loaded data buffers, matching the frames in parallel.
     */
    private void alignFrames(LccReader reader, List<LccReader> frameReaders) throws IOException {
        final int allBlocksSize = 1088;
        frameShifts = new int[frameReaders.size()][2];
        if (width < allBlocksSize || height < allBlocksSize) {
            return;
        }
        final LccReader referenceReader = reader;
        final int blockCount = 5;
        final int allBlocksStride = 512;
        final int maxX = width  - allBlocksSize;
        final int maxY = height - allBlocksSize;
        // Keep the candidate grid away from the frame edges:
        int gridXStart = Math.min(searchRange,        maxX);
        int gridYStart = Math.min(searchRange,        maxY);
        int gridXEnd   = Math.max(gridXStart, maxX - searchRange);
        int gridYEnd   = Math.max(gridYStart, maxY - searchRange);
        // Select the top N blocks by contrast but enforce a minimum adjacency distance 
        // to prevent them from all clustering on the same object:
        List<long[]> topBlocks = new ArrayList<>();
        for (int gridY = gridYStart; gridY <= gridYEnd; gridY += allBlocksStride) {
            final int y = gridY & ~1;
            for (int gridX = gridXStart; gridX <= gridXEnd; gridX += allBlocksStride) {
                final int x = gridX & ~1;
                final int scoreCx = x + blockStep;
                final int scoreCy = y + blockStep;
                final int scoreW  = blockSize;
                final int scoreH  = blockSize;
                // scoreBlock inline:
                final int stride = referenceReader.getWidth();
                final int bps    = referenceReader.getBitsPerSample() / 8;
                long score = 0;
                for (int yy = 0; yy < scoreH - 2; yy += 4) {
                    final int rowA = ((scoreCy + yy) * stride + scoreCx) * bps;
                    final int rowB = ((scoreCy + yy + 2) * stride + scoreCx) * bps;
                    for (int xx = 0; xx < scoreW - 2; xx += 4) {
                        final int off = xx * bps;
                        final int center = referenceReader.readSample(rowA + off, false);
                        final int right  = referenceReader.readSample(rowA + off + (2 * bps), false);
                        final int down   = referenceReader.readSample(rowB + off, false);
                        score += Math.abs(right - center) + Math.abs(down - center);
                    }
                }
                topBlocks.add(new long[]{score, x, y});
            }
        }
        topBlocks.sort((ls2, ls3) -> Long.compare(ls3[0], ls2[0]));
        List<int[]> diverseAnchors = new ArrayList<>();
        for (long[] block : topBlocks) {
            final int cx = (int) block[1];
            final int cy = (int) block[2];
            boolean tooClose = false;
            for (int[] accepted : diverseAnchors) {
                if (Math.max(Math.abs(cx - accepted[0]), Math.abs(cy - accepted[1])) < allBlocksSize) {
                    tooClose = true;
                    break;
                }
            }
            if (!tooClose) {
                diverseAnchors.add(new int[]{cx, cy});
                if (diverseAnchors.size() >= blockCount) break;
            }
        }
        // Fallback: if no block was selected, use the centre block.
        if (diverseAnchors.isEmpty()) {
            diverseAnchors.add(new int[]{(maxX / 2) & ~1, (maxY / 2) & ~1});
        }
        final int[][] blockAnchors = diverseAnchors.toArray(new int[0][]);
        final int actualBlocks = blockAnchors.length;
        // Extract reference blocks for each anchor.
        final short[][] refBlocks = new short[actualBlocks][];
        for (int k = 0; k < actualBlocks; k++) {
            refBlocks[k] = extractBlock(reader, blockAnchors[k][0], blockAnchors[k][1], 1088, 1088);
        }
        // Majority threshold: > 50 % of blocks must agree within agreementPx of the median.
        final int requiredAgreement = (actualBlocks / 2) + 1;
        // Parallel frame alignment.
        int size = frameReaders.size();
        List<Future<int[]>> frameFutures = new ArrayList<>(size);
        frameReaders.forEach(frame -> {
            Future<int[]> future = executor.submit(() -> computeBlockShifts(actualBlocks, frame, blockAnchors, allBlocksSize, refBlocks, requiredAgreement));
            frameFutures.add(future);
        });
        // Collect results: for each frame, majority-agreement across blocks.
        int gatedCount = 0;
        int totalShifted = 0;
        for (int k = 0; k < size; k++) {
            final int[] shift;
            try {
                shift = frameFutures.get(k).get();
                frameShifts[k][0] = shift[0];
                frameShifts[k][1] = shift[1];
                if (shift[2] == 1) {
                    gatedCount++;
                }
                if (shift[0] != 0 || shift[1] != 0) {
                    totalShifted++;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Frame alignment interrupted", e);
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                if (cause instanceof IOException) {
                    throw (IOException) cause;
                }
                throw new IOException("Frame alignment failed", cause);
            }
        }
        System.out.printf("Frame alignment: %d/%d frames shifted, %d/%d gated to (0,0) for lack of consensus.%n",
                totalShifted, size, gatedCount, size);
    }
    
    /**
     * Initializes reference and frame buffers, offsets, and gains
     * for use by per-pixel processing.
     */
    private void setupFrameBuffers(LccReader reader, List<LccReader> frameReaders) {
        int frameCount_ = frameReaders.size();

        this.referenceBuffer = reader.getBuffer();
        this.frameBuffers    = new ByteBuffer[frameCount_];
        this.offsetX         = new int[frameCount_];
        this.offsetY         = new int[frameCount_];
        this.frameOffsets    = new int[frameCount_];

        boolean hasShifts = (alignFrames && frameShifts != null);

        for (int k = 0; k < frameCount_; k++) {
            this.frameBuffers[k] = frameReaders.get(k).getBuffer();
            int ox = hasShifts ? frameShifts[k][0] : 0;
            int oy = hasShifts ? frameShifts[k][1] : 0;
            this.offsetX[k] = ox;
            this.offsetY[k] = oy;
            this.frameOffsets[k] = ((oy * width) + ox) * bytesPerSample;
        }

        int totalFrames = frameCount_ + 1;
        this.gains = new double[totalFrames];
        for (int k = 0; k < totalFrames; k++) {
            this.gains[k] = gainCurve.gainAt(k, totalFrames);
        }
    }
    
    /**
     * Returns the top N diverse alignment anchor positions for the given
     * reference frame.
     *
     * <p>Scans a grid of candidate block positions spaced 512 pixels
     * apart, scores each by the summed absolute differences between
     * same-colour neighbouring samples, and greedily selects the top N
     * positions subject to a minimum adjacency distance of 1088 pixels
     * between any two selected blocks, so the blocks are spread across the frame.</p>
     *
     * @param reader  frame reader used to extract block data for scoring
     * @param unused  block size, not read
     * @return  array of {@code [x, y]} anchor positions for the top N diverse blocks
     */
    private int[][] findAlignmentCandidates(RawImage reader, int unused) {
        final int allBlocksSize = 1088;
        final int maxX = width  - allBlocksSize;
        final int maxY = height - allBlocksSize;

        // Keep the candidate grid away from the frame edges:
        int gridXStart = Math.min(searchRange,        maxX);
        int gridYStart = Math.min(searchRange,        maxY);
        int gridXEnd   = Math.max(gridXStart, maxX - searchRange);
        int gridYEnd   = Math.max(gridYStart, maxY - searchRange);

        List<long[]> scored = new ArrayList<>();
        for (int gridY = gridYStart; gridY <= gridYEnd; gridY += searchStride) {
            int y = (gridY & ~1); // keep scored positions on Bayer line boundaries
            for (int gridX = gridXStart; gridX <= gridXEnd; gridX += searchStride) {
                int x = (gridX & ~1); // keep scored positions on Bayer line boundaries
                long score = scoreBlock(reader, x + blockStep, y + blockStep, blockSize, blockSize);
                scored.add(new long[]{score, x, y});
            }
        }

        // Sort descending by score.
        scored.sort((ls2, ls3) -> Long.compare(ls3[0], ls2[0]));

        // Greedily select top N positions enforcing minimum adjacency distance between blocks.
        List<int[]> anchors = new ArrayList<>();
        for (long[] entry : scored) {
            int cx = (int) entry[1];
            int cy = (int) entry[2];
            boolean tooClose = false;
            for (int[] accepted : anchors) {
                if (Math.max(Math.abs(cx - accepted[0]), Math.abs(cy - accepted[1])) < allBlocksSize) {
                    tooClose = true;
                    break;
                }
            }
            if (!tooClose) {
                anchors.add(new int[]{cx, cy});
                if (anchors.size() >= maxShifts) break;
            }
        }

        // Fallback: if no block was selected, use the centre block.
        if (anchors.isEmpty()) {
            anchors.add(new int[]{(maxX / 2) & ~1, (maxY / 2) & ~1});
        }

        return anchors.toArray(new int[0][]);
    }
    
    /**
     * Computes a contrast score for a block at the given top-left position
     * from the absolute differences between each sample and its same-colour
     * neighbours to the right and below. Strides by 4 on both
     * axes to skip Bayer colour channel variation and reduce cost 16x.
     *
     * @param reader  frame reader for pixel access
     * @param startX  top-left column of the block
     * @param startY  top-left row of the block
     * @param blockW  block width in pixels
     * @param blockH  block height in pixels
     * @return  accumulated absolute difference score
     */
    private static long scoreBlock(RawImage reader, int startX, int startY, int blockW, int blockH) {
        final int w   = reader.getWidth();
        final int spp = reader.getBitsPerSample() / 8;
        long score = 0;
        for (int y = 0; y < blockH - 2; y += 4) {
            final int rowAbove = ((startY + y) * w + startX) * spp;
            final int rowBelow = ((startY + y + 2) * w + startX) * spp;
            for (int x = 0; x < blockW - 2; x += 4) {
                final int offset = x * spp;
                final int center = reader.readSample(rowAbove + offset, false);
                final int right  = reader.readSample(rowAbove + offset + (2 * spp), false);
                final int bottom = reader.readSample(rowBelow + offset, false);
                score += Math.abs(right - center) + Math.abs(bottom - center);
            }
        }
        return score;
    }
    
    /**
     * Registers the given progress listener, which will receive updates
     * during the composition process.
     *
     * @param progressListener  the listener to register, or {@code null}
     */
    @Override
    public final void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }
    
    /**
     * Copies a block of raw samples starting at the given top-left position.
     */
    private static short[] extractBlock(RawImage reader, int startX, int startY, int blockW, int blockH) {
        final int w   = reader.getWidth();
        final int spp = reader.getBitsPerSample() / 8;
        // The block is row-major with blockW samples per row, using the reader's width as the
        // source stride. Callers must keep the block inside the frame. Anchors from process()
        // satisfy 0 ≤ x ≤ width − 1088 and 0 ≤ y ≤ height − 1088. Each 1088 block holds 1,183,744
        // shorts, about 2.4 MB.
        short[] block = new short[blockW * blockH];
        for (int y = 0; y < blockH; y++) {
            final int row = ((startY + y) * w + startX) * spp;
            final int outRowOffset = y * blockW;
            for (int x = 0; x < blockW; x++) {
                block[outRowOffset + x] = (short) reader.readSample(row + (x * spp), false);
            }
        }
        return block;
    }

    /**
     * Computes block-based shifts for a single frame against
     * pre-extracted reference blocks using native block matching, then determines a consensus 
     * shift via majority agreement within agreementPx of the median.
     * @param actualBlocks       number of blocks to match
     * @param frame              frame reader for pixel access
     * @param blockAnchors       top-left coordinates of each reference block
     * @param allBlocksSize      size of each block in pixels (square: width == height == allBlocksSize)
     * @param refBlocks          pre-extracted reference block arrays (allBlocksSize x allBlocksSize samples)
     * @param requiredAgreement  minimum number of blocks that must agree within agreementPx of the median
     * @return  int array of size 3: {consensusDx, consensusDy, gateFlag} where gateFlag is 1 if the majority 
     *          gate rejected the shift and {0, 0} was returned, 0 otherwise
     */
    private int[] computeBlockShifts(int actualBlocks, RawImage frame, int[][] blockAnchors, int allBlocksSize,
            short[][] refBlocks, int requiredAgreement) {
        final int agreementPx = 4;
        int[] dxs = new int[actualBlocks];
        int[] dys = new int[actualBlocks];
        // Runs on a pool thread, one task per frame. Each iteration extracts one frame block at
        // the reference anchor and drops it after matching.
        for (int k = 0; k < actualBlocks; k++) {
            short[] frameBlock = extractBlock(frame, blockAnchors[k][0], blockAnchors[k][1], allBlocksSize, allBlocksSize);
            // The blockSize and blockStep passed here match the 1024 core and 32 margin of the
            // 1088 blocks.
            int[] shift = HbcNativeMethods.computeAlignment(refBlocks[k], frameBlock, blockSize, blockSize, blockStep, 1);
            dxs[k] = shift[0];
            dys[k] = shift[1];
        }
        // Find median shift across all blocks.
        int[] sortedDx = Arrays.copyOf(dxs, actualBlocks);
        int[] sortedDy = Arrays.copyOf(dys, actualBlocks);
        Arrays.sort(sortedDx);
        Arrays.sort(sortedDy);
        // Dx and dy are sorted independently, so the median pair need not come from a single
        // block. Index actualBlocks / 2 is the middle of five and the upper of the two middle
        // values of four.
        int medianDx = sortedDx[actualBlocks / 2];
        int medianDy = sortedDy[actualBlocks / 2];
        // Round toward zero to an even integer to preserve Bayer CFA phase alignment.
        // Any odd shift would swap R/Gr and Gb/B sites when used as a pixel offset.
        medianDx = medianDx - (medianDx % 2);
        medianDy = medianDy - (medianDy % 2);
        // Count how many blocks agree with the median within agreementPx.
        int agreeing = 0;
        for (int k = 0; k < actualBlocks; k++) {
            // Each block's raw shift is compared with the rounded median, allowing 4 pixels of
            // slack on each axis separately.
            if (Math.abs(dxs[k] - medianDx) <= agreementPx && Math.abs(dys[k] - medianDy) <= agreementPx) {
                agreeing++;
            }
        }
        // Accept only when the majority gate passes.
        if (agreeing >= requiredAgreement) {
            return new int[]{ medianDx, medianDy, 0 };
        }
        // Without a majority the frame is not shifted at all, and no partial estimate is used.
        return new int[]{ 0, 0, 1 };
    }
    
    /**
     * Processes one row of pixels, calling processPixel per pixel.
     */
    private Void processFrameRange(final int width, final RawImage reader, final List<LccReader> frameReaders, 
            final int frame, final int rowOffset, final int bps) {
        // The frame parameter holds the row index and is passed as processPixel's y. width here is
        // the reader's width and hides the field.
        for (int i = 0; i < width; i++) {
            // Byte offset from the start of the image data. In a 6000-wide, 2-byte image, row 3
            // starts at 36000 and pixel 10 there is at 36020.
            int offset = rowOffset + i * bps;
            try {
                processPixel(i, frame, offset);
            } catch (IOException e) {
                // Wrapped as unchecked, it reaches computeGainMultithreaded as an
                // ExecutionException.
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    /**
     * Computes the auto-gain value using multi-thread processing mode.
     */
    private Double computeGainMultithreaded(LccReader reader, List<LccReader> frameReaders) {
        final int bps = reader.getBitsPerSample() / 8;
        final int width = reader.getWidth();
        final int height = reader.getHeight();
        // Integer division. A data size of 48,000,000 at 2 bytes per sample gives 24. Anything
        // below bps × 1,000,000 gives 0, which updateEveryRows treats as 1.
        final int sizeMB = reader.getDataSize() / (bps * 1000000);

        // Initialize progress bar for the second part.
        if (progressListener != null) {
            progressListener.resetProgress();
            progressListener.setProcessingTotal(sizeMB);
            progressListener.startProcessing();
        }

        // Process image row by row in parallel.
        final List<Future<Void>> rowFutures = new ArrayList<>(height);
        // All rows are queued at once, one task per row. processPixel therefore runs concurrently
        // for different rows and must not share mutable state across rows without synchronisation.
        for (int row = 0; row < height; row++) {
            final int frame = row;
            final int frameStart = row * width * bps;
            final Future<Void> future = executor.submit(() -> this.processFrameRange(width, reader, frameReaders, frame, frameStart, bps));
            rowFutures.add(future);
        }

        // Wait for all row tasks to complete, updating progress periodically.
        try {
            // Update progress every N rows based on reporting frequency.
            final int updateEveryRows = Math.max(1, height / Math.max(1, sizeMB));
            // Example: 4000 rows and a total of 24 give an update every 166 rows.
            for (int row = 0; row < height; row++) {
                // Futures are awaited in row order, so reported progress counts only an unbroken
                // run of finished rows from the top.
                rowFutures.get(row).get();
                // Period check for progress update.
                if (progressListener != null && row % updateEveryRows == 0) {
                    progressListener.setProcessingProgress((row * sizeMB) / height);
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException("Multi-threading error: " + e.getMessage());
        }
        
        // Retrieve the final autoGain result from the LccReader
        Double autoGain = reader.getAutoGain();
        
        // Force progress to 100% for this phase.
        if (progressListener != null) {
            progressListener.setProcessingProgress(sizeMB);
            progressListener.finishProcessing();
        }
        
        return autoGain;
    }
    
    /**
     * Computes the auto-gain value using linear processing mode.
     */
    private Double computeGainLinear(LccReader reader, List<LccReader> frameReaders) {
        final int bps = reader.getBitsPerSample() / 8;
        final int width = reader.getWidth();
        final int height = reader.getHeight();
        final int sizeMB = reader.getDataSize() / (bps * 1000000);
        int last = 0;
        int offset = 0;

        // Initialize progress bar for the second part.
        if (progressListener != null) {
            progressListener.resetProgress();
            progressListener.setProcessingTotal(sizeMB);
            progressListener.startProcessing();
        }
        
        // Process pixels in perfect sequence top-left to bottom-right.
        for (int frame = 0; frame < height; frame++) {
            for (int i = 0; i < width; i++) {
                try {
                    processPixel(i, frame, offset);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }

                // Update progress using next megabyte as a chunk = 1 MB.
                int offsetMB = offset / (1000000 * bps);
                // Progress moves only when the running offset crosses the next multiple of bps ×
                // 1,000,000, the same unit as sizeMB.
                if (offsetMB > last) {
                    last = offsetMB;
                    if (progressListener != null) {
                        progressListener.setProcessingProgress(offsetMB);
                    }
                }

                offset += bps;
            }
        }
        
        // Retrieve the final autoGain result from the LccReader
        Double autoGain = reader.getAutoGain();
        
        // Force progress to 100% for this phase.
        if (progressListener != null) {
            progressListener.setProcessingProgress(sizeMB);
            progressListener.finishProcessing();
        }
        
        return autoGain;
    }
    
    /**
     * Shuts down the executor.
     */
    private void shutdownExecutor() {
        executor.shutdown();
    }
    
}
