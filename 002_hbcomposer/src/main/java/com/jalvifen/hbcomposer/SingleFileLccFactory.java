package com.jalvifen.hbcomposer;

/**
 * Takes a single file as source and requires a target. Exposure compensation and keepSettings are
 * accepted but never used.
 */
public final class SingleFileLccFactory implements DeviceFactory {
	@Override
	public final String getName() {
		return "SINGLE-FILE-LCC";
	}
	
	@Override
	public final InputKind getInputKind() {
		return InputKind.FILE;
	}
	
	@Override
	public final Requirement getRequirement() {
		return Requirement.MANDATORY;
	}
	
	@Override
	public final Stack create(String targetPath, String sourcePath, int srcExposureCompensation, double dstExposureCompensation, boolean keepSettings, LccCorrector reporter) {
		return new SingleLccProcessor(targetPath, sourcePath, reporter, getName());
	}
}
