package com.jalvifen.hbcomposer;

import com.google.gson.reflect.TypeToken;

import java.util.TreeMap;

/**
 * Anonymous-free subclass so Gson keeps the generic TreeMap<String, CorrectionPreset> type.
 */
class PresetMapTypeToken extends TypeToken<TreeMap<String, CorrectionPreset>> {

}
