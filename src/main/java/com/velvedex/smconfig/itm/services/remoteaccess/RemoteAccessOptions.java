package com.velvedex.smconfig.itm.services.remoteaccess;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoteAccessOptions {

	private static final Log logger = LogFactory.getLog(RemoteAccessOptions.class);
	
	public static final String TIMEOUT = "TIMEOUT";
	public static final String CONNECT_TIMEOUT = "CONNECT_TIMEOUT";
	public static final String CONNECTTIMEOUT = "CONNECTTIMEOUT";

	/**
	 * Map which may contain the following:
	 * TIMEOUT, CONNECT_TIMEOUT and CONNECTTIMEOUT
	 */
	private Map<String, String> _props;

	/**
	 * The map is stored as given, not copied, so later changes to it are seen. A null map makes
	 * every lookup return the default.
	 */
	public RemoteAccessOptions(Map<String, String> m) {
		_props = m;
	}

	public String getStringProperty(String defaultVal, String[] propNames) {
		if(_props == null)
			return defaultVal; //return if no properties set

		for(int i=0;i<propNames.length;i++) {
			if(_props.containsKey(propNames[i]))
				return _props.get(propNames[i]); //return first value found as they are passed in priority order
		}

		return defaultVal; //return default value
	}

	/**
	 * Reads CONNECT_TIMEOUT first, then CONNECTTIMEOUT. getTimeout reads only TIMEOUT.
	 */
	public int getConnectTimeout(int defaultVal) {
		String[] props = { CONNECT_TIMEOUT, CONNECTTIMEOUT };
		return  getIntProperty(defaultVal, props);
	}

	public int getTimeout(int defaultVal) {
		String[] props = { TIMEOUT };

		return getIntProperty(defaultVal, props);
	}

	/**
	 * Get property given priority order of property names and parse the resulting string value into an integer.
	 * Values that fail to parse are logged and skipped.
	 */
	public int getIntProperty(int defaultVal, String[] propNames) {
		if(_props == null)
			return defaultVal; //return default if no properties set

		// A value that fails to parse is logged and the next key is tried. For example,
		// CONNECT_TIMEOUT=abc with CONNECTTIMEOUT=30 gives 30.
		for(int i=0;i<propNames.length;i++) {
			if(_props.containsKey(propNames[i])) {
				try {
					String s = _props.get(propNames[i]); //return first value found as they are passed in priority order
					return Integer.parseInt(s); //parse value as int
				} catch(Exception e) {
					logger.error("", e);
				}
			}
		}

		return defaultVal; //return default value
	}
}
