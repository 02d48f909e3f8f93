package com.jalvifen.hbcomposer;

/**
 * Shares BatchLccProcessor with LccImageStrategy; only the name passed in tells them apart.
 * shapingFactor, peakPercent and invertShaping are not used.
 */
public final class ImageLccStrategy implements DeviceFactory {
    @Override
    public final String getName() {
        return "IMAGE-LCC";
    }
    @Override
    public final InputKind getInputKind(){
        return InputKind.FOLDER;
    }
    @Override
    public final Requirement getRequirement(){
        return Requirement.IMPLICIT;
    }
    @Override
    public final Stack create(String fileType, String sourcePath, int shapingFactor, double peakPercent, boolean invertShaping, LccCorrector lcc){
        return new BatchLccProcessor(fileType, sourcePath, lcc, getName());
    }
}
