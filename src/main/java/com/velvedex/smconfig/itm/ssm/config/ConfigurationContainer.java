package com.velvedex.smconfig.itm.ssm.config;

import com.velvedex.smconfig.itm.ssm.snmp.HTTPUpload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mutable settings bundle handed to IConfigSSMClient.configure. The lists and the map start empty
 * rather than null, and reboot starts false.
 */
public class ConfigurationContainer {
	private String _configDir;
	private List<String> _configFiles = new ArrayList<String>();
	private List<String> _transFiles = new ArrayList<String>();
	private Map<String, String> _initProp = new HashMap<String, String>();
	private boolean _reboot = false;
	private HTTPUpload _transferClient;

	/**
	 * @return the configFiles
	 */
	public List<String> getConfigFiles() {
		// Returns the held list itself, not a copy, so the caller's changes alter this container.
		return _configFiles;
	}

	/**
	 * @param configFiles
	 *            the configFiles to set
	 */
	public void setConfigFiles(List<String> configFiles) {
		// Replaces the held list. addConfigFile then appends to this one, and throws if null was
		// passed here.
		this._configFiles = configFiles;
	}

	public void addConfigFile(String configFile) {
		_configFiles.add(configFile);
	}

	/**
	 * @return the transferClient
	 */
	public HTTPUpload getTransferClient() {
		return _transferClient;
	}

	/**
	 * @param transferClient
	 *            the transferClient to set
	 */
	public void setTransferClient(HTTPUpload transferClient) {
		this._transferClient = transferClient;
	}

	/**
	 * @return the configDir
	 */
	public String getConfigDir() {
		return _configDir;
	}

	/**
	 * @param configDir
	 *            the configDir to set
	 */
	public void setConfigDir(String configDir) {
		this._configDir = configDir;
	}

	/**
	 * @return the initProp
	 */
	public Map<String, String> getInitProp() {
		// Returns the held map itself, so the caller's edits show up here.
		return _initProp;
	}

	/**
	 * @param initProp
	 *            the initProp to set
	 */
	public void setInitProp(Map<String, String> initProp) {
		this._initProp = initProp;
	}

	/**
	 * @return the reboot
	 */
	public boolean isReboot() {
		return _reboot;
	}

	/**
	 * @param reboot
	 *            the reboot to set
	 */
	public void setReboot(boolean reboot) {
		this._reboot = reboot;
	}

	/**
	 * @return the transFiles
	 */
	public List<String> getTransFiles() {
		return _transFiles;
	}

	/**
	 * @param transFiles the transFiles to set
	 */
	public void setTransFiles(List<String> transFiles) {
		this._transFiles = transFiles;
	}
}
