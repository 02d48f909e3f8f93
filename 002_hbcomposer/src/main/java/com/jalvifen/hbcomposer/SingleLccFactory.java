package com.jalvifen.hbcomposer;

/**
 * Takes a folder as source and requires a target. Exposure compensation and keepSettings are
 * accepted but never used.
 */
public final class SingleLccFactory implements DeviceFactory {
	@Override
	public final String getName() {
		return "SINGLE-LCC";
	}
	
	@Override
	public final InputKind getInputKind() {
		return InputKind.FOLDER;
	}
	
	@Override
	public final Requirement getRequirement() {
		return Requirement.MANDATORY;
	}
	
	@Override
	public final Stack create(String targetPath, String sourcePath, int srcExposureCompensation, double dstExposureCompensation, boolean keepSettings, LccCorrector reporter) {
		return new BatchSingleLccProcessor(targetPath, sourcePath, reporter, getName());
	}
}
