/*
 * Starts SSM on one host through the remote access service, not SNMP. The command's credentials
 * are converted and stored on the node, and an SSMNodeUpdater built with the remote service and no
 * SNMP adaptor refreshes it. After checkArches and setting the reply platform, an SSMManager
 * holding both the remote and SNMP services starts SSM from the command's directory. The reply
 * version is read after that. The updater and manager are created lazily unless injected through
 * the setters.
 */
package com.velvedex.smconfig.itm.task;

import com.ibm.tivoli.encoding.kdyman.KDYCommand;
import com.ibm.tivoli.encoding.kdyman.SSMStartCommand;
import com.velvedex.smconfig.itm.core.IPAddress;
import com.velvedex.smconfig.itm.services.remoteaccess.IRemoteAccessService;
import com.velvedex.smconfig.itm.services.remoteaccess.RemoteAccessCredentials;
import com.velvedex.smconfig.itm.services.snmp.SNMPAdaptor;
import com.velvedex.smconfig.itm.ssm.SSMNode;
import com.velvedex.smconfig.itm.ssm.SSMNodeUpdater;
import com.velvedex.smconfig.itm.ssm.install.SSMManager;

import java.net.InetAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SSMStartTask extends SSMTask
{
	private static final Log	logger		= LogFactory.getLog(SSMStartTask.class);
	SSMStartCommand			_command	= null;
	SSMNodeUpdater				_updater;
	SSMManager					_manager;

	@Override
	public String getKDYMessageID()
	{
		return KDY_MSG_ID_START;
	}

	public SSMStartTask(KDYCommand command)
	{
		super(command.taskid, command.ssmStart.node.address);
		_command = command.ssmStart;
	}

	@Override
	public void delegateRun() throws Exception
	{
		logger.info("Starting SSM start task on host " + _command.node.address);
		// Credentials are converted before the host lookup, so both happen before any service is
		// used.
		RemoteAccessCredentials credentials = convertCreds(_command.node.credentials);
		SSMNode node = new SSMNode(new IPAddress(InetAddress.getByName(_command.node.address)));

		/* Add SNMP information */
		node.setSNMPConnection(super.getV3Connection(_command.node.snmpport));

		/* Save the credentials on the node */
		node.setCredentials(credentials);

		/* Retrieve remote access service */
		IRemoteAccessService remoteService = InitValues.getInstance().getRemoteService();

		/* Get information on the node */
		if (_updater == null)
			_updater = new SSMNodeUpdater(node, remoteService, null);
		else
			_updater.setNode(node);
		_updater.updateNode();

		/* Check architectures of nodes and groups */
		checkArches(node, _command.arches);

		/* Set the platform in the return message */
		_message.platform = getNodePlatform(node);

		/* Create manager */
		SNMPAdaptor snmpService = InitValues.getInstance().getSnmpService();
		// A reused manager is only given the new node here; the services it was built with are
		// left as they were.
		if (_manager == null)
			_manager = new SSMManager(node, remoteService, snmpService, null);
		else
			_manager.setNode(node);
		// The directory comes straight from the command and is handed to the manager unchanged.
		_manager.startSSM(_command.node.directory);

		/* Set the version now again after start */
		_message.version = getNodeVersion(node);

		logger.info("Finishing SSM start task on host " + _command.node.address + " for platform " + _message.platform
				+ " with version" + _message.version);
	}

	/**
	 * A manager or updater injected before delegateRun is used instead of a new one.
	 */
	public void setManager(SSMManager manager)
	{
		_manager = manager;
	}

	public void setUpdater(SSMNodeUpdater updater)
	{
		_updater = updater;
	}
}
