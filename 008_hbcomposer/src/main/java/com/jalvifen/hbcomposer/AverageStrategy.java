package com.jalvifen.hbcomposer;

/**
 * Builds an AverageFilter from the folder of frames.
 */
public final class AverageStrategy implements DeviceFactory {
    private boolean strict = false;
    public final void setStrict(boolean strict){
        this.strict = strict;
    }
    @Override
    public final String getName() {
        return "AVERAGE";
    }
    @Override
    public final InputKind getInputKind(){
        return InputKind.FOLDER;
    }
    @Override
    public final Requirement getRequirement(){
        return Requirement.OPTIONAL;
    }
    @Override
    public final Stack create(String fileType, String sourcePath, int shapingFactor, double peakPercent, boolean invertShaping, LccCorrector lcc){
        AverageFilter composition = new AverageFilter(fileType, sourcePath, shapingFactor, peakPercent, invertShaping, lcc);
        // strict, false unless set, is passed to setAlignFrames after the constructor has already
        // received invertShaping.
        composition.setAlignFrames(strict);
        return composition;
    }
}
