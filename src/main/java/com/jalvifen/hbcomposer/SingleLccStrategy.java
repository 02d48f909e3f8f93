package com.jalvifen.hbcomposer;

/**
 * Builds a BatchSingleLccProcessor tagged with this name. shapingFactor, peakPercent and
 * invertShaping are not passed on.
 */
public final class SingleLccStrategy implements DeviceFactory {
    @Override
    public final String getName() {
        return "SINGLE-LCC";
    }
    @Override
    public final InputKind getInputKind(){
        return InputKind.FOLDER;
    }
    @Override
    public final Requirement getRequirement(){
        return Requirement.MANDATORY;
    }
    @Override
    public final Stack create(String fileType, String sourcePath, int shapingFactor, double peakPercent, boolean invertShaping, LccCorrector lcc){
        return new BatchSingleLccProcessor(fileType, sourcePath, lcc, getName());
    }
}
