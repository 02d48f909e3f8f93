package com.jalvifen.hbcomposer;

/**
 * Shares BatchLccProcessor with LccImageStrategy; only the name passed in tells them apart. RADIUS,
 * threshold and alignFrames are not used.
 */
public final class ImageLccStrategy implements StackFactory {
    @Override
    public final String getName() {
        return "IMAGE-LCC";
    }
    @Override
    public final InputKind getInputKind(){
        return InputKind.FOLDER;
    }
    @Override
    public final Requirement getRequirement(){
        return Requirement.IMPLICIT;
    }
    @Override
    public final Stack create(String algorithm, String exposures, int RADIUS, double threshold, boolean alignFrames, LccCorrector lcc){
        return new BatchLccProcessor(algorithm, exposures, lcc, getName());
    }
}
