package com.jalvifen.hbcomposer;

/**
 * Takes a folder as source with an implicit target. The frame weight shaping settings
 * are accepted but never used.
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
	public final Stack create(String extension, String sourcePath, int shapingFactor, double peakWeight, boolean invertShaping, LccCorrector lccCorrector) {
		return new BatchLccProcessor(extension, sourcePath, lccCorrector, getName());
	}
}
