package com.jalvifen.hbcomposer;

/**
 * Takes a single file as source and requires a target. The frame weight shaping settings
 * are accepted but never used.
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
	public final Stack create(String extension, String sourcePath, int shapingFactor, double peakWeight, boolean invertShaping, LccCorrector lccCorrector) {
		return new SingleLccProcessor(extension, sourcePath, lccCorrector, getName());
	}
}
