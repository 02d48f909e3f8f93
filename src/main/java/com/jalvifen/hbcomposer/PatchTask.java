package com.jalvifen.hbcomposer;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Task that writes patch data into a copy of a RAW file.
 *
 * <p>The operation copies the source file next to it with a suffix and
 * writes the patch data into the copy.</p>
 */
public final class PatchTask implements Composer
{
	/**
	 * Appended to the base name of the patched copy.
	 */
	private static String SUFFIX = "_HBC";

	/** This object will track the progress of the execution of the composition. */
	private ProgressListener reporter = null;

	/** This string identifies the current job. */
	private String label;

	private String title;
	private String filePath;
	private PatchData patchData;

	/**
	 * Creates a PatchTask instance.
	 *
	 * @param title The title of the job.
	 * @param filePath The path of the source RAW file; the patched copy is written next to it.
	 * @param patchData The data to write into the copy.
	 * @param label The string identifies the current job.
	 */
	public PatchTask(String title, String filePath, PatchData patchData, String label)
	{
		this.label = label;
		this.title = title;
		this.filePath = filePath;
		this.patchData = patchData;
	}

	/**
	 * Returns the string identifies the current job.
	 * @return -
	 */
	@Override
	public final String getName()
	{
		return label;
	}

	/**
	 * Returns the group for the performance of the composition when preparing it to execute as a part of a batch.
	 * @param fileType
	 * @return -
	 */
	@Override
	public final ComposeMode getMode(FileType fileType)
	{
		// The same mode for every file type; the argument is not read.
		return ComposeMode.BATCH_LCC;
	}

	/**
	 * Method to be called before running the composition to track the status of its execution process.
	 * @param reporter the respective 'reporter-handler'.
	 */
	@Override
	public final void setReporter(HBComposer reporter)
	{
		this.reporter = reporter;
	}

	/**
	 * Executes the file patching procedure with the following steps:
	 * <ol>
	 * <li>Creates a copy of the source file with the defined suffix.</li>
	 * <li>Uses {@link ImageFile} to open the copy in read-write mode.</li>
	 * <li>Applies the patch data.</li>
	 * <li>Flushes the changes into the file.</li>
	 * </ol>
	 *
	 * <p>Throws {@code RuntimeException} if any I/O error occurs during file operations.</p>
	 */
	@Override
	public final void run()
	{
		if (reporter != null)
		{
			reporter.resetProgress();
			reporter.showProgress();
			// A single step: maximum 1 here, set to value 1 once the patch is written.
			reporter.setProgressMaximum(1);
			reporter.startProgress();
		}
		// "/photos/img.3fr" becomes "/photos/img_HBC.3fr"; the source file is only read.
		String outputFilePath = String.format("%s" + File.separator + "%s.%s", FilenameUtils.getFullPathNoEndSeparator(filePath),
				FilenameUtils.getBaseName(filePath) + SUFFIX, FilenameUtils.getExtension(filePath));
		File source = new File(filePath);
		File newFile = new File(outputFilePath);
		try
		{
			// copyFile replaces an existing file of the same name, so a rerun overwrites the
			// earlier copy.
			FileUtils.copyFile(source, newFile);
		}
		catch(IOException e)
		{
			// run declares no checked exceptions, so I/O failures leave as RuntimeException and
			// the progress stop and hide steps below do not run.
			throw new RuntimeException(e);
		}

		// The copy is opened read-write; flush runs before try-with-resources closes it.
		try(ImageFile im = new ImageFile(newFile, "rw"))
		{
			im.applyPatch(patchData);
			im.flush();
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
		if (reporter != null)
		{
			reporter.setProgressValue(1);
			reporter.stopProgress();
			reporter.hideProgress();
		}
	}
}
