package com.motorola.httpserver.webserver;

import android.content.res.Resources;

import com.motorola.httpserver.utility.Cache;

import java.util.Hashtable;
import java.util.Map;

/**
 * VirtualPaths: This is a singleton implementation of resolving virtual 
 * paths to real paths in the system. 
 * Virtual path Ex.:   /somedir/sub1/index.html
 * Real path Ex.: /sdcard/separatedir/othersub/index.html
 */
public class VirtualPaths {

	protected static final int MAX_BUILDER_SIZE = 256;
	
	protected static final int MAX_CACHE_CNT = 5;
    
	/**
	 * Represents the separator character used to delineate virtual path files and 
	 * directories
	 */
	private static final String WEB_SEP = "/";

	/**
	 * Represents the separator character used to delineate data system path files and 
	 * directories
	 */		
	private static final String DIRECTORY_SEP = "/";	
	
	/**
	 *  VirtualPaths singleton instance
	 */
	private static VirtualPaths sInstance = new VirtualPaths();

	/**
	 * Hashtable of virtual to real paths
	 */
	private Hashtable<String, String> mVirtualPathsTbl = null;
	
    /**
     * A pool of MAX_CACHE_CNT builders shared by both lookups. Each builder is emptied before it
     * is released.
     */
    private Cache<StringBuilder> mBuilderCache = null;	
	
	private String mRootPath = null;
	
	private VirtualPaths(){
		mVirtualPathsTbl = new Hashtable<String, String>();
		
        mBuilderCache = new Cache<StringBuilder>();       
        for(int i = 0; i < MAX_CACHE_CNT; i++)
            mBuilderCache.addCacheEntry(new StringBuilder(MAX_BUILDER_SIZE));

	}

	/**
	 * getInstance() Returns the only instance of this class available
	 * 
	 * @return Singleton - VirtualPaths
	 */
	public static VirtualPaths getInstance() {
		return sInstance;
	}	
	
	
	/**
	 * Currently does nothing.
	 */
	public void init(String rootPath, Resources res){
	}	
	
	/**
	 * getAbsPathFromVirPath() Attempts to get the system file path associated with a given
	 * virtual path
	 * 
	 * @param virPath The virtual path
	 * @return The system path that matches the virtual path, the path under the root path
	 *         if no entry matches, or NULL if neither exists or the path would lead
	 *         outside its base directory.
	 */
	public String getAbsPathFromVirPath(String virPath) {
		String retPath = null;
		
		/* Reusable string builders are used to reduce memory allocations */
		StringBuilder strBld = mBuilderCache.getEntry();		
		
		String virtKey = null;
		String realValue = null;
		boolean found = false;

		try {		
			/* The longest matching entry is used */
			for(Map.Entry<String, String> entry : mVirtualPathsTbl.entrySet()){
				// A key matches itself, itself plus a slash, or anything under it: "/a" matches
				// "/a", "/a/" and "/a/b" but not "/ab". Among overlapping keys the longest,
				// most specific one is used.
				if (((virPath.equals(entry.getKey())) || (virPath.equals(entry.getKey() + WEB_SEP)) || virPath.startsWith(entry.getKey() + WEB_SEP))
						&& (virtKey == null || entry.getKey().length() > virtKey.length())){
					found = true;
					virtKey = entry.getKey();
					realValue = entry.getValue();
				}
			}
			
			if (found){
				/**
				 * Move the absolute resource path to the string builder.
				 */
				strBld.append(realValue);
				
				/**
				 * The part of the virtual path following the matching entry.
				 */
				String rest = virPath.substring(virtKey.length());
				
				// Rejects a rest that climbs above the mapped directory. The finally block still
				// returns the builder to the pool.
				if (leavesBase(rest)) {
					return null;
				}
				
				/**
				 * Correctly concatenate strings depending on separators
				 */		
				if (realValue.endsWith(WEB_SEP) && rest.startsWith(WEB_SEP)) {
					// Joins with exactly one slash: "/sdcard/x" plus "/b.html" gives
					// "/sdcard/x/b.html", and an empty rest gives "/sdcard/x/".
					strBld.append(rest.substring(1));
				} else if (!realValue.endsWith(WEB_SEP) && !rest.startsWith(WEB_SEP)) {
					strBld.append(WEB_SEP);
					strBld.append(rest);
				} else {
					strBld.append(rest);
				}
								
				retPath = strBld.toString();					
			} 
			else
			if(mRootPath != null) {
				// Unmatched paths fall back to the root path, with the same climb check applied to
				// the whole virtual path.
				if (leavesBase(virPath)) {
					return null;
				}
				
				strBld.append(mRootPath);
				
				if(mRootPath.endsWith("/") && virPath.startsWith("/")) {
					strBld.append(virPath.substring(1));
				} else if(!mRootPath.endsWith("/") && !virPath.startsWith("/")) {
					strBld.append("/");
					strBld.append(virPath);
				} else {
					strBld.append(virPath);
				}
				
				retPath = strBld.toString();
			}
		} finally {			
			// Emptied so the next user of this pooled builder starts with no leftover text.
			strBld.setLength(0);
			strBld.ensureCapacity(MAX_BUILDER_SIZE);			
			mBuilderCache.releaseEntry(strBld);
		}

		return retPath;
	}	

	/**
	 * Determines whether the relative path climbs above the directory it is appended to.
	 */
	private static boolean leavesBase(String relPath) {
		int depth = 0;
		// Depth is counted per segment; empty and "." segments do not change it. "a/../b" never
		// drops below zero, while "/../x" and "a/../../b" do and return true.
		for (String seg : relPath.split(DIRECTORY_SEP)) {
			if (seg.equals("..")) {
				if (--depth < 0)
					return true;
			} else if (seg.length() > 0 && !seg.equals(".")) {
				depth++;
			}
		}
		return false;
	}
	
	/**
	 * getVirPathFromAbsPath() Attempts to get the virtual path for a given system file path.
	 * 
	 * @param absPath System file path
	 * 
	 * @return The virtual path or NULL if none exists
	 */
	public String getVirPathFromAbsPath(String absPath) {
		String retPath = null;		
		
		/* Reusable string builders are used to reduce memory allocations */
		StringBuilder strBld = mBuilderCache.getEntry();
		
		String virtKey = null;
		String realValue = null;
				
		try{
		
		boolean found = false;
		
		/* The longest matching entry is used */
		for(Map.Entry<String, String> entry : mVirtualPathsTbl.entrySet()){
			// Same matching as getAbsPathFromVirPath, but on values. With "/a" mapped to
			// "/sdcard/x", "/sdcard/x/b.html" gives "/a/b.html".
			if (((absPath.equals(entry.getValue())) || (absPath.equals(entry.getValue() + WEB_SEP)) || absPath.startsWith(entry.getValue() + WEB_SEP))
					&& (realValue == null || entry.getValue().length() > realValue.length())){
				found = true;
				virtKey = entry.getKey();
				realValue = entry.getValue();
			}
		}
		
		if (found){
			strBld.append(virtKey);
			
			String rest = absPath.substring(realValue.length());
			
			if (virtKey.endsWith(WEB_SEP) && rest.startsWith(WEB_SEP)){ // Two Separators
				strBld.append(rest.substring(1));
			} else if (!virtKey.endsWith(WEB_SEP) && !rest.startsWith(WEB_SEP)){ // No separator
				strBld.append(WEB_SEP);
				strBld.append(rest);
			} else {
				strBld.append(rest);
			}
			
			retPath = strBld.toString();
		}
		
		}finally{
			strBld.setLength(0);
			strBld.ensureCapacity(MAX_BUILDER_SIZE);
			
			mBuilderCache.releaseEntry(strBld);
		}

		return retPath;
	}	
	
	/**
	 * getRootPath()
	 * @return Returns the path to the root directory
	 */
	public String getRootPath(){
		return mRootPath;
	}	
	
	/**
	 * addVirtPath() Adds a virtual and the fully qualified path pair
	 * 
	 * @param virtpath The virtual path
	 * @param abspath The absolute path
	 */
	public void addVirtPath(String virtpath, String abspath) {
		// put replaces any earlier real path for the same virtual path.
		mVirtualPathsTbl.put(virtpath, abspath);
	}		
	
}
