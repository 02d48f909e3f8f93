package com.jalvifen.hbcomposer;

/**
 * Builds a MedianFilter from the folder of frames.
 */
public final class MedianStrategy implements DeviceFactory {
    private boolean alignFrames = false;
    public final void setAlignFrames(boolean alignFrames){
        this.alignFrames = alignFrames;
    }
    @Override
    public final String getName() {
        return "MEDIAN";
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
        MedianFilter composition = new MedianFilter(fileType, sourcePath, shapingFactor, peakPercent, invertShaping, lcc);
        // Frame alignment stays off unless setAlignFrames was called on this strategy.
        composition.setAlignFrames(alignFrames);
        return composition;
    }
}
