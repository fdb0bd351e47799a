/*
 * Installs the SSM agent on one node over remote access and then prepares it for SNMP v3. The node
 * starts with the command's credentials and no SNMP connection, is refreshed through the remote
 * access service and checked against the requested arches. It is then installed with Windows or
 * Unix parameters chosen by its arch. Only after installation does it get an SNMP connection,
 * through which the config client adds the v3 user and the final version is read. The updater,
 * manager and client can be injected through the setters.
 */
package com.velvedex.smconfig.itm.task;

import com.ibm.tivoli.encoding.kdyman.KDYCommand;
import com.ibm.tivoli.encoding.kdyman.SSMInstallCommand;
import com.ibm.tivoli.itm.install.depot.TEMSDepot;
import com.velvedex.smconfig.itm.core.Arch;
import com.velvedex.smconfig.itm.core.IPAddress;
import com.velvedex.smconfig.itm.core.snmp.SNMPConnection;
import com.velvedex.smconfig.itm.install.InstallAgentManager;
import com.velvedex.smconfig.itm.services.remoteaccess.IRemoteAccessService;
import com.velvedex.smconfig.itm.services.remoteaccess.RemoteAccessCredentials;
import com.velvedex.smconfig.itm.services.snmp.SNMPAdaptor;
import com.velvedex.smconfig.itm.ssm.SSMNode;
import com.velvedex.smconfig.itm.ssm.SSMNodeUpdater;
import com.velvedex.smconfig.itm.ssm.config.SSMConfigClient;
import com.velvedex.smconfig.itm.ssm.install.SSMInstallParameters;
import com.velvedex.smconfig.itm.ssm.install.SSMManager;
import com.velvedex.smconfig.itm.ssm.install.UnixSSMInstallParameters;
import com.velvedex.smconfig.itm.ssm.install.WindowsSSMInstallParameters;

import java.net.InetAddress;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task object for SSM install.
 * 
 */
public class SSMInstallTask extends SSMTask {
  
    private static final Log logger = LogFactory.getLog(SSMInstallTask.class); 
	SSMInstallCommand _command = null;
	SSMNodeUpdater _updater = null;
	SSMManager _manager = null;
	SSMConfigClient _client = null;
	
    public String getKDYMessageID() {
        return KDY_MSG_ID_INSTALL;
    }

	/**
	 * Constructor
	 * @param kdycommand
	 */
	public SSMInstallTask(KDYCommand kdycommand) {
		super(kdycommand.taskid, kdycommand.ssmInst.node.address);
		_command = kdycommand.ssmInst;
	}

	public void delegateRun() throws Exception {
		
		logger.info("Starting SSM install task on host " + _command.node.address);

		TEMSDepot temsDepot = InitValues.getInstance().getTemsDepot();
		// create remote node to run command
		RemoteAccessCredentials creds = convertCreds(_command.node.credentials);
		SSMNode node = new SSMNode(new IPAddress(InetAddress.getByName(_command.node.address)));
		// The node has no SNMP connection during the update below, which gets the remote access
		// service and a null SNMP adaptor.
		node.setSNMPConnection(null);
		node.setCredentials(creds);

		SNMPAdaptor snmpService = InitValues.getInstance().getSnmpService();
		// Updating the node
		IRemoteAccessService remoteService = InitValues.getInstance().getRemoteService();
		if(_updater == null) {
			_updater = new SSMNodeUpdater(node, remoteService, null);
		} else {
			_updater.setNode(node);
		}		
		_updater.updateNode();
		checkArches(node, _command.arches);
		_message.platform = getNodePlatform(node);
		// Installing SSM
		String version = _command.params.version;
		// Until the final read succeeds, the message carries the requested version with dots
		// removed, so 6.2.1 becomes 621; a null version stays null.
		_message.version = version;
		if (version != null) {
			_message.version = version.replace(".","");
		}
		Map props = convertProperties(_command.params.properties);
		// add node.directory into manager request as INST_PATH
		if (_command.node.directory != null && _command.node.directory.length() > 0) {
			props.put("INST_PATH", _command.node.directory);
		}
		
		SSMInstallParameters params;
		// WINNT selects the Windows parameters; any other arch reported after the update uses the
		// Unix ones.
		if(node.getArch().equals(Arch.WINNT)) {
			params = new WindowsSSMInstallParameters(props);		
		} else {
			params = new UnixSSMInstallParameters(props);		
		}
		// Adding the v3 connection to the node
		node.setSNMPConnection(new SNMPConnection());
		if(_manager == null) {
	    	_manager = new SSMManager(node, remoteService, snmpService, temsDepot);
		} else {
			_manager.setNode(node);
		}
		// The bundle version is generated from the dotted request version, not the stripped copy
		// in _message.
		_manager.installSSM(InstallAgentManager.generateBundleVersion(_command.params.version), params, false);

		if(_client == null) {
			_client = new SSMConfigClient();
		}
		// Runs only after installSSM returns; getNodeVersion then replaces the provisional message
		// version.
		_client.addUser(node, snmpService, getV3User());
		_message.version = getNodeVersion(node);

		logger.info("Finishing SSM install task on host " + _command.node.address + "with version " + _message.version + " of platform " + _message.platform);
		
	}

	/**
	 * Set the SSM manager
	 * @param manager
	 */
	public void setManager(SSMManager manager) {
		_manager = manager;
	}
	
	/**
	 * Set the node updater	
	 * @param updater
	 */
	public void setUpdater(SSMNodeUpdater updater) {
		_updater = updater;
	}

	/**
	 * Set the SSM config client
	 * @param client
	 */
	public void setClient(SSMConfigClient client) {
		_client = client;
	}
	
}
