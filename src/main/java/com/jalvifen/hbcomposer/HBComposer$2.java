/*
 * Captures the generic TreeMap of String to ProfileEntry type for Gson.
 */
package com.jalvifen.hbcomposer;

import com.google.gson.reflect.TypeToken;

import java.util.TreeMap;

class HBComposer$2 extends TypeToken<TreeMap<String, ProfileEntry>> {
}
