package com.jalvifen.hbcomposer;

/**
 * The only strategy here taking a single FILE input rather than FILES. RADIUS, threshold and
 * alignFrames are not passed on.
 */
public final class SingleFileLccStrategy implements Composer {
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
    public final Composition create(String algorithm, String[] exposures, int RADIUS, double threshold, boolean alignFrames, LccImageComposer lcc){
        return new SingleFileLccComposition(algorithm, exposures, lcc, getName());
    }
}
