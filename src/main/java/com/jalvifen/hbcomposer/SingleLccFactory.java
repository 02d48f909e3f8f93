package com.jalvifen.hbcomposer;

/**
 * Takes a folder as source and requires a target. The frame weight shaping settings
 * are accepted but never used.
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
	public final Stack create(String extension, String sourcePath, int shapingFactor, double peakWeight, boolean invertShaping, LccCorrector lccCorrector) {
		return new BatchSingleLccProcessor(extension, sourcePath, lccCorrector, getName());
	}
}
