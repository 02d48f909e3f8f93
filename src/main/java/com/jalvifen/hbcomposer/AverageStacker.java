/*
 * Averages each 16-bit sample across all input files and writes the truncated mean into the output
 * copy, named FA.3FR or FA.FFF after the input type.
 */
package com.jalvifen.hbcomposer;

import java.io.IOException;
import java.util.List;

public class AverageStacker extends AbstractStacker {

	public AverageStacker(String extension, String folderName) throws IOException {
		super(extension, folderName);
	}

	@Override
	public String getName() {
		return "average";
	}

	@Override
	protected int getBucketMultiplier() {
		// Integer.parseInt throws NumberFormatException when the property is missing or not a
		// number.
		return Integer.parseInt(AppProperties.getProperty("average.bucket.size.multiplicator"));
	}

	@Override
	public OutputFileType selectOutputFormat(InputFileType fileType) {
		return fileType == InputFileType.FILE_3FR ? OutputFileType.FA3FR : OutputFileType.FAFFF;
	}

	@Override
	protected void stackPixel(TiffRaster target, List<TiffRaster> fileList, int pix) {

		// target already holds the first file's sample and the rasters hold the rest, so the sum
		// covers fileCount values. Example: 100, 200 and 301 sum to 601 in a long, and 601 / 3
		// stores 200.
		long sum = target.getPixel(pix, true);
		for (TiffRaster tiffSource: fileList) {

			assert target.getBitsPerSample() == tiffSource.getBitsPerSample();
			assert target.getWidth() == tiffSource.getWidth();
			assert target.getHeight() == tiffSource.getHeight();

			sum += tiffSource.getPixel(pix, true);
		}
		target.setPixel(pix, (char) (sum / fileCount), true);
	}
}
