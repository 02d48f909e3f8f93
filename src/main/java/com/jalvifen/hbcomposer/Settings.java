/*
 * Reads settings from the user's Java Preferences node for the HBComposer package, and falls back
 * to application.properties in the working directory. A value found in the file is copied into the
 * preferences. From then on it is read from there, and set can override it.
 */
package com.jalvifen.hbcomposer;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.prefs.Preferences;

// ----------------------------------------------------------------------------
// ----------------------------------------------------------------------------
// FINAL CLASS: Settings
// ----------------------------------------------------------------------------
// ----------------------------------------------------------------------------
public final class Settings {  

    /**
     * Loaded lazily on the first key missing from preferences, then kept for the rest of the run.
     */
    private static Properties properties = null;
    
    private static Preferences preferences = 
        Preferences.userNodeForPackage(HBComposer.class);
    
    // ------------------------------------------------------------------------
    // get
    // ------------------------------------------------------------------------
    public static String get(String key) {
        String value = preferences.get(key, null);
        if (value == null) {
            if (properties == null) {
                properties = new Properties(); 
                try (FileInputStream in = new FileInputStream("./application.properties")) {
                    properties.load(in);
                } catch (IOException ex) {
                    // A failed read raises ApplicationException, and the IOException is not passed
                    // on.
                    throw new ApplicationException("Error loading application.properties file!");
                }
            }  
            value = properties.getProperty(key);
            // Because of this copy, later edits to the file do not reach keys already read, until
            // removeSetting deletes them.
            if (value != null) preferences.put(key, value);
        }
        // Null when neither the preferences nor the file has the key.
        return value;
    }
    
    // ------------------------------------------------------------------------
    // removeSetting
    // ------------------------------------------------------------------------
    public static void removeSetting(String key) {
        // The next get then falls back to the file value and stores it again.
        preferences.remove(key);
    }  
    
    // ------------------------------------------------------------------------
    // set
    // ------------------------------------------------------------------------
    public static void set(String key, String value) {
        preferences.put(key, value);
    }
    
}
