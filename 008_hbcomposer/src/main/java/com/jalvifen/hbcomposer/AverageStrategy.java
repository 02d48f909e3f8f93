package com.jalvifen.hbcomposer;

/**
 * Builds an AverageFilter from the folder of frames.
 */
public final class AverageStrategy implements StackFactory {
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
    public final Stack create(String algorithm, String exposures, int RADIUS, double threshold, boolean alignFrames, LccCorrector lcc){
        AverageFilter composition = new AverageFilter(algorithm, exposures, RADIUS, threshold, alignFrames, lcc);
        // strict, false unless set, is passed to setAlignFrames after the constructor has already
        // received alignFrames.
        composition.setAlignFrames(strict);
        return composition;
    }
}
