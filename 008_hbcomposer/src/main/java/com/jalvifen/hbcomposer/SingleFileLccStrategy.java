package com.jalvifen.hbcomposer;

/**
 * The only strategy here taking a single FILE input rather than FOLDER. RADIUS, threshold and
 * alignFrames are not passed on.
 */
public final class SingleFileLccStrategy implements StackFactory {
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
    public final Stack create(String algorithm, String exposures, int RADIUS, double threshold, boolean alignFrames, LccCorrector lcc){
        return new SingleLccProcessor(algorithm, exposures, lcc, getName());
    }
}
