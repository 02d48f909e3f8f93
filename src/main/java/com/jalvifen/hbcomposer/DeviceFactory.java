package com.jalvifen.hbcomposer;

// -------------------------------------------------------------------------------------------------------------------------------------------------------------------
// Interface
// -------------------------------------------------------------------------------------------------------------------------------------------------------------------

public interface DeviceFactory
{
    String getName();
    /**
     * Every implementation receives the file extension, the source path, the frame weight shaping
     * settings and the LCC corrector in this order.
     */
    Stack create(String extension, String sourcePath, int shapingFactor, double peakWeight, boolean invertShaping, LccCorrector lccCorrector);
    InputKind getInputKind();
    Requirement getRequirement();
}
