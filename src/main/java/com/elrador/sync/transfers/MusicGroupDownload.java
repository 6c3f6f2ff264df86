/*
 * Represents a user-requested download of a group of songs, identified either by artist and album
 * or by server id plus playlist id. isArtistOrAlbum, true when artist or album is non-null,
 * selects the mode. Song paging, counts, names and serialized data all branch on it.
 * getTransferTasks lazily creates one DownloadMusicGroupTask as the main task, and
 * toZumoTransferItem reports that task's progress. getItemData and loadItemData round-trip the
 * fields through a map.
 */
package com.elrador.sync.transfers;

import com.elrador.api.parcelable.ZumoTransferItem;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.utils.SongTextHelper;
import com.elrador.file.Playlist;
import com.elrador.file.SongInfo;
import com.elrador.sync.SyncTask;
import com.elrador.sync.TransferSyncTask;
import com.elrador.sync.files.DownloadMusicGroupTask;
import com.elrador.utils.APIHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MusicGroupDownload extends UserTransfer{

  public static final String TYPE = "music_group";

  public static final String TAG = MusicGroupDownload.class.getSimpleName();

  private String artist;
  private String album;
  private String serverId;
  /**
   * Playlist mode uses serverId with this id; 0 means no playlist, and getItemData skips playlist
   * keys when the id is not positive.
   */
  private long playlistId;
  /**
   * Cache filled on demand by getPlaylist.
   */
  private Playlist playlist;

  //only for deserialization
  public MusicGroupDownload() {
  }

  /**
   * Playlist mode: artist and album stay null, so isArtistOrAlbum is false.
   */
  public MusicGroupDownload(final String serverId, final long playlistId){
    this(serverId, playlistId, /*listener*/ null);
  }

  public MusicGroupDownload(final String serverId, final long playlistId,
      final SyncTask.SyncTaskListener listener) {
    super(listener);
    this.serverId = serverId;
    this.playlistId = playlistId;
  }

  /**
   * If both arguments are null, the object falls back to playlist mode with a null serverId and
   * playlistId 0.
   */
  public MusicGroupDownload(final String artist, final String album){
    this(artist, album, /*listener*/ null);
  }

  public MusicGroupDownload(final String artist, final String album,
      final SyncTask.SyncTaskListener listener) {
    super(listener);
    this.artist = artist;
    this.album = album;
  }

  @Override
  public List<TransferSyncTask> getTransferTasks() {
    // The main task is created once and reused, so repeated calls return the same task and its
    // progress.
    if (getMainTask() == null) {
      DownloadMusicGroupTask task = new DownloadMusicGroupTask(this);
      task.setUseAltExternalStorage(shouldUseAltExternalStorage());
      task.setUserRequested(true);
      setMainTask(task);
    }

    return Arrays.asList(new TransferSyncTask[] { getMainTask() });
  }

  @Override
  public String getTag() {
    // Null or empty values become "" so the tag never contains "null". Example: artist "X" and
    // nothing else set gives "Type=music_group, ArtistAlbum=(X, ), Playlist=(, 0)".
    String safeArtist = StringUtils.isEmpty(artist) ? "" : artist;
    String safeAlbum = StringUtils.isEmpty(album) ? "" : album;
    String safeServerId = StringUtils.isEmpty(serverId) ? "" : serverId;
    return String.format("Type=%s, ArtistAlbum=(%s, %s), " +
        "Playlist=(%s, %d)",
        TYPE, safeArtist, safeAlbum, safeServerId, playlistId);
  }

  @Override
  public Map<String, Object> getItemData() {
    Map<String, Object> data = new HashMap<String, Object>();
    data.put("type", TYPE);

    // Artist or album takes precedence. Playlist keys are written only when serverId is non-null
    // and playlistId > 0; otherwise the map holds just "type".
    if (artist != null || album != null) {
      if (artist != null) {
        data.put("artist", artist);
      }

      if (album != null) {
        data.put("album", album);
      }
    } else if (serverId != null && playlistId > 0){
      data.put("server_id", serverId);
      data.put("playlist_id", playlistId);
    }

    return data;
  }

  @Override
  protected boolean loadItemData(Map<String, Object> data) {
    // A map with neither set of keys loads nothing and still returns true, leaving the fields at
    // their defaults.
    if (data.containsKey("artist") || data.containsKey("album")) {
      artist = APIHelper.getValue(data, "artist", null);
      album = APIHelper.getValue(data, "album", null);
    } else if (data.containsKey("server_id") && data.containsKey("playlist_id")) {
      serverId = APIHelper.getValue(data, "server_id", null);
      playlistId = APIHelper.getLongValue(data, "playlist_id", 0L);

      // Loading fails when the playlist cannot be found locally; a found playlist is cached by
      // getPlaylist.
      if (getPlaylist() == null) {
        return false;
      }
    }

    return true;
  }

  @Override
  public ZumoTransferItem toZumoTransferItem() {
  	ZumoTransferItem item = super.toZumoTransferItem();

  	item.setDownload(true);
  	item.setAlbum(album);
  	item.setArtist(artist);
  	item.setServerId(serverId);
  	item.setPlaylistId(playlistId);

  	if (isArtistOrAlbum()) {
  		// Artist alone shows the artist text. Any other combination, including album alone, uses
  		// the "artist - album" format.
  		if (artist != null && album == null) {
	      item.setFriendlyName(SongTextHelper.getArtistText(
	          ZumoDroid.getInstance(), artist));
  		} else {
	      item.setFriendlyName(String.format("%s - %s", SongTextHelper.getArtistText(
	          ZumoDroid.getInstance(), artist), SongTextHelper.getAlbumText(
	              ZumoDroid.getInstance(), album)));
  		}
  	} else {
  		Playlist playlist = getPlaylist();

  		if (playlist != null) {
        item.setFriendlyName(playlist.getName());
  		}
  	}

  	// Progress is copied only once getTransferTasks has created the DownloadMusicGroupTask; before
  	// that, completed and total stay as the superclass set them.
  	if (getMainTask() instanceof DownloadMusicGroupTask) {
  		DownloadMusicGroupTask task = (DownloadMusicGroupTask) getMainTask();

  		item.setCompleted(task.getCompleted());
  		item.setTotal(task.getTotal());
  	}

  	return item;
  }

  public String getArtist() {
    return artist;
  }

  public String getAlbum() {
    return album;
  }

  public String getServerId() {
    return serverId;
  }

  public long getPlaylistId() {
    return playlistId;
  }

  public Playlist getPlaylist() {
    // Callers must check isArtistOrAlbum first, because this throws in artist/album mode.
    if (isArtistOrAlbum()) {
      throw new UnsupportedOperationException(
          "Cannot get playlist if music gruop is based on an artist or album");
    }

    if (playlist == null) {
      // A null lookup result is not cached, so the next call looks the playlist up again.
      playlist = Playlist.getByServerId(serverId, playlistId);
    }

    return playlist;
  }

  public boolean isArtistOrAlbum() {
    return artist != null || album != null;
  }

  public List<SongInfo> getSongPage(int limit, int offset) {
    return isArtistOrAlbum() ? SongInfo.getSongs(artist, album, limit, offset) :
        getPlaylist().getSongs(limit, offset);
  }

  public int getTotalSongs() {
    // The artist/album count is narrowed from long to int; the playlist count comes from its track
    // list.
    return isArtistOrAlbum() ? (int) SongInfo.getTotalSongs(artist, album,
        false) : getPlaylist().getTracks(false).size();
  }

  @Override
  public String getFriendlyName() {
    // Order of choice: with playlistId > 0, the playlist name or "" if it is missing; otherwise
    // album, then artist, then "".
    return (playlistId > 0) ? (getPlaylist() != null ? getPlaylist().getName() : "")
        : (!StringUtils.isEmpty(album) ? album : (!StringUtils.isEmpty(artist) ? artist : "" ));
  }

  /**
   * Hashes the four identity fields plus the superclass hash, matching equals; the cached playlist
   * is left out.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((album == null) ? 0 : album.hashCode());
    result = prime * result + ((artist == null) ? 0 : artist.hashCode());
    result = prime * result + (int) (playlistId ^ (playlistId >>> 32));
    result = prime * result
        + ((serverId != null) ? serverId.hashCode() : 0);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!super.equals(obj))
      return false;
    if (getClass() != obj.getClass())
      return false;
    MusicGroupDownload other = (MusicGroupDownload) obj;
    if (album == null) {
      if (other.album != null)
        return false;
    } else if (!album.equals(other.album))
      return false;
    if (artist == null) {
      if (other.artist != null)
        return false;
    } else if (!artist.equals(other.artist))
      return false;
    if (playlistId != other.playlistId)
      return false;
    if (serverId == null) {
      if (other.serverId != null)
        return false;
    } else if (!serverId.equals(other.serverId))
      return false;
    return true;
  }
}
