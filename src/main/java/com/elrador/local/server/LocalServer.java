/*
 * Keeps a cached map from server id to LocalServer records for the signed-in user and maps each
 * record to and from a row of the local_servers table. getSharedLocalServers builds the cache from
 * the database on first use, and clearSharedServerList drops it so the next call reloads it.
 * getByServerId can add a brand-new placeholder to the cache and sends a setup-complete broadcast
 * when that placeholder is the first entry. Host lists are stored as serialized lists of maps and
 * converted back into ConnectionInfo objects when rows are read.
 */
package com.elrador.local.server;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.elrador.api.local.server.ConnectionInfo;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.constants.ConnectionType;
import com.elrador.db.DBRow;
import com.elrador.db.Database;
import com.elrador.db.SQL;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.AuthenticationManager;
import com.elrador.utils.Serializer;
import com.elrador.utils.TypeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalServer extends DBRow
{
  private static final String TAG = LocalServer.class.getSimpleName();
  private static final String TABLE_NAME = "local_servers";
  /**
   * Null until first loaded and reset to null by clearSharedServerList; access is guarded by the
   * class monitor, while changes to the map itself are guarded by the map's own monitor.
   */
  private static Map<String, LocalServer> sharedLocalServers = null;
  
  public static LocalServer getByServerId( String serverId )
  {
    return getByServerId( serverId, true );
  }
  
  /**
   * Returns null for a null or empty id, or when the id is unknown and createIfNecessary is false.
   */
  public static LocalServer getByServerId( String serverId, boolean createIfNecessary )
  {
    LocalServer retServer = null;
    
    if( serverId != null && !serverId.equals( "" ))
    {
      boolean initialLoad = false;
      Map<String, LocalServer> localServers = getSharedLocalServers();
      
      // The lookup and insert run under the map's lock, so two threads asking for the same new id
      // get one shared instance.
      synchronized( localServers )
      {
        retServer = localServers.get( serverId );
      
        if( retServer == null && createIfNecessary )
        {
          retServer = new LocalServer();
          retServer.getServerInfo().setServerId( serverId );
          retServer.setBrandNew( true );
          // Checked before the put, so it is true only for the insert that makes the cache go from
          // empty to one server.
          initialLoad = localServers.isEmpty();
          localServers.put( serverId, retServer );
        }
      }
      
      // The broadcast is sent outside the lock so receivers cannot block other map users.
      if( initialLoad )
      {
        // the first server was added to an empty list, so announce that setup is complete
        Intent broadcastIntent = new Intent( ZumoDroid.getInstance().getSetupStatusCompleteNotification() );
        ZumoDroid.getInstance().sendBroadcast( broadcastIntent );
      }
    }
    
    return retServer;
  }
  
  public static synchronized void clearSharedServerList()
  {
    sharedLocalServers = null;
  }
  
  public static Collection<LocalServer> getLocalServers()
  {
    Collection<LocalServer> localServers = null;
    Map<String, LocalServer> localServerMap = getSharedLocalServers();
    
    if( localServerMap == null )
      localServers = Collections.<LocalServer>emptyList();
    else
    {
      synchronized( localServerMap )
      {
        // A copy is returned, so callers can iterate while other threads add servers.
        localServers = new ArrayList<LocalServer>( localServerMap.values() );
      }
    }
      
    return localServers;
  }
  
  public static List<String> getOnlineServerIds()
  {
    List<String> servers = new ArrayList<String>();
    
    for( LocalServer s : getLocalServers() )
    {
      if( s.getServerInfo().isOnline() )
        servers.add( s.getServerInfo().getServerId() );
    }
    
    return servers;
  }
  
  public static boolean isServerOnline( String serverId )
  {
    boolean isOnline = false;
    // Passing false keeps an unknown id from creating a placeholder server just to answer this
    // query.
    LocalServer server = getByServerId( serverId, false );
    
    if( server != null && server.getServerInfo() != null )
      isOnline = server.getServerInfo().isOnline();
    
    return isOnline;
  }
  
  private static synchronized  Map<String, LocalServer> getSharedLocalServers()
  {
    Map<String, LocalServer> retMap;
    
    // When not signed in, each call gets a fresh empty map that is not kept, so servers created
    // through it do not persist and the empty map triggers the setup broadcast.
    if( !AuthenticationManager.getInstance().isAuthenticated() )
      retMap = new HashMap<String, LocalServer>();
    else
    {
      if( sharedLocalServers == null )
      {
        List<LocalServer> localServers = null;
        Map<String, LocalServer> localServerMap = new HashMap<String, LocalServer>();
        
        if( Database.getInstance() != null )
          localServers = Database.getInstance().getList( LocalServer.class, SQL.LOCAL_SERVER_GET_ALL );
        
        // A failed query still caches an empty map, so the database is not queried again until the
        // list is cleared.
        if( localServers == null )
          Log.e( TAG, "Failed to get local servers from db?" );
        else
        {
          // Rows with the same server id overwrite each other, so the last one read wins.
          for( LocalServer localServer : localServers )
            localServerMap.put( localServer.getServerInfo().getServerId() , localServer );
        }
        
        sharedLocalServers = localServerMap;
      }
      
      retMap = sharedLocalServers;
    }
    
    return retMap;
  }
  
  private boolean hasResetContent = false;
  private boolean brandNew = false;
  private LocalServerInfo serverInfo;
  
  public LocalServer()
  {
    super();
    this.serverInfo = new LocalServerInfo();
  }

  public boolean isBrandNew()
  {
    return brandNew;
  }

  private void setBrandNew(boolean value)
  {
    brandNew = value;
  }

  public LocalServerInfo getServerInfo()
  {
    return serverInfo;
  }
  
  /**
   * Copies every field except the server id and clears brandNew, so a placeholder becomes a known
   * server.
   */
  public void updateServerInfo( LocalServerInfo otherInfo )
  {
    this.setBrandNew( false );
    
    this.serverInfo.setApiVersion( otherInfo.getApiVersion() );
    this.serverInfo.setAppVersion( otherInfo.getAppVersion() );
    this.serverInfo.setServerName( otherInfo.getServerName() );
    this.serverInfo.setLanHosts( otherInfo.getLanHosts() );
    this.serverInfo.setOsVersion( otherInfo.getOsVersion() );
    this.serverInfo.setPlatform( otherInfo.getPlatform() );
    this.serverInfo.setRelayHosts( otherInfo.getRelayHosts() );
    this.serverInfo.setWanHosts( otherInfo.getWanHosts() );
    boolean wasDeleted = serverInfo.isDeleted();
    this.serverInfo.setDeleted( otherInfo.isDeleted() );
    
    // A change in the deleted flag in either direction clears hasResetContent.
    if( wasDeleted != serverInfo.isDeleted() )
      this.setHasResetContent( false );
  }
  
  @Override
  protected int initFromCursor( Cursor c )
  {
    // Columns are read by position in this order: id, server_id, drive_name, platform, lan_info,
    // wan_info, relay_info, visible, api_version, deleted, app_version. The returned index is 11,
    // one past the last column read.
    int idx = 0;
    this.serverInfo = new LocalServerInfo();
    setId( c.getLong( idx++ ) );
    this.serverInfo.setServerId( c.getString( idx++ ) );
    this.serverInfo.setServerName( c.getString( idx++ ) );
    this.serverInfo.setPlatform( c.getString( idx++ ) );
    
    // A null serialized value becomes an empty list through convertListCIMapToObj.
    List<ConnectionInfo> lanHosts = convertListCIMapToObj( (List<Map<String, Object>>)Serializer.deserialize( c.getString( idx++ ) ) );
    List<ConnectionInfo> wanHosts = convertListCIMapToObj( (List<Map<String, Object>>)Serializer.deserialize( c.getString( idx++ ) ) );
    List<ConnectionInfo> relayHosts = convertListCIMapToObj( (List<Map<String, Object>>)Serializer.deserialize( c.getString( idx++ ) ) );
    
    this.serverInfo.setLanHosts( lanHosts );
    this.serverInfo.setWanHosts( wanHosts );
    this.serverInfo.setRelayHosts( relayHosts );
    
    idx++;  // skip the visible field
    
    this.serverInfo.setApiVersion( c.getString( idx++ ) );
    this.serverInfo.setDeleted( TypeUtils.getBooleanValue( c.getInt( idx++ ) ) );
    this.serverInfo.setAppVersion( c.getString( idx++ ) );

    return idx;
  }
  
  @Override
  public String getTableName()
  {
    return TABLE_NAME;
  }
  
  @Override
  public ContentValues getValues()
  {
    ContentValues values = new ContentValues();
    values.put( "server_id", this.serverInfo.getServerId() );
    values.put( "drive_name", this.serverInfo.getServerName() );
    values.put( "platform", this.serverInfo.getPlatform() );
 
    List<Map<String, Object>> listLanInfoMap = convertListCIObjToMap( this.serverInfo.getLanHosts() );
    List<Map<String, Object>> listWanInfoMap = convertListCIObjToMap( this.serverInfo.getWanHosts() );
    List<Map<String, Object>> listRelayInfoMap = convertListCIObjToMap( this.serverInfo.getRelayHosts() );
    
    values.put( "lan_info", Serializer.serialize( listLanInfoMap ) );
    values.put( "wan_info", Serializer.serialize( listWanInfoMap ) );
    values.put( "relay_info", Serializer.serialize( listRelayInfoMap ) );
    // Always stored as 1; initFromCursor skips this column.
    values.put( "visible", 1 );
    values.put( "api_version", this.serverInfo.getApiVersion() );
    // Stored as a boolean here and read back as an int through TypeUtils.getBooleanValue.
    values.put( "deleted", this.serverInfo.isDeleted() );
    values.put( "app_version", this.serverInfo.getAppVersion() );
    return values;
  }
  
  private List<Map<String, Object>> convertListCIObjToMap( List<ConnectionInfo> list )
  {
    List<Map<String, Object>> retList = null;
    
    // A null host list is stored as an empty serialized list, not as null.
    if( list == null )
      retList = Collections.emptyList();
    else
    {
      retList = new ArrayList<Map<String, Object>>( list.size() );
      
      for( ConnectionInfo cInfo : list )
        retList.add( convertCIObjToMap( cInfo ) );
    }
    
    return retList;
  }
  
  private Map<String, Object> convertCIObjToMap( ConnectionInfo cInfo )
  {
    Map<String, Object> retMap = null;
    
    // A null entry stays null inside the list, and convertCIMapToObj turns it back into null when
    // read.
    if( cInfo == null )
      retMap = null;
    else
    {
      retMap = new HashMap<String, Object>();
      retMap.put( "host", cInfo.getHost() );
      retMap.put( "port", cInfo.getPort() );
      retMap.put( "ssl_port" , cInfo.getSSLPort() );
      // Stored as text so convertCIMapToObj can rebuild it with ConnectionType.valueOf.
      retMap.put( "type" , cInfo.getType().toString() );
    }
    
    return retMap;
  }
  
  private List<ConnectionInfo> convertListCIMapToObj( List<Map<String, Object>> list )
  {
    List<ConnectionInfo> retList = null;
    
    if( list == null )
      retList = Collections.emptyList();
    else
    {
      retList = new ArrayList<ConnectionInfo>( list.size() );
      
      for( Map<String, Object> tmpMap : list )
        retList.add( convertCIMapToObj( tmpMap ) );
    }
    
    return retList;
  }
  
  private ConnectionInfo convertCIMapToObj( Map<String, Object> map )
  {
    ConnectionInfo cInfo = null;
    
    if( map == null )
      cInfo = null;
    else
    {
      cInfo = new ConnectionInfo();
      cInfo.setHost( (String)map.get( "host" ) );
      // The casts require the deserializer to return ports as Long; another numeric type throws
      // ClassCastException, and a missing port throws NullPointerException on unboxing.
      cInfo.setPort( ((Long)map.get( "port" )).intValue() );
      cInfo.setSSLPort( ((Long)map.get( "ssl_port" )).intValue() );
      // valueOf throws IllegalArgumentException if the stored text is not a ConnectionType
      // constant name.
      cInfo.setType( ConnectionType.valueOf( (String)map.get( "type" ) ) );
    }
    
    return cInfo;
  }

  public boolean hasResetContent()
  {
    return hasResetContent;
  }

  public void setHasResetContent( boolean hasReset )
  {
    hasResetContent = hasReset;
  }
  
  public void sendOnlineBroadcast()
  {
    this.sendOnlineBroadcast( this.getServerInfo().isOnline() );
  }
  
  /**
   * Sends the server id, drive name and the given status, which may differ from the status stored
   * in serverInfo.
   */
  public void sendOnlineBroadcast( boolean online )
  {
    Intent broadcastIntent = new Intent( ZumoDroid.getInstance().getOnlineStatusChangedNotification() );
    broadcastIntent.putExtra( "com.elrador.local.server.serverId", this.getServerInfo().getServerId() );
    broadcastIntent.putExtra( "com.elrador.local.server.driveName", this.getServerInfo().getServerName() );
    broadcastIntent.putExtra( "com.elrador.local.server.serverStatus", online );
    ZumoDroid.getInstance().sendBroadcast( broadcastIntent );
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Uses only serverInfo, in line with equals; the database row id is ignored.
    result = prime * result + ((serverInfo == null) ? 0 : serverInfo.hashCode());
    return result;
  }

  @Override
  public boolean equals( Object obj )
  {
    if( this == obj )
      return true;
    if( obj == null )
      return false;
    if( getClass() != obj.getClass() )
      return false;
    LocalServer other = (LocalServer) obj;
    if( serverInfo == null )
    {
      if( other.serverInfo != null )
        return false;
    }
    else if( !serverInfo.equals( other.serverInfo ) )
      return false;
    return true;
  }
  
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    
    sb.append( super.toString() );
    sb.append( ", ServerID=" ).append( this.getServerInfo().getServerId() );
    sb.append( ", Name=" ).append( this.getServerInfo().getServerName() );
    sb.append( ", Version=" ).append( this.getServerInfo().getAppVersion());
    sb.append( ", Platform=" ).append( this.getServerInfo().getPlatform() );
    
    return sb.toString();
  }
}
