/*
 * Loads application.properties from the working directory on the first lookup and answers every
 * later lookup from the same Properties object.
 */
package com.jalvifen.hbcomposer;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class AppProperties {
	static Properties properties = null; 

	public static String getProperty(String key) {
        if (properties == null) {
    		properties = new Properties();
    	    try (FileInputStream fis = new FileInputStream("./application.properties")) {
    	        properties.load(fis);
    	    } catch (IOException ex) {
                throw new RuntimeException("Error loading application.properties file", ex);
    	    }
        }
		// Returns null for a key absent from the file.
		return properties.getProperty(key);
    }
}
