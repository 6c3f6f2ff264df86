package com.elrador.api;

import com.elrador.api.authentication.UserCredentials;
import com.elrador.configuration.BrandSettings;
import com.elrador.exceptions.RemoteServerException;

import java.net.URI;
import java.util.Map;

/**
 * Per-credentials facade of the Drive (cloud storage) service. ZumoServer uses it for the server
 * instance that stands for the Drive rather than for a home server. This build has no Drive
 * service to talk to (ServerSettings.includeZumoDrive() is false), so every call fails with a
 * RemoteServerException saying so, which callers already handle as a failed request.
 */
public class ZumoDriveAPI
{
  private final UserCredentials credentials;

  private ZumoDriveAPI(UserCredentials uc)
  {
    credentials = uc;
  }

  public static ZumoDriveAPI getInstance(UserCredentials uc)
  {
    return new ZumoDriveAPI(uc);
  }

  public Map<String,Object> list(long folderId) throws RemoteServerException
  {
    throw notAvailable("list");
  }

  public Map<String,Object> info(long id, int ancestors) throws RemoteServerException
  {
    throw notAvailable("info");
  }

  public Map<String,Object> getChangedSongs(long timestamp, long startId, int batchSize) throws RemoteServerException
  {
    throw notAvailable("get_changed_songs");
  }

  public Map<String,Object> getChangedPhotoAlbums(long timestamp, long startId, int batchSize) throws RemoteServerException
  {
    throw notAvailable("get_changed_photo_albums");
  }

  public URI downloadURI(long id, boolean secure) throws RemoteServerException
  {
    throw notAvailable("download");
  }

  public URI streamURI(long id, boolean secure) throws RemoteServerException
  {
    throw notAvailable("stream");
  }

  public URI thumbnailURI(long id, boolean secure) throws RemoteServerException
  {
    throw notAvailable("thumbnail");
  }

  public URI previewURI(long id, boolean secure) throws RemoteServerException
  {
    throw notAvailable("preview");
  }

  private RemoteServerException notAvailable(String action)
  {
    return new RemoteServerException("The " + BrandSettings.getZumoDriveBrandName()
        + " service is not available in this build (action " + action + ", user "
        + (credentials != null ? credentials.getEmail() : null) + ")");
  }
}
