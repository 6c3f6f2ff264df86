/*
 * Reports free and total space and picks directories for cached, uploaded and downloaded files.
 * Sizes come from StatFs block counts on internal, primary external or Motorola alternate storage,
 * and external queries return ERROR (-1) when the card isn't mounted. getStorageDirectory prefers
 * external directories and creates them, falling back to app-private internal directories when
 * external storage is unmounted or creation fails. Non-download directories also get a .nomedia
 * marker. StorageType holds each kind's subdirectory name and getDir mode.
 */
package com.elrador.droid.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.elrador.droid.ZumoDroid;

import java.io.File;
import java.io.IOException;

public class Storage
{
	public static final String TAG = Storage.class.getSimpleName();

	public static final int ERROR = -1;
	/**
	 * Byte thresholds: 50 MiB for videos, 5 MiB for songs and other files.
	 */
	public static final long MIN_VIDEO_DOWNLOAD_SIZE = 50 * 1024 * 1024;
	public static final long MIN_SONG_DOWNLOAD_SIZE = 5 * 1024 * 1024;
	public static final long MIN_FILE_DOWNLOAD_SIZE = 5 * 1024 * 1024;

	public static boolean isExternalStorageAvailable()
	{
		String status = Environment.getExternalStorageState();
		return status.equals(Environment.MEDIA_MOUNTED);
	}

	public static long getAvailableInternalStorageSize()
	{
		File path = Environment.getDataDirectory();
		return getAvailableStorageSize(path);
	}

	public static long getAvailableExternalStorageSize()
	{
		long size = ERROR;
		if (isExternalStorageAvailable())
		{
			File path = Environment.getExternalStorageDirectory();
			size = getAvailableStorageSize(path);
		}

		return size;
	}
	
	public static long getAvailableMediaStorageSize(boolean useAltMediaStorage)
	{
		File mediaDir = null;
		if(useAltMediaStorage)
			mediaDir = MotoUtils.getExternalAltStorageDirectory();
		
		// Alternate storage is used only when requested and actually mounted; otherwise the
		// primary external size is returned, which may be ERROR.
		return mediaDir != null ? Storage.getAvailableStorageSize(mediaDir) : Storage.getAvailableExternalStorageSize();
	}

	@SuppressWarnings("deprecation")
	private static long getAvailableStorageSize(File path)
	{
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// The int block size is widened to long before multiplying, so sizes above 2 GiB are kept;
		// e.g. 4096 × 1,000,000 blocks gives 4,096,000,000 bytes.
		return availableBlocks * blockSize;
	}

	public static long getTotalInternalStorageSize()
	{
		File path = Environment.getDataDirectory();
		return getTotalStorageSize(path);
	}

	public static long getTotalExternalStorageSize()
	{
		long size = ERROR;
		if (isExternalStorageAvailable())
		{
			File path = Environment.getExternalStorageDirectory();
			size = getTotalStorageSize(path);
		}

		return size;
	}
	
	public static long getTotalMediaStorageSize(boolean useAltMediaStorage)
	{
		File mediaDir = null;
		if(useAltMediaStorage)
			mediaDir = MotoUtils.getExternalAltStorageDirectory();
		
		return mediaDir != null ? Storage.getTotalStorageSize(mediaDir) : Storage.getTotalExternalStorageSize();
	}

	@SuppressWarnings("deprecation")
	private static long getTotalStorageSize(File path)
	{
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}

	public static File getStorageDirectory(StorageType storageType)
	{
		if (storageType == null)
			return null;

		File file;
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			Log.i(TAG, "External storage unavailable; using internal storage...");
			file = getInternalStorageDirectory(storageType);
		}
		else
		{
			// Always primary external storage here, since alternate storage is not requested.
			file = getMediaStorageDirectory(false, storageType);

			// A plain file at the path would make mkdirs fail, so it is deleted first.
			if (file.exists() && file.isFile())
			{
				Log.i(TAG, "Storage directory " + file.getAbsolutePath() + " already exists as a file; replacing...");
				file.delete();
			}

			// mkdirs also returns false when the directory already exists, so the exists check
			// separates that case from a real failure.
			if (!file.mkdirs() && !file.exists())
			{
				Log.i(TAG, "Error making external storage directories " + file.getAbsolutePath() + "; using internal storage...");
				file = getInternalStorageDirectory(storageType);
			}
			else if (storageType != StorageType.Downloads)
			{
				// The .nomedia marker keeps MediaScanner from indexing caches, artwork and
				// thumbnails, while Downloads stay visible to it.
				File nomediaFile = new File(file, ".nomedia");
				try
				{
					if (!nomediaFile.exists() && !nomediaFile.createNewFile())
					{
						Log.i(TAG, "Failed to create MediaScanner ignore file on external storage!");
					}
				}
				catch (IOException e)
				{
					Log.e(TAG, "Failed to create MediaScanner ignore file on external storage!");
				}
			}
		}

		return file;
	}

	public static File getInternalStorageDirectory(StorageType storageType)
	{
		if (storageType == null)
			return null;

		// Context.getDir creates the directory if needed under the app's private data directory.
		return ZumoDroid.getInstance().getDir(storageType.getDirectory(), storageType.getSecurityMode());
	}

	public static File getMediaStorageDirectory(boolean useAltMediaStorage, StorageType storageType)
	{
		if (storageType == null)
			return null;

		File file;
		if (storageType.equals(StorageType.Downloads))
		{
			// Downloads go in an app-named folder under the public Downloads directory, or under
			// the alternate storage root's "downloads" folder when that is requested and mounted.
			File mediaDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			if(useAltMediaStorage)
			{
				File altDir = MotoUtils.getExternalAltStorageDirectory();
				if(altDir != null)
					mediaDirectory = new File(altDir, storageType.getDirectory());
			}
			file = new File(mediaDirectory, ZumoDroid.getInstance().getAppName());
		}
		else
		{
			// Every non-download type is placed under the app's external cache directory.
			file = new File(ZumoDroid.getInstance().getExternalCacheDir(), storageType.getDirectory());
		}

		return file;
	}

	@SuppressWarnings("deprecation")
	public enum StorageType
	{
		/**
		 * Every type uses MODE_PRIVATE, so internal fallback directories are readable only by this
		 * app.
		 */
		Cache("cache", Context.MODE_PRIVATE),
		AlbumArt("artwork", Context.MODE_PRIVATE), // MODE_PRIVATE == 0
		Uploads("uploads", Context.MODE_PRIVATE),
		Downloads("downloads", Context.MODE_PRIVATE),
		Thumbnail("thumbnail", Context.MODE_PRIVATE),
		Other("other", Context.MODE_PRIVATE); // MODE_PRIVATE == 0
		
		private String directory;
		private int securityMode;

		StorageType(String directory, int securityMode)
		{
			this.directory = directory;
			this.securityMode = securityMode;
		}

		public String getDirectory()
		{
			return directory;
		}

		public int getSecurityMode()
		{
			return securityMode;
		}
	}
}
