/*
 * Pushes a configuration package to one node reached over SNMP v3. delegateRun refreshes the node,
 * checks arches and records the platform. generateContainer then gathers the listed config and
 * transfer files, init properties and reboot flag, and points an HTTP upload at them before the
 * config client applies the package. When the depot and HTTP directories differ, the files are
 * staged in a directory named from the current thread's name. The finally block rebuilds the same
 * name to delete it, so both steps must run on the same thread.
 */
package com.velvedex.smconfig.itm.task;

import com.ibm.tivoli.encoding.kdyman.KDYCommand;
import com.ibm.tivoli.encoding.kdyman.SSMConfigureCommand;
import com.velvedex.smconfig.itm.core.IPAddress;
import com.velvedex.smconfig.itm.services.snmp.SNMPAdaptor;
import com.velvedex.smconfig.itm.ssm.SSMNode;
import com.velvedex.smconfig.itm.ssm.SSMNodeUpdater;
import com.velvedex.smconfig.itm.ssm.config.ConfigurationContainer;
import com.velvedex.smconfig.itm.ssm.config.SSMConfigClient;
import com.velvedex.smconfig.itm.ssm.snmp.HTTPUpload;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SSM configure task.
 * 
 */
public class SSMConfigureTask extends SSMTask {

	private static final Log logger = LogFactory.getLog(SSMConfigureTask.class);
	
	/**
	 * Subdirectory under the depot, and under any staging directory, that holds the configuration
	 * files.
	 */
	private static String CONFIG_DIR = "ssmconfig";
	private static int ITM_HTTP_PORT = 1920;
	private static String ITM_HTTP_PATH = "//ms/kdh/lib/depot";

	SSMConfigureCommand _command = null;
	SSMNodeUpdater _updater = null;
	SSMConfigClient _client = null;

  public String getKDYMessageID() {
    return KDY_MSG_ID_CONFIG;
    }

	/**
	 * Contructor
	 * @param kdycommand
	 */
	public SSMConfigureTask(KDYCommand kdycommand) {
		super(kdycommand.taskid, kdycommand.ssmConfig.address);
		_command = kdycommand.ssmConfig;
	}

	public void delegateRun() throws Exception {

		logger.info("Starting SSM configure task on host " + _command.address);

		SSMNode node = new SSMNode(new IPAddress(InetAddress.getByName(this._command.address)));
		node.setSNMPConnection(getV3Connection(_command.port));
		SNMPAdaptor snmpService = InitValues.getInstance().getSnmpService();
		if(_updater == null) {
			_updater = new SSMNodeUpdater(node, null, snmpService);
		} else {
			_updater.setNode(node);
		}		
		_updater.updateNode();	
		checkArches(node, _command.arches);
		_message.platform = getNodePlatform(node);
		
		ConfigurationContainer container = generateContainer(snmpService);
		// Deploy Configuration Package
		if(_client == null) {
			_client = new SSMConfigClient();
		} 
		// The finally block removes the staging directory even when configure throws; cleanup is
		// skipped when the two directories are equal, because then nothing was copied. A thread
		// named worker-3 gives kdy_worker-3 under the KDY_CONFIG_DIR path.
		try {
		    _client.configure(node, snmpService, container);
		} finally {
			String depotDir = InitValues.getInstance().getConfigString("KDY_MANAGE_DEPOTDIR");
		    String defaultHttpDir = InitValues.getInstance().getConfigString("KDY_CONFIG_DIR");
			  boolean isSame = TaskUtils.arePathsEqual(depotDir,defaultHttpDir);
			  if (isSame == false){
				  String generatedDirName = "kdy_" + Thread.currentThread().getName();
				  String generatedDirFullPath = defaultHttpDir + File.separator + generatedDirName;
				  logger.debug("Delete the temp directory ["+ generatedDirFullPath +"]");
				  TaskUtils.deleteDir(generatedDirFullPath);
			  }
		}
		
		// Read only after configure returns, so a failed run leaves the message version as it was.
		_message.version = getNodeVersion(node);

		logger.info("Finishing SSM configure task on host " + _command.address + " for platform " + _message.platform + " with version" + _message.version);
	}
	
	private ConfigurationContainer generateContainer(SNMPAdaptor adaptor) throws ManagementException {
		//Set up the configuration bundle
		//depot to be relative depotDir + bundledir for this 
		//module/
		
		ConfigurationContainer container = new ConfigurationContainer();
		String depotDir = InitValues.getInstance().getConfigString("KDY_MANAGE_DEPOTDIR");
		String defaultHttpDir = InitValues.getInstance().getConfigString("KDY_CONFIG_DIR");
		boolean isSame = TaskUtils.arePathsEqual(depotDir,defaultHttpDir);
		logger.debug("depotDir ["+depotDir+"] defaultHttpPDir ["+defaultHttpDir+"] isSame [" + (isSame? "TRUE" : "FALSE") +"]");
		// The config directory always points at the depot copy, even when the files are also
		// staged for HTTP.
		container.setConfigDir(InitValues.getInstance().getConfigString("KDY_MANAGE_DEPOTDIR") + File.separator + CONFIG_DIR);
		List configFileList = new ArrayList();
		// A null config or file list yields an empty list rather than an error.
		if(_command.params.configlist != null) {
			String[] configList = _command.params.configlist;
			for(String config: configList) {
				configFileList.add(config);
			}
		}
		container.setConfigFiles(configFileList);
		List transFileList = new ArrayList();
		if(_command.params.filelist != null) {
			String[] fileList = _command.params.filelist;
			for(String file: fileList) {
				transFileList.add(file);
			}
		}
		container.setTransFiles(transFileList);
		container.setInitProp(convertProperties(_command.params.initprop));
		container.setReboot(_command.params.reboot);
		
		String httpFilePath = ITM_HTTP_PATH + File.separator + CONFIG_DIR;
		// Staging copies both lists from depotDir/ssmconfig into
		// defaultHttpDir/kdy_<thread>/ssmconfig and switches the upload path to match; for thread
		// worker-3 it becomes //ms/kdh/lib/depot/kdy_worker-3/ssmconfig. Without staging, the base
		// and ssmconfig are joined with the platform separator.
		if (!isSame) {
                String generatedDirName = "kdy_" + Thread.currentThread().getName();
                String generatedDirAndCONFIG_DIR = generatedDirName + File.separator + CONFIG_DIR;
                String generatedDirFullPath = defaultHttpDir + File.separator + generatedDirName;
                httpFilePath = ITM_HTTP_PATH + "/"  + generatedDirName + "/" + CONFIG_DIR;
                TaskUtils.copyFiles(depotDir + File.separator + CONFIG_DIR, defaultHttpDir + File.separator + generatedDirAndCONFIG_DIR, configFileList);
                TaskUtils.copyFiles(depotDir + File.separator + CONFIG_DIR, defaultHttpDir + File.separator + generatedDirAndCONFIG_DIR, transFileList);
		}
	    // The upload uses the configured HTTP address on port 1920 with the path chosen above.
	    container.setTransferClient(new HTTPUpload(adaptor, httpFilePath, ITM_HTTP_PORT, InitValues.getInstance().getHttpAddress(), false, HTTPUpload.FILE_BASE_CFG));

		return container;
	}

	/**
	 * Set the SSM config client
	 * @param client
	 */
	public void setClient(SSMConfigClient client) {
		_client = client;
	}

	/**
	 * Set the node updater
	 * @param updater
	 */
	public void setUpdater(SSMNodeUpdater updater) {
		_updater = updater;
	}

}
