/*
 * Subclass that captures the generic TreeMap<String, CorrectionPreset> type for Gson, and holds an
 * HBComposer reference.
 */
package com.jalvifen.hbcomposer;

import com.google.gson.reflect.TypeToken;

import java.util.TreeMap;

class ComposerPresetMapTypeToken extends TypeToken<TreeMap<String, CorrectionPreset>> {

	private HBComposer composer;

	ComposerPresetMapTypeToken(HBComposer composer) {
		super();
		this.composer = composer;
	}

}
