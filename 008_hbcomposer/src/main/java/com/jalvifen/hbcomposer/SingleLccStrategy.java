package com.jalvifen.hbcomposer;

/**
 * Builds a BatchSingleLccProcessor tagged with this name. RADIUS, threshold and alignFrames are not
 * passed on.
 */
public final class SingleLccStrategy implements StackFactory {
    @Override
    public final String getName() {
        return "SINGLE-LCC";
    }
    @Override
    public final InputKind getInputKind(){
        return InputKind.FOLDER;
    }
    @Override
    public final Requirement getRequirement(){
        return Requirement.MANDATORY;
    }
    @Override
    public final Stack create(String algorithm, String exposures, int RADIUS, double threshold, boolean alignFrames, LccCorrector lcc){
        return new BatchSingleLccProcessor(algorithm, exposures, lcc, getName());
    }
}
