/*
 * Stops SSM on one host over SNMP. The task builds the node with a V3 connection for the command's
 * port, refreshes it with an SSMNodeUpdater, runs checkArches and records the platform. It then
 * calls stop on an SSMUpdateClient and records the version. The updater and client are created
 * lazily unless injected, and reused ones get the new node through setNode.
 */
package com.velvedex.smconfig.itm.task;

import com.ibm.tivoli.encoding.kdyman.KDYCommand;
import com.ibm.tivoli.encoding.kdyman.SSMStopCommand;
import com.velvedex.smconfig.itm.core.IPAddress;
import com.velvedex.smconfig.itm.services.snmp.SNMPAdaptor;
import com.velvedex.smconfig.itm.ssm.SSMNode;
import com.velvedex.smconfig.itm.ssm.SSMNodeUpdater;
import com.velvedex.smconfig.itm.ssm.update.SSMUpdateClient;

import java.net.InetAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SSMStopTask extends SSMTask
{
	private static final Log	logger		= LogFactory.getLog(SSMStopTask.class);
	SSMStopCommand			_command	= null;
	SSMUpdateClient			_client		= null;
	SSMNodeUpdater				_updater	= null;

	@Override
	public String getKDYMessageID()
	{
		return KDY_MSG_ID_STOP;
	}

	public SSMStopTask(KDYCommand command)
	{
		super(command.taskid, command.ssmStop.address);
		_command = command.ssmStop;
	}

	@Override
	public void delegateRun() throws Exception
	{
		logger.info("Starting SSM stop task on host " + _command.address);
		SSMNode node = new SSMNode(new IPAddress(InetAddress.getByName(_command.address)));

		/* Add SNMP information */
		node.setSNMPConnection(super.getV3Connection(_command.port));

		/* Retrieve SNMP service */
		SNMPAdaptor snmpService = InitValues.getInstance().getSnmpService();

		/* Get information on the node */
		if (_updater == null)
			_updater = new SSMNodeUpdater(node, null, snmpService);
		else
			_updater.setNode(node);
		// Must run before getNodePlatform below, which reads what the refresh stored on the node.
		_updater.updateNode();

		/* Check architectures of nodes and groups */
		checkArches(node, _command.arches);

		/* Set the platform in the return message */
		_message.platform = getNodePlatform(node);

		/* Stop SSM */
		if (_client == null)
			_client = new SSMUpdateClient(node, snmpService);
		else
			_client.setNode(node);
		// The version is read after stop returns, so the reply shows what the node holds at that
		// point.
		_client.stop();

		/* Set the version now again after stop */
		_message.version = getNodeVersion(node);

		logger.info("Finishing SSM stop task on host " + _command.address + " for platform " + _message.platform
				+ " with version" + _message.version);
	}

	/**
	 * A client or updater injected before delegateRun is reused instead of being created.
	 */
	public void setClient(SSMUpdateClient client)
	{
		_client = client;
	}

	public void setUpdater(SSMNodeUpdater updater)
	{
		_updater = updater;
	}
}
