/*
 * Holds process-wide configuration and shared services in one eagerly created instance.
 * getConfigString and getConfigInteger start from a fixed defaults map and let any key present in
 * the Properties object override it. The same config drives the HTTP address, the depot directory
 * behind a TEMS depot cached for 30 seconds, and the home directory under which key files sit. The
 * SNMP adaptor is built once on first request, while each remote access request gets a new object.
 */
package com.velvedex.smconfig.itm.task;

import com.ibm.tivoli.itm.install.depot.TEMSDepot;
import com.velvedex.smconfig.itm.core.IPAddress;
import com.velvedex.smconfig.itm.core.InvalidIPAddressException;
import com.velvedex.smconfig.itm.services.remoteaccess.IRemoteAccessService;
import com.velvedex.smconfig.itm.services.remoteaccess.RXARemoteAccessImpl;
import com.velvedex.smconfig.itm.services.snmp.SNMPAdaptor;
import com.velvedex.smconfig.itm.services.snmp.SNMPException;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Singleton object containing any variables that should be 
 * statically available. Call {@link #getInstance()} to retrieve the singleton instance.  
 *
 */
public class InitValues
{
  private final static Log logger = LogFactory.getLog(InitValues.class);
  /**
   * Config property names
   */
  public final static String ENTKEY_PROP = "KDY_MANAGE_ENTKEY";
  public final static String DEPOT_PROP = "KDY_MANAGE_DEPOTDIR";
  public final static String PORT_PROP = "KDY_MANAGE_PORT";
  public final static String LOGDIR_PROP = "KDY_MANAGE_LOGDIR";
  public final static String LOGLEVEL_PROP = "KDY_MANAGE_LOGLEVEL";
  public final static String POOLSIZE_PROP = "KDY_MANAGE_POOLSIZE";
  public final static String HTTPSERVER_PROP = "KDY_MANAGE_HTTPSERVER";
  public final static String TIMEOUT_PROP = "KDY_MANAGE_TIMEOUT";
  public final static String HOME_PROP = "KDY_MANAGE_HOME";
  public final static String DEFAULT_HTTP_LOCATION_PROP = "KDY_CONFIG_DIR";

  public final static String DEFAULTV3KEY = "kdykeydef";
  public final static int DEFAULT_PORT = 1978;
  public final static int DEFAULT_POOL_THREADS = 10;
  public final static int DEFAULT_TIMEOUT = 600;
  
  
  /**
   * Only the entry key, port, pool size and timeout have defaults; other keys resolve to null when
   * absent from config. Each getter casts the stored default, so ask getConfigString only for
   * String-default keys and getConfigInteger only for Integer-default keys.
   */
  private static Map<String,Object> defaults = new HashMap<String,Object>();

  static {
  	defaults.put(ENTKEY_PROP,DEFAULTV3KEY);
  	defaults.put(PORT_PROP,DEFAULT_PORT);
  	defaults.put(POOLSIZE_PROP,DEFAULT_POOL_THREADS);
  	defaults.put(TIMEOUT_PROP,DEFAULT_TIMEOUT);
  }

  public final static String V3USER = "itmkdyuser";
  public final static String KEYDIR = "keyfiles";
  public final static String LOCALHOST = "localhost";

  private static InitValues instance = new InitValues();
  public static InitValues getInstance() {return instance;}
  private SNMPAdaptor _snmpService = null;
  private TEMSDepot _temsDepot = null;
  private long _temsDepotRefresh = System.currentTimeMillis();
  private Properties _config = new Properties();
  

  /**
   * An unset or empty HTTPSERVER_PROP means auto-detect from the local host; any other value must
   * parse as an IP address. Both paths report failure as G_BAD_HTTP_SERVER, with localhost or the
   * configured value as parameter.
   */
  public IPAddress getHttpAddress() throws ManagementException {
    String configval = _config.getProperty(HTTPSERVER_PROP);
    if (configval == null || configval.length() == 0) {
      InetAddress address = null;
    	try {
        address = InetAddress.getLocalHost();
        if (address.getHostAddress().equals("127.0.0.1")) {
        	return findLocalAddress();
        }
        return new IPAddress(address);       

      }
      catch (UnknownHostException uhe) {
        logger.error("", uhe);
        throw new ManagementException(ManagementErrorIdentifier.G_BAD_HTTP_SERVER, new String[]{LOCALHOST});
      }
    }
    try {
      return IPAddress.getByAddress(configval);
    }
    catch (InvalidIPAddressException iiae) {
      logger.error("", iiae);
      throw new ManagementException(ManagementErrorIdentifier.G_BAD_HTTP_SERVER, new String[]{configval});
    }
  }

  private IPAddress findLocalAddress() throws ManagementException {
    // LinkedHashMap keeps the enumeration order, so the address returned is the first qualifying
    // one found, whether IPv4 or IPv6.
    Map<InetAddress,NetworkInterface> addresses = new LinkedHashMap<InetAddress,NetworkInterface>();
    Enumeration<NetworkInterface> nets = null;
  	try {
      nets = NetworkInterface.getNetworkInterfaces();
    }
    catch (SocketException se) {
      logger.error("",se);
      throw new ManagementException(ManagementErrorIdentifier.G_BAD_HTTP_SERVER, new String[]{LOCALHOST});
    }
    while (nets.hasMoreElements()) {
    	NetworkInterface ni = nets.nextElement();
    	Enumeration<InetAddress> inets = ni.getInetAddresses();
    	while (inets.hasMoreElements()) {
    		InetAddress ia = inets.nextElement();
    		if (!ia.isLoopbackAddress() && !ia.isAnyLocalAddress() && !ia.isLinkLocalAddress()) {
    		  addresses.put(ia,ni);
    		}
    	}
    }
    if (addresses.size() > 0) {
      InetAddress ia = addresses.entrySet().iterator().next().getKey();
      return new IPAddress(ia);
    }
    throw new ManagementException(ManagementErrorIdentifier.G_BAD_HTTP_SERVER, new String[]{LOCALHOST});
  }
  
  /**
   * Synchronized so concurrent callers share one adaptor. A construction failure leaves the field
   * null, so the next call tries again.
   */
  public synchronized SNMPAdaptor getSnmpService() throws ManagementException {
    if (_snmpService == null) {
        try {
          _snmpService = new SNMPAdaptor();
        }
      catch (SNMPException se) {
        throw  ManagementException.createSNMPError("initialize",se);
      }
    }
    return _snmpService;
  }

  public synchronized IRemoteAccessService getRemoteService() throws ManagementException {
    return new RXARemoteAccessImpl();
  }

  
  /**
   * Get a Properties object containing the config properties. No defaults
   * are applied.
   * @see #getConfigString
   * @see #getConfigInteger
   * @return Properties
   */
  public Properties getConfig()
  {
    return _config;
  }
  
  
  
  /**
   * Replace the config properties.
   * @param config Properties
   */
  public void setConfig(Properties config)
  {
    _config = config;
  }
  
  
  /**
   * Writes into the current Properties, so the value overrides any default on the next lookup.
   */
  public void setConfigVal(String key, String val)
  {
    _config.put(key,val);
  }
  
  /**
   * A key present in config wins even when its value is empty. ENTKEY_PROP absent gives kdykeydef,
   * while set to an empty string it gives that empty string. A null config yields the default
   * alone.
   */
  public String getConfigString(String key)
  {
  	String ret = (String)defaults.get(key);
    if (_config == null) {
      return ret;
    }
    if (_config.containsKey(key)) {
      ret = _config.getProperty(key);
    }
    return ret;
  }


  /**
   * A value that doesn't parse is logged and the default kept. TIMEOUT_PROP of abc gives 600 and
   * of 120 gives 120, while a key with no default and a bad value gives null.
   */
  public Integer getConfigInteger(String key)
  {
  	Integer ret = (Integer)defaults.get(key);
    if (_config == null) {
      return ret;
    }
    if (_config.containsKey(key)) {
    	try {
        ret = Integer.parseInt(_config.getProperty(key));
      }
      catch (NumberFormatException nfe) {
        logger.error("Config value " + _config.getProperty(key) + " is not an integer");
      }
    }
    return ret;
  }
  
  public synchronized TEMSDepot getTemsDepot() throws ManagementException {
    //Reload if not refreshed for 30 seconds or null
  	if (_temsDepot == null || System.currentTimeMillis()-_temsDepotRefresh > 30000) {
  		// A depot loaded at t is reused at t+20s and reloaded at t+31s. The timestamp is taken
  		// before loading, so a failed reload still starts a new 30-second window in which the
  		// earlier depot keeps being returned. With no earlier depot, the null check retries on the
  		// next call.
  		_temsDepotRefresh = System.currentTimeMillis();
  		try {
  		  _temsDepot = TEMSDepot.load(getConfigString(DEPOT_PROP), null);
  		}
  		catch (FileNotFoundException fnfe) {
  			throw new ManagementException(ManagementErrorIdentifier.G_BAD_PARAMS,new String[]{getConfigString(DEPOT_PROP)});
  		}
  	}
  	return _temsDepot;
  }
  
  public String getKeyFilesURL() {
  	String dir = getKeyFilesDir();
  	return "file://" + LOCALHOST + "/" + dir;
  }

  public String getKeyFilesDir() {
  	// HOME_PROP has no default, so when it is unset the dir becomes null followed by the separator
  	// and keyfiles.
  	String dir = getConfigString(HOME_PROP);
  	return dir + File.separator + KEYDIR;
  }
  
}
