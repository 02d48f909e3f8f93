package com.jalvifen.hbcomposer;

/**
 * Builds a MedianComposition from the given files.
 */
public final class MedianStrategy implements Composer {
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
        return InputKind.FILES;
    }
    @Override
    public final Requirement getRequirement(){
        return Requirement.OPTIONAL;
    }
    @Override
    public final Composition create(String algorithm, String[] exposures, int RADIUS, double threshold, boolean alignFrames, LccImageComposer lcc){
        MedianComposition composition = new MedianComposition(algorithm, exposures, RADIUS, threshold, alignFrames, lcc);
        // strict, false unless set, is passed to setAlignFrames after the constructor has already
        // received alignFrames.
        composition.setAlignFrames(strict);
        return composition;
    }
}
