package com.jalvifen.hbcomposer;

/**
 * The only strategy here taking a single FILE input rather than FOLDER. shapingFactor,
 * peakPercent and invertShaping are not passed on.
 */
public final class SingleFileLccStrategy implements DeviceFactory {
    @Override
    public final String getName() {
        return "SINGLE-FILE-LCC";
    }
    @Override
    public final InputKind getInputKind(){
        return InputKind.FILE;
    }
    @Override
    public final Requirement getRequirement(){
        return Requirement.MANDATORY;
    }
    @Override
    public final Stack create(String fileType, String sourcePath, int shapingFactor, double peakPercent, boolean invertShaping, LccCorrector lcc){
        return new SingleLccProcessor(fileType, sourcePath, lcc, getName());
    }
}
