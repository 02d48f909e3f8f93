package com.jalvifen.hbcomposer;

/**
 * Builds a MedianFilter from the folder of frames.
 */
public final class MedianStrategy implements StackFactory {
    private boolean strict = false;
    public final void setStrict(boolean strict){
        this.strict = strict;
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
    public final Stack create(String algorithm, String exposures, int RADIUS, double threshold, boolean alignFrames, LccCorrector lcc){
        MedianFilter composition = new MedianFilter(algorithm, exposures, RADIUS, threshold, alignFrames, lcc);
        // strict, false unless set, is passed to setAlignFrames after the constructor has already
        // received alignFrames.
        composition.setAlignFrames(strict);
        return composition;
    }
}
