/*
 * On a broadcast whose data string matches one fixed package URI, it wipes the parent of the app's
 * internal files directory, keeping top-level entries named "lib", and then kills its own process.
 * onReceive builds the keep-list and calls deleteDirParentContent, which filters the parent's
 * entries through filterRestrictedFiles and removes directories depth-first with deleteDirContent.
 */
package com.elrador.droid.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;

public class ZumoPackageReceiver extends BroadcastReceiver {
    public static final String TAG = "ZumoPackageReceiver";
    public static final boolean LOCAL_LOGV = false;
    /**
     * Compared with the whole data string, including the "package:" scheme prefix.
     */
    private static final String ZUMO_SERVICE_PACKAGE = "package:com.motorola.motoconnect";    
    private static final String LIB_DIR = "lib";
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
	    if (intent != null) {
	        String packageName = intent.getDataString();
	        if (ZUMO_SERVICE_PACKAGE.equals(packageName)) {
	            // The parent of this directory, not the directory itself, is what gets cleared.
	            File intFilesDir = ctx.getFilesDir();
	            ctx.getExternalFilesDir(null);
	            ArrayList<String> restricted = new ArrayList<String>();
	            restricted.add(LIB_DIR);
	            if (intFilesDir != null) {
	                // The process is killed after this returns, whether or not any delete
	                // succeeded.
	                deleteDirParentContent(intFilesDir, restricted);
	            }
	            // Safe to Kill process self here
	            android.os.Process.killProcess(android.os.Process.myPid());
            }
	    }
	}
	
	/**
	 * Recursively delete all files and sub-dirs and finally the directory itself.
	 * @param loc
	 */
	private static void deleteDirContent(File loc) {
	    // Children go before their directory because File.delete cannot remove a non-empty
	    // directory; if listFiles returns null, loc itself is left in place.
	    if (loc.exists()) {
	        File[] subDir = loc.listFiles();
	        if (subDir != null) {
    	        for (int i = 0; i < subDir.length; i++) {
    	            if (subDir[i].isDirectory()) {
    	                deleteDirContent(subDir[i]);
    	            } else {
                        subDir[i].delete();
                    }
                }
    	        // We are done deleting all files and sub-dir, removing dir itself
    	        loc.delete();
	        }
        }
	}
	
	
    /**
     * Unlike deleteDirContent, this keeps the parent directory and only removes its unrestricted
     * entries.
     */
    private static void deleteDirParentContent(File loc, ArrayList<String> restricted) {
        File rootLoc = null;
        if (loc != null) {
            rootLoc = loc.getParentFile();
        }

        if (rootLoc != null && rootLoc.exists()) {
            ArrayList<File> listArr = filterRestrictedFiles(rootLoc.listFiles(), restricted);
            if (listArr != null) {
                for (int i = 0; i < listArr.size(); i++) {
                    File temp = listArr.get(i);
                    if (temp.isDirectory()) {
                        deleteDirContent(temp);
                    }
                    else {
                        temp.delete();
                    }
                }
            }
        }
    }

    private static ArrayList<File> filterRestrictedFiles(File[] subDir, ArrayList<String> restricted) {
        ArrayList<File> listArr = new ArrayList<File>();
        if (subDir != null) {
            for (int i = 0; i < subDir.length; i++) {
                // Matches the exact last path component at top level: "lib" is kept, "libs" or a
                // nested "lib" is deleted.
                if (!restricted.contains(subDir[i].getName())) {
                    listArr.add(subDir[i]);
                }
            }
            return listArr;
        }
        // A null listing yields an empty list, so nothing is deleted.
        return listArr;
    }

}
