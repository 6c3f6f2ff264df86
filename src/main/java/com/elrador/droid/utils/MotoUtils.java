/*
 * Reads two Motorola platform features without a compile-time dependency. The alternate external
 * storage directory comes from reflection on the MotoEnvironment class. Data saver mode comes from
 * the Motorola settings content provider. On other devices these fall back to null for the
 * directory and to the debug override for data saver. DATA_SAVER_BROADCAST and its extra key are
 * public for receivers that track mode changes.
 */
package com.elrador.droid.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.elrador.configuration.DebugSettings;

import java.io.File;
import java.lang.reflect.Method;

public class MotoUtils
{
	protected static final String TAG = MotoUtils.class.getSimpleName();

	private static final String MOTO_ENVIRONMENT_CLASS = "com.motorola.android.storage.MotoEnvironment";

	public static final String DATA_SAVER_BROADCAST = "com.motorola.android.datamanager.DATA_SAVER_MODE_CHANGE";
	public static final String EXTRA_DATA_SAVER_STATUS_KEY = "dsm";
	private static final String DSM_SETTING_NAME = "data_saver_mode";
	private static final String MOTOROLA_SETTINGS_COL_ID = "_id";
	private static final String MOTOROLA_SETTINGS_COL_NAME = "name";
	private static final String MOTOROLA_SETTINGS_COL_VALUE = "value";
	private static final Uri MOTOROLA_SETTINGS_CONTENT_URI = Uri.parse("content://com.motorola.android.providers.settings/settings");
	/**
	 * Builds the selection "name == 'data_saver_mode'" with the value inlined, so the query passes
	 * no selection arguments.
	 */
	private static final String WHERE_DSM_SETTING = MOTOROLA_SETTINGS_COL_NAME + " == '" + DSM_SETTING_NAME + "'";

	public static File getExternalAltStorageDirectory()
	{
		File externalAltStorageDirectory = null;
		try {
		        // Any failure here (missing class or method, a failed invoke, a wrong return type)
		        // is caught and null is returned, so callers treat null as "no alternate storage".
		        Class<?> motoEnvClass = Class.forName(MOTO_ENVIRONMENT_CLASS);

		        // Obtain Method handle for getExternalAltStorageState 
		        Method getStateMethod = motoEnvClass.getMethod( 
		                "getExternalAltStorageState"); 
		        if (getStateMethod == null) { 
		                return null; 
		        } 
		        // Fetch current Alt storage state from MotoEnvironment class 
		        String mediaState = (String)getStateMethod.invoke(null);

		        // Only a mounted card yields a directory; any other media state returns null.
		        if (!Environment.MEDIA_MOUNTED.equals(mediaState)) { 
		                return null; 
		        } 

		        // Obtain Method handle for getExternalAltStorageDirectory 
		        Method getDirectoryMethod = motoEnvClass.getMethod( 
		                "getExternalAltStorageDirectory"); 
		        if (getDirectoryMethod == null) { 
		                return null; 
		        } 

		        // fetch storage point for MotoE card 
		        File tmpDir = (File)getDirectoryMethod.invoke(null); 
		        if (tmpDir == null){ 
		                return null; 
		        } 
		        externalAltStorageDirectory = tmpDir; 
		} 
		catch (Exception e) { 
		} 
		
		
		return externalAltStorageDirectory;
	}

	public static boolean isDataSaverOn(Context context)
	{
		// Starts from the debug override, and a matching provider row replaces it, so the override
		// decides only when the provider or the row is absent.
		boolean isDataSaverOn = (DebugSettings.forceDataSaverMode());
		ContentResolver contentResolver = context.getContentResolver();
	    Cursor cursor = contentResolver.query(MOTOROLA_SETTINGS_CONTENT_URI, null,
	            WHERE_DSM_SETTING, null, MOTOROLA_SETTINGS_COL_ID);
	    if (cursor != null)
	    {
	        if (cursor.moveToFirst())
	        {
	        	// Throws IllegalArgumentException if the provider's rows have no value column.
	        	int idx = cursor.getColumnIndexOrThrow(MOTOROLA_SETTINGS_COL_VALUE);
	        	// Only the value 1 means on; any other integer means off.
	        	isDataSaverOn = cursor.getInt(idx) == 1;
	        }

	        cursor.close();
	    }
		return isDataSaverOn;
	}
	
}
