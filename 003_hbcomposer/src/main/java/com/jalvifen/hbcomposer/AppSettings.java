/*
 * Looks up string settings in the per-user preferences node for the HBComposer package and falls
 * back to ./application.properties only when a key is missing there. Any value found in the file
 * is copied into preferences, so later reads of that key come from preferences until removeValue
 * clears it.
 */
package com.jalvifen.hbcomposer;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.prefs.Preferences;

/**
 * Reads settings from the user preferences, falling back to ./application.properties.
 */
public final class AppSettings {

  private static Properties properties = null;
  private static Preferences prefs = null;

  static {
    prefs = Preferences.userNodeForPackage(HBComposer.class);
  }

  public static String getValue(String key) {
    String val = prefs.get(key, null);
    if (val == null) {
      if (properties == null) {
        // The field is set before loading, so a failed load is not retried and later misses return
        // null.
        properties = new Properties();
        try (FileInputStream input = new FileInputStream("./application.properties")) {
          properties.load(input);
        } catch (IOException e) {
          throw new ConfigLoadException("Error loading application.properties file!");
        }
      }
      val = properties.getProperty(key);
      if (val != null) {
        prefs.put(key, val);
      }
    }
    return val;
  }

  public static void removeValue(String key) {
    prefs.remove(key);
  }

  public static void setValue(String key, String value) {
    prefs.put(key, value);
  }
}
