package com.jalvifen.hbcomposer;

/**
 * Takes a folder as source with an implicit target. Exposure compensation and keepSettings are
 * accepted but never used.
 */
public final class LccImageFactory implements DeviceFactory {
	@Override
	public final String getName() {
		return "LCC-IMAGE";
	}
	
	@Override
	public final InputKind getInputKind() {
		return InputKind.FOLDER;
	}
	
	@Override
	public final Requirement getRequirement() {
		return Requirement.IMPLICIT;
	}
	
	@Override
	public final Stack create(String targetPath, String sourcePath, int srcExposureCompensation, double dstExposureCompensation, boolean keepSettings, LccCorrector reporter) {
		return new BatchLccProcessor(targetPath, sourcePath, reporter, getName());
	}
}
