package com.jalvifen.hbcomposer;

/**
 * Interface defining the contract for a factory that creates new Composer objects.
 *
 * <p>It specifies the essential information (name, presets) the application
 * uses to present the tool and the core creation method.</p>
 */
public interface JobFactory
{
	/**
	 * Returns the name of the tool.
	 * @return -
	 */
	String getName();

	/**
	 * Returns the settings options configurable by the user through the UI elements.
	 * @return -
	 */
	Presets getOptions();

	/**
	 * Return the current settings, stored from the last use.
	 * @return -
	 */
	Settings getPresets();

	/**
	 * Returns a new instance of Composer capable enough to execute its feature.
	 *
	 * @param filePath is the path of the file accordingly selected by the caller.
	 * @param version The version string.
	 * @param colorSpace The color space parameter.
	 * @param isDeflated A flag passed on to the composer.
	 * @param patchData The {@link PatchData} object passed on to the composer.
	 * @return A new instance of a class implementing the Composer interface.
	 */
	Composer create(String filePath, String version, int colorSpace, double cur, boolean isDeflated, PatchData patchData);
}
