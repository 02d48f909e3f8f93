package com.jalvifen.hbcomposer;

// -------------------------------------------------------------------------------------------------------------------------------------------------------------------
// Interface
// -------------------------------------------------------------------------------------------------------------------------------------------------------------------

public interface DeviceFactory
{
    String getName();
    /**
     * Every implementation receives the two path strings, the crop settings, the processing flag
     * and the corrector in this order.
     */
    Stack create(String from, String to, int cropMode, double cropOffset, boolean amazeEnabled, LccCorrector lccCorrector);
    InputKind getInputKind();
    Requirement getRequirement();
}
