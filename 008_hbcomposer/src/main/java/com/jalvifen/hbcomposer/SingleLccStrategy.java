package com.jalvifen.hbcomposer;

/**
 * Builds a SingleLccComposition tagged with this name. RADIUS, threshold and alignFrames are not
 * passed on.
 */
public final class SingleLccStrategy implements Composer {
    @Override
    public final String getName() {
        return "SINGLE-LCC";
    }
    @Override
    public final InputKind getInputKind(){
        return InputKind.FILES;
    }
    @Override
    public final Requirement getRequirement(){
        return Requirement.MANDATORY;
    }
    @Override
    public final Composition create(String algorithm, String[] exposures, int RADIUS, double threshold, boolean alignFrames, LccImageComposer lcc){
        return new SingleLccComposition(algorithm, exposures, lcc, getName());
    }
}
