package io.snapback.sdk.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Wraps one SharedPreferences file. Null keys are ignored on write and read back as null.
 */
public class SharedPrefsHandler {
	
	private SharedPreferences prefs;
	private Editor editor;
	
	public SharedPrefsHandler (Context ctx, String preferenceFileKey) {
		
		// Retrieve (open) prefs
		prefs = ctx.getSharedPreferences (preferenceFileKey, Context.MODE_PRIVATE);

		// Current version Code and Name stored as a string
		String currentVersCode = prefs.getString ("app_vers_key", null);
		
		int appVers = 0;
		String appVersCode = "";
		
		try {
			appVers = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
			appVersCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
			
		} catch (NameNotFoundException e) {
			
			Log.e (SharedPrefsHandler.class.getSimpleName(), "Error: " + e.getMessage());
		}
		
	    // The stamp joins versionCode and versionName, so 12 and "2.1" give "12_2.1". If the
	    // lookup fails, 0 and the empty name are used instead.
	    String appCurrentVersCode = appVers+"_"+appVersCode;	
		
		// A first run, or any change to either part of the stamp, wipes the whole file. Stored
		// values therefore never survive an app update.
		if (currentVersCode == null || ! currentVersCode.equalsIgnoreCase (appCurrentVersCode)) {
			
			Log.i (SharedPrefsHandler.class.getSimpleName(), "Clearing old shared preferences");
			// Clearing has to come before the stamp is written, or the stamp itself would be
			// wiped.
			this.clearAllData();
			this.write ("app_vers_key", appCurrentVersCode);
		}
	}
	
	/**
	 * Delete all the values stored in this SharedPreferences file 
	 */
	public void clearAllData () {
		
		// The editor is created once and reused by every later write.
		if (editor == null) editor = prefs.edit();
		
		editor.clear();
		// commit writes synchronously on the calling thread.
		editor.commit();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void write(final String key, final Object val) {
		
		// A null key or value is ignored and leaves any existing entry untouched.
		if (key == null || val == null) {
			
			return;
		}
		

		if (editor == null) editor = prefs.edit();
		
		// Each supported type goes through its own put. A value of any other type writes nothing.
		if (val instanceof Long) {
			
			editor.putLong (key, (Long)val);
			editor.commit();
		}
		
		if (val instanceof Integer) {
			
			editor.putInt (key, (Integer)val);
			editor.commit();
		}
		
		if (val instanceof Double) {
			
			// Doubles are narrowed to float and read back through readFloat, so precision is lost.
			editor.putFloat (key, ((Double)val).floatValue());
			editor.commit();
		}
		
		if (val instanceof Float) {
			
			editor.putFloat (key, (Float)val);
			editor.commit();
		}
		
		if (val instanceof String) {
			
			editor.putString (key, (String)val);
			editor.commit();
		}
		
		if (val instanceof Boolean) {
			
			editor.putBoolean (key, (Boolean)val);
			editor.commit();
		}
		
		if (val instanceof Set<?>) {
			
			// The cast is unchecked and does not check the element types.
			Set<String> stringSet = (Set<String>)val;
			
			try {
				
		        // Below API 11 the set is stored as one comma-joined string. A value containing a
		        // comma comes back as several values.
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		        	
		        	editor.putStringSet(key, stringSet);
		        	
		        } else {
		        	
		        	// join the values with a comma separator
		        	final String separator = ",";
		        	String joined = "";
		        	boolean first = true;
		        	for (String str : stringSet) {
		        		if (first) {
		        			first = false;
		        			joined = joined + str;
		        			continue;
		        		}
		        		joined = joined + separator + str;
		        	}
		        	editor.putString(key, joined);
		        }
		        
		    	editor.commit();
		    	
			} catch (ClassCastException cce) {
				
				Log.e(SharedPrefsHandler.class.getSimpleName(), "Error: " + cce.getMessage());
			}
		}
	}
	
	
	/**
	 * Read a Float value. 
	 * 
	 * @see SharedPreferences#getFloat(String, float)
	 */
	public Float readFloat(final String key) {
		
		// A missing key returns 0. A null key returns null, not the default.
		return readFloat(key, 0f);
	}
	
	/**
	 * Read a Float value. 
	 * 
	 * @see SharedPreferences#getFloat(String, float)
	 */
	public Float readFloat(final String key, float defValueIfNull) {
		
		if (key != null) {
			
			// getFloat throws ClassCastException if the key holds a value of another type.
			return prefs.getFloat(key, defValueIfNull);
		}
		
		return null;
	}
	
	/**
	 * Read a Long value. 
	 * 
	 * @see SharedPreferences#getLong(String, long)
	 */
	public Long readLong(final String key) {
		
		return readLong(key, 0L);
	}
	
	/**
	 * Read a Long value. 
	 * 
	 * @see SharedPreferences#getLong(String, long)
	 */
	public Long readLong(final String key, final long defValueIfNull) {
		
		if (key != null) {
			
			return prefs.getLong(key, defValueIfNull);
		}
		
		return null;
	}
	
	/**
	 * Read an Integer value. 
	 * 
	 * @see SharedPreferences#getInt(String, int)
	 */
	public Integer readInteger(final String key) {
		
		return readInteger(key, 0);
	}
	
	/**
	 * Read an Integer value. 
	 * 
	 * @see SharedPreferences#getInt(String, int)
	 */
	public Integer readInteger(final String key, final int defValueIfNull) {
		
		if (key != null) {
			
			return prefs.getInt(key, defValueIfNull);
		}
		
		return null;
	}	
	
	/**
	 * Read a Boolean value from a String value. 
	 * 
	 * @see SharedPreferences#getString(String, String)
	 * @see Boolean#parseBoolean(String)
	 */
	public Boolean readStringAsBoolean(final String key) {
		
		if (key != null) {
			
			String val = readString(key);
			if (val != null) {
				// parseBoolean returns true only for "true", ignoring case. Any other text gives
				// false.
				return Boolean.parseBoolean(val);
			}
		}
		
		return null;
	}
	
	/**
	 * Read an Integer value from a String value. 
	 * 
	 * @see SharedPreferences#getString(String, String)
	 * @see Integer#parseInt(String)
	 */
	public Integer readStringAsInteger(final String key) {
		
		if (key != null) {
			
			String val = readString(key);
			if (val != null) {
				// Non-numeric text throws NumberFormatException.
				return Integer.parseInt(val);
			}
		}
		
		return null;
	}	

	// start readBoolean methods --------------------------------------------------------------------------------------------

	/**
	 * Read a Boolean value. 
	 * 
	 * @see SharedPreferences#getBoolean(String, boolean)
	 */
	public Boolean readBoolean(final String key) {
		
		return readBoolean(key, false);
	}
	
	/**
	 * Read a Boolean value. 
	 * 
	 * @see SharedPreferences#getBoolean(String, boolean)
	 */
	public Boolean readBoolean(final String key, final boolean defValueIfNull) {
		
		if (key != null) {
			
			return prefs.getBoolean(key, defValueIfNull);
		}
		
		return null;
	}	
	
	// start readString methods --------------------------------------------------------------------------------------------	

	/**
	 * Read a String value. 
	 * 
	 * @see SharedPreferences#getString(String, String)
	 */
	public String readString(final String key) {
		
		if (key != null) {
			
			return prefs.getString(key, null);
		}
		
		return null;
	}

	// start readStringSet methods --------------------------------------------------------------------------------------------

	/**
	 * Read a Set of String values. For API >= 11 a String set is stored, for API < 11 a
	 * single String value with the values separated by commas.
	 * 
	 * @see SharedPreferences#getStringSet(String, java.util.Set)
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public Set<String> readStringSet(final String key) {

		if (key != null) {
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				
				// The returned set must not be modified by the caller.
				return prefs.getStringSet(key, null);

			} else {

				String val = prefs.getString(key, null);
				
				if (val != null) {
					
					// split drops trailing empty pieces, and duplicate values collapse into one
					// entry in the set.
					String[] stringArray = val.split(",");
					Set<String> stringSet = new HashSet<String>();
					
					for (String str : stringArray) {
						stringSet.add(str);
					}
					
					return stringSet;
				}
			}
		}

		return null;
	}	
}
