package com.jalvifen.hbcomposer;

/**
 * Shares LccComposition with LccImageStrategy; only the name passed in tells them apart. RADIUS,
 * threshold and alignFrames are not used.
 */
public final class ImageLccStrategy implements Composer {
    @Override
    public final String getName() {
        return "IMAGE-LCC";
    }
    @Override
    public final InputKind getInputKind(){
        return InputKind.FILES;
    }
    @Override
    public final Requirement getRequirement(){
        return Requirement.IMPLICIT;
    }
    @Override
    public final Composition create(String algorithm, String[] exposures, int RADIUS, double threshold, boolean alignFrames, LccImageComposer lcc){
        return new LccComposition(algorithm, exposures, lcc, getName());
    }
}
