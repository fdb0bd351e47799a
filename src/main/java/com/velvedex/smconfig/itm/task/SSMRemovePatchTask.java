package com.velvedex.smconfig.itm.task;

import com.ibm.tivoli.encoding.kdyman.KDYCommand;
import com.ibm.tivoli.encoding.kdyman.SSMRemovePatchCommand;
import com.ibm.tivoli.itm.install.depot.TEMSDepot;
import com.velvedex.smconfig.itm.core.IPAddress;
import com.velvedex.smconfig.itm.services.snmp.SNMPAdaptor;
import com.velvedex.smconfig.itm.ssm.SSMNode;
import com.velvedex.smconfig.itm.ssm.SSMNodeUpdater;
import com.velvedex.smconfig.itm.ssm.update.SSMUpdateClient;

import java.net.InetAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Removes the requested SSM patches from one host through the SSM update client.
 */
public class SSMRemovePatchTask extends SSMPatchTask
{
	private static final Log		logger		= LogFactory.getLog(SSMRemovePatchTask.class);
	SSMRemovePatchCommand	_command	= null;

	@Override
	public String getKDYMessageID()
	{
		return KDY_MSG_ID_PATCHREM;
	}

	public SSMRemovePatchTask(KDYCommand command)
	{
		// The address and task id are also put into the return message.
		super(command.taskid, command.ssmRemPatch.node.address);
		_command = command.ssmRemPatch;

		/* Set the address in the return message */
		_message.address = _command.node.address;
		_message.taskid = command.taskid;
	}

	@Override
	public void delegateRun() throws Exception
	{
		logger.info("Starting Remove patch task on host " + _command.node.address);
		// The depot is read before any node work, so the patch list is matched against the depot
		// as it is now.
		TEMSDepot depot = InitValues.getInstance().getTemsDepot();
		SSMNode node = new SSMNode(new IPAddress(InetAddress.getByName(_command.node.address)));

		/* Add the snmp information */
		node.setSNMPConnection(super.getV3Connection(_command.node.port));

		/* Retrieve SNMP service */
		SNMPAdaptor snmpService = InitValues.getInstance().getSnmpService();

		/* Update information on the node */
		(new SSMNodeUpdater(node, null, snmpService)).updateNode();

		/* Check architectures of nodes and groups */
		checkArches(node, _command.arches);

		/* Set the platform in the return message */
		_message.platform = getNodePlatform(node);

		/* Create the updater and remove patches */
		SSMUpdateClient updater = new SSMUpdateClient(node, snmpService, InitValues.getInstance().getHttpAddress());
		// If no requested patch matches, convertPatchList throws before anything is uninstalled.
		updater.uninstallPatches(convertPatchList(node, depot, _command.node.patches));

		/* Set the version now again after patch removal */
		_message.version = getNodeVersion(node);

		logger.info("Finishing Remove patch task on host " + _command.node.address + " for platform "
				+ _message.platform + " with version" + _message.version);
	}
}
