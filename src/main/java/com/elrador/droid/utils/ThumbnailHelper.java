/*
 * Finds the cached thumbnails for a file and builds sync tasks that fetch album art. Music items
 * with both artist and album resolve through AlbumArt shared by that pair. Every other file,
 * including music missing either tag or of another class, uses per-file Thumbnail entries.
 * getExistingThumbnailUris maps the same lookup to URIs.
 */
package com.elrador.droid.utils;

import android.net.Uri;

import com.elrador.api.interfaces.ZumoFileBase;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.constants.FileCategory;
import com.elrador.file.SongInfo;
import com.elrador.file.cache.AlbumArt;
import com.elrador.file.cache.ArbitraryThumbnail;
import com.elrador.file.cache.Thumbnail;
import com.elrador.sync.SyncTask;
import com.elrador.sync.media.ThumbnailSyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ThumbnailHelper
{
	public static List<? extends ArbitraryThumbnail> getExistingThumbnails(ZumoFileBase zumoFile)
	{
		if (zumoFile.getCategory() == FileCategory.Music)
		{
			String artist = null;
			String album = null;
			// Only ZumoSong and SongInfo expose tags; other music types leave both null and fall
			// through to per-file thumbnails.
			if (zumoFile instanceof ZumoSong)
			{
				artist = ((ZumoSong)zumoFile).getArtist();
				album = ((ZumoSong)zumoFile).getAlbum();
			}
			else if (zumoFile instanceof SongInfo)
			{
				artist = ((SongInfo)zumoFile).getArtist();
				album = ((SongInfo)zumoFile).getAlbum();
			}
	
			// Album art is keyed by artist and album together, so an empty value for either uses
			// per-file thumbnails instead.
			if (!StringUtils.isEmpty(album) && !StringUtils.isEmpty(artist))
			{
				return AlbumArt.getAllForSong(artist, album);
			}
		}
		
		return Thumbnail.getAllForFile(zumoFile);
	}
	
	public static List<Uri> getExistingThumbnailUris(ZumoFileBase mediaFile)
	{
		List<? extends ArbitraryThumbnail> thumbs = getExistingThumbnails(mediaFile);
		// Sized to the thumbnail count, holding one URI per thumbnail in the same order.
		List<Uri> uris = new ArrayList<Uri>(thumbs.size());
		
		for (ArbitraryThumbnail thumb : thumbs)
		{
			uris.add(thumb.getThumbUri());
		}
		
		return uris;
	}
	
	public static ThumbnailSyncTask getAlbumArtSyncTask(ZumoSong song, boolean lowRes)
	{
		return getAlbumArtSyncTask(song, lowRes, null);
	}
	
	public static ThumbnailSyncTask getAlbumArtSyncTask(ZumoSong song,
			boolean lowRes, SyncTask.SyncTaskListener syncTaskListener)
	{
		// Bound passed as both maximum width and height: 650 normally, 200 for low-resolution
		// requests.
		int maxDimension = 650;
		if (lowRes)
			maxDimension = 200;
		return new ThumbnailSyncTask(song, maxDimension, maxDimension, syncTaskListener);
	}
}
