/*
 * Loads a key/value properties file from the app's assets once, at construction, and lets
 * subclasses look entries up through getValue.
 */
package io.snapback.sdk.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public abstract class AssetsPropertyReader {
	
	private Properties properties;

	public AssetsPropertyReader (Context context, String fileName) {
		
		properties = new Properties();
		// A missing or unreadable asset is only logged, so the properties stay empty and every
		// lookup returns null.
		try {
			
			AssetManager assetManager = context.getAssets();
			InputStream inputStream = assetManager.open(fileName);
			properties.load(inputStream);
			inputStream.close();
			
		} catch (IOException e) {
			
			Log.e(AssetsPropertyReader.class.getSimpleName(), e.toString());
		}

	}

	/**
	 * @param key the property key
	 * @return the property value 
	 */
	protected String getValue (String key) {
		
		// Gives null for any key absent from the file.
		return properties.getProperty(key, null);
	}
}
