/*
 * Supplies display text for song metadata, substituting localized "unknown" strings when album,
 * artist or title is null or empty. Album artist falls back to the track artist, and then to the
 * unknown-artist string when that is also empty.
 */
package com.elrador.droid.utils;

import android.content.Context;

import com.elrador.api.parcelable.ZumoSong;
import com.elrador.droid.services.R;

import org.apache.commons.lang.StringUtils;

public class SongTextHelper
{
	public static String getAlbumText(Context context, ZumoSong zumoSong)
	{
		return getAlbumText(context, zumoSong.getAlbum());
	}
	
	public static String getAlbumText(Context context, String album)
	{
		// StringUtils.isEmpty treats null and "" alike but not whitespace, so " " is returned as
		// it is.
		if ( StringUtils.isEmpty(album))
		{
			return context.getResources().getString(R.string.unknown_album);
		}
		return album;
	}
	
	public static String getAlbumArtistText(Context context, ZumoSong zumoSong)
	{

		String artist = zumoSong.getAlbumArtist();
		if ( StringUtils.isEmpty(artist))
		{
			// The track artist path supplies its own unknown-artist fallback, so this never
			// returns an empty string.
			artist = getArtistText(context, zumoSong);
		}

		return artist;
	}

	public static String getArtistText(Context context, ZumoSong zumoSong)
	{
		return getArtistText(context, zumoSong.getArtist());
	}
	
	public static String getArtistText(Context context, String artist)
	{

		if ( StringUtils.isEmpty(artist))
		{
			return context.getResources().getString(R.string.unknown_artist);
		}
		return artist;
	}

	
	public static String getTitleText(Context context, ZumoSong zumoSong)
	{
		String title = zumoSong.getTitle();
		if ( StringUtils.isEmpty(title))
		{
			title = context.getResources().getString(R.string.unknown_song);
		}

		return title;
	}
	

}
