package com.zenratix;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

/** sharedSecret
  * A singleton class which loads and maintains the accessing of the 
  * Shared Secret from Database.  It refreshes the values every 5 mins.
  */

public class SharedSecret {
  /**
   * Reloads happen lazily on the next lookup after this interval; no timer runs.
   */
  public static final long REFRESH_INTERVAL = 300*1000; // 5 minutes 
  public static final String DEFAULT_IP     = "0.0.0.0";
  /**
   * Values of the NASTypeID column.
   */
  public static final int QUINTUM_TERMINATION = 1;
  public static final int QUINTUM_ORIGINATION = 2;
  public static final int GNUGK = 3;
  public static final int CISCO_TERMINATION = 4;
  public static final int SVI = 5;
  public static final int MVTS = 6;
  public static final int SER = 7; // SIP Express Router
  public static final int ITELSWITCH_PLUS = 8;
  public static final int SIPSP = 9;
  public static final int CISCO_ORIGINATION = 10;
  public static final int CISCO_SWITCH = 11;
  public static final int QUINTUM_CMS = 12;
  public static final int NEXTONE = 13;
  public static final int DIALOGIC_IMG = 14;
  public static final int SMS_SERVER = 15;
  public static final int MICROTIK = 16;
  /** logger used in this class */
  static Logger logger = Logger.getLogger(SharedSecret.class);
  
  /**
   * Map that contains the SharedSecretDTO objects keyed by the Switch IP
   */
  HashMap<String, SharedSecretDTO> dtoBySwitchIP = new HashMap<String, SharedSecretDTO>();
  /**
   * Map that contains the SharedSecretDTO objects keyed by the SharedSecretID
   */
  HashMap<Long, SharedSecretDTO> dtoByID = new HashMap<Long, SharedSecretDTO>();
  /**
   * Map that contains the SharedSecretDTO objects keyed by the Switch &Port
   */
  HashMap<String, SharedSecretDTO> dtoBySwitchIPAndPort = new HashMap<String, SharedSecretDTO>();
  /**
   * Single instance of this class.
   */
  static SharedSecret sharedSecret = null;
  /**
   * The time in which the data was loaded from database.
   */
  private long loadingTime;

  /**
   * Private constructor for Singleton class. Forces the reload of the 
   * SharedSecret from database.
   */  
  private SharedSecret() {
    // The first getInstance therefore returns loaded maps, or empty ones if the query failed.
    forceReload();
  }

  /**
   * Returns the instance of the Singleton SharedSecret 
   * @return SharedSecret instantce
   */
  public static SharedSecret getInstance() {
    // The re-check inside createSharedSecret keeps a second caller from building another instance.
    if (sharedSecret == null)
      createSharedSecret();
    return sharedSecret;
  }

  /**
   * Private method to create the SharedSecret instance.
   */  
  private static synchronized void createSharedSecret() {
    if (sharedSecret == null) {
      sharedSecret = new SharedSecret();
    }
  }

  /**
   * Reloadling the data from database into memory.
   */      
  private void reload() {
    // Built in local maps and assigned to the fields only after the whole result set is read, so a
    // failing query leaves the previous data in use.
    HashMap<String, SharedSecretDTO> dtoBySwitchIP = new HashMap<String, SharedSecretDTO>();
    HashMap<String, SharedSecretDTO> dtoBySwitchIPAndPort = new HashMap<String, SharedSecretDTO>();
    HashMap<Long, SharedSecretDTO> dtoByID = new HashMap<Long, SharedSecretDTO>();

    Connection connection = null;
    Statement stmt = null;
    String query = "select id, ip, sharedSecret, NASTypeID,nasPort from vbSharedSecret";
    
    try {
      String sharedSecret = null;
      String ip = null;
      Long id = null;
      connection = DatabaseManager.getInstance().getConnection();
      stmt = connection.createStatement();
      ResultSet r = stmt.executeQuery(query);
      while (r.next()) {
        id = new Long(r.getLong("id"));
        sharedSecret = r.getString("sharedSecret");
        ip = r.getString("ip");
        int nasType = r.getInt("NASTypeID");
        // Column 5 is nasPort; a NULL port reads as 0.
        int port = r.getInt(5);
        String IpAndPort = ip + ":" + port;
        SharedSecretDTO dto = new SharedSecretDTO();
        dto.sharedSecretID = id.longValue();
        dto.switchIP = ip;
        dto.nasTypeID = nasType;
        dto.sharedSecret = sharedSecret;
        dto.switchPort = port;
        dtoByID.put(id, dto);
        // If several rows share an IP, or an IP and port, the last row read wins that key.
        dtoBySwitchIP.put(ip, dto);
        dtoBySwitchIPAndPort.put(IpAndPort, dto);
      }
      r.close();
      this.dtoBySwitchIP = dtoBySwitchIP;
      this.dtoBySwitchIPAndPort = dtoBySwitchIPAndPort;
      this.dtoByID = dtoByID;
    } catch (Exception ex) {
      logger.fatal("Error while loading shared secret", ex);
    }finally{
    	try{
    		if(stmt!=null)
    			stmt.close();
    	}	catch(Throwable th){}
    	try{
    		if(connection!=null)
    			DatabaseManager.getInstance().freeConnection(connection);
    	}catch(Exception ex){}
    	
    }
    
  }

  /**
   * Returns the Switch IP associated with the given SharedSecretID
   *
   * @param id Shared Secret ID of the switch.
   * @return Switch IP
   */   
  public synchronized String getSharedSecretIP(long id) {
    // Lookups are synchronized so they never run during another thread's reload; checkForReload
    // relies on this lock.
    checkForReload();
    SharedSecretDTO dto = (SharedSecretDTO) dtoByID.get(new Long(id));
    if (dto == null)
      return null;
    return dto.switchIP;
  }

  /**
   * Returns the sharedSecretDTO
   *
   * @param ip Switch IP
   * @param port Switch port
   * @return SharedSecretDTO
   */   
  public synchronized SharedSecretDTO getSharedSecretDTO(String ip, int port) {
    checkForReload();
    String key = ip + ":" + port;
    SharedSecretDTO dto = dtoBySwitchIPAndPort.get(key);
    if (dto == null) {
      key = DEFAULT_IP + ":" + "0";
      logger.debug("getting dto for default key:" + key);
      dto = dtoBySwitchIPAndPort.get(key);
    }
    return dto;
  }
  
  /**
   * given an ID, this method fetches the details of the shared secret 
   * @param id 
   * @return SharedSecretDTO
   */
  public synchronized SharedSecretDTO getSharedSecretDTOByID(long id){
    checkForReload();
	 // No default-row fallback here; an unknown ID yields null.
	 return dtoByID.get(id);
  }

  /**
   * Returns the Shared Secret associated with the given IP.
   *
   * @param ip Switch IP.
   * @return Shared Secret 
   */   
  public synchronized String getSharedSecret(String ip) {
    checkForReload();
    SharedSecretDTO dto = dtoBySwitchIP.get(ip);
    if (dto == null)
      dto = (SharedSecretDTO) dtoBySwitchIP.get(DEFAULT_IP);
    if (dto == null)
      return null;
    return dto.sharedSecret;
  }

  /**
   * Returns the Shared Secret ID associated with the given IP.
   *
   * @param ip Switch IP.
   * @return Shared Secret ID 
   */   
  public synchronized long getSharedSecretID(String ip) {
    checkForReload();
    SharedSecretDTO dto = (SharedSecretDTO) dtoBySwitchIP.get(ip);
    if (dto == null)
      dto = (SharedSecretDTO) dtoBySwitchIP.get(DEFAULT_IP);
    // -1 means neither the IP nor the default row exists.
    if (dto == null)
      return -1;
    return dto.sharedSecretID;
  }

  /**
   * Returns the NAS Type ID of the switch associated with the given IP.
   *
   * @param ip Switch IP.
   * @return NAS Type ID of the switch.
   */   
  public synchronized int getNASTypeID(String ip) {
    checkForReload();
    SharedSecretDTO dto = (SharedSecretDTO) dtoBySwitchIP.get(ip);
    if (dto == null)
      dto = (SharedSecretDTO) dtoBySwitchIP.get(DEFAULT_IP);
    if (dto == null)
      return -1;
    return dto.nasTypeID;
  }

  /**
   * Checking for the time elapsed since last reload.  If the time elapsed
   * is more than REFRESH_INTERVAL, then the reload process will be fired to
   * refresh the shared secrets.
   */   
  private void checkForReload() {
    long currentTime = System.currentTimeMillis();
    // Example: with data loaded at 0 ms, the first lookup after 300000 ms reloads.
    if (currentTime - loadingTime > REFRESH_INTERVAL) {
      loadingTime = currentTime;
      reload();
    }
  }

  /**
   * Force reloading as the current loaded shared secrets are not valid.
   */   
  public synchronized void forceReload() {
    // Restarts the interval, so the next automatic reload comes a full interval later.
    loadingTime = System.currentTimeMillis();
    reload();
  }
}
