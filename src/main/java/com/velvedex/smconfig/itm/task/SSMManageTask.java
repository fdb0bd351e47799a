/*
 * Manages an SSM agent on one host over SNMP. delegateRun builds an SSMNode from the ssmManage
 * command with convertSNMPNode, refreshes it through an SSMNodeUpdater, then adds the V3 user to
 * it through an SSMConfigClient. The reply message's platform and version are read from the node
 * both before and after these calls, so they show whatever the refresh and the user add changed.
 * The updater and client are created lazily on the first run unless injected through the setters,
 * and a reused updater is pointed at the new node.
 */
package com.velvedex.smconfig.itm.task;

import candle.kjr.util.CRYPTO;

import com.ibm.tivoli.encoding.kdyman.KDYCommand;
import com.ibm.tivoli.encoding.kdyman.SSMManageCommand;
import com.velvedex.smconfig.itm.core.IPAddress;
import com.velvedex.smconfig.itm.core.snmp.SNMPConnection;
import com.velvedex.smconfig.itm.core.snmp.SNMPV3User;
import com.velvedex.smconfig.itm.core.snmp.SNMPVersion;
import com.velvedex.smconfig.itm.core.snmp.SnmpV3AuthenticationType;
import com.velvedex.smconfig.itm.core.snmp.SnmpV3PrivacyType;
import com.velvedex.smconfig.itm.services.snmp.SNMPAdaptor;
import com.velvedex.smconfig.itm.ssm.SSMNode;
import com.velvedex.smconfig.itm.ssm.SSMNodeUpdater;
import com.velvedex.smconfig.itm.ssm.config.SSMConfigClient;

import java.net.InetAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SSMManageTask extends SSMTask
{
	private static final Log		logger			= LogFactory.getLog(SSMManageTask.class);
	/**
	 * Holds only the ssmManage part of the command; the task id and address go to the superclass.
	 */
	SSMManageCommand				_command		= null;
	SSMConfigClient					_client			= null;
	SSMNodeUpdater					_updater		= null;

	@Override
	public String getKDYMessageID()
	{
		return KDY_MSG_ID_MANAGE;
	}

	public SSMManageTask(KDYCommand command)
	{
		super(command.taskid, command.ssmManage.address);
		_command = command.ssmManage;
	}

	@Override
	public void delegateRun() throws Exception
	{
		logger.info("Starting SSM manage task on host " + _command.address);
		// The address is resolved with InetAddress.getByName, so an unknown host throws here
		// before any reply field is set.
		SSMNode node = convertSNMPNode();

		/* Set the platform in the return message */
		_message.platform = getNodePlatform(node);
		_message.version = getNodeVersion(node);

		/* Retrieve SNMP service */
		SNMPAdaptor snmpService = InitValues.getInstance().getSnmpService();

		/* Update information on the node */
		if (_updater == null)
			_updater = new SSMNodeUpdater(node, null, snmpService);
		else
			_updater.setNode(node);
		// Refreshing the node can fill in the platform from SNMP, which is why the platform is
		// read again below.
		_updater.updateNode();

		/* Update the platform just in case we got it from SNMP */
		/* Set the platform in the return message */
		_message.platform = getNodePlatform(node);

		/* Add the user to SSM */
		if (_client == null)
			_client = new SSMConfigClient();

		// Runs after the refresh so the client sees the updated node; the user passed here comes
		// from getV3User, not from the connection built in convertSNMPNode.
		_client.addUser(node, snmpService, getV3User());

		/* Set the version now again after manage */
		_message.version = getNodeVersion(node);

		logger.info("Finishing SSM manage task on host " + _command.address + " for platform " + _message.platform
				+ " with version" + _message.version);
	}

	/**
	 * Copies the command's connection fields onto a new SNMPConnection. Port, timeout and retries
	 * are set only when positive, so zero or a negative value keeps the connection's own default,
	 * and each enum or string field is skipped when it is null or empty.
	 */
	public SSMNode convertSNMPNode() throws Exception
	{
		SSMNode node = new SSMNode(new IPAddress(InetAddress.getByName(_command.address)));
		SNMPConnection connection = new SNMPConnection();

		if (_command.connection.port > 0)
			connection.setPort(_command.connection.port);

		if (_command.connection.timeout > 0)
			connection.setTimeout(_command.connection.timeout);

		if (_command.connection.retries > 0)
			connection.setRetries(_command.connection.retries);

		// V2 maps to V2C, and any other non-null value falls back to V1; a null version leaves the
		// connection's default.
		if (_command.connection.version != null)
			switch (_command.connection.version)
			{
			case V1:
				connection.setSnmpVersion(SNMPVersion.V1);
				break;
			case V2:
				connection.setSnmpVersion(SNMPVersion.V2C);
				break;
			case V3:
				connection.setSnmpVersion(SNMPVersion.V3);
				break;
			default:
				connection.setSnmpVersion(SNMPVersion.V1);
				break;
			}

		/* Get V3 conection info */
		if (_command.connection.v3user != null)
		{
			SNMPV3User user = new SNMPV3User();
			if (_command.connection.v3user.username != null && _command.connection.v3user.username.length() > 0)
				user.setUserName(_command.connection.v3user.username);

			// An unknown auth type falls back to NONE, and so does any privacy type other than DES
			// below.
			if (_command.connection.v3user.authtype != null)
				switch (_command.connection.v3user.authtype)
				{
				case AUTH_MD5:
					user.setAuthType(SnmpV3AuthenticationType.MD5);
					break;
				case AUTH_SHA:
					user.setAuthType(SnmpV3AuthenticationType.SHA);
					break;
				case AUTH_NONE:
					user.setAuthType(SnmpV3AuthenticationType.NONE);
					break;
				default:
					user.setAuthType(SnmpV3AuthenticationType.NONE);
					break;
				}

			if (_command.connection.v3user.apassword != null && _command.connection.v3user.apassword.length() > 0)
				user.setAuthPass(_command.connection.v3user.apassword);

			if (_command.connection.v3user.privtype != null)
				switch (_command.connection.v3user.privtype)
				{
				case PRIV_DES:
					user.setPrivType(SnmpV3PrivacyType.DES);
					break;
				case PRIV_NONE:
					user.setPrivType(SnmpV3PrivacyType.NONE);
					break;
				default:
					user.setPrivType(SnmpV3PrivacyType.NONE);
					break;
				}

			if (_command.connection.v3user.ppassword != null && _command.connection.v3user.ppassword.length() > 0)
				user.setPrivPass(_command.connection.v3user.ppassword);

			// When encpass is set, each non-empty password is passed through CRYPTO.decrypt and
			// the bytes are read as UTF-8; this runs after the plain setters, so it replaces the
			// values they stored.
			if (_command.connection.v3user.encpass)
			{
				if (user.getAuthPass() != null && user.getAuthPass().length() > 0)
					user.setAuthPass(new String(CRYPTO.decrypt(user.getAuthPass()), "UTF-8"));

				if (user.getPrivPass() != null && user.getPrivPass().length() > 0)
					user.setPrivPass(new String(CRYPTO.decrypt(user.getPrivPass()), "UTF-8"));
			}

			// The V3 user is attached only when the command carries one.
			connection.setV3User(user);
		}
		node.setSNMPConnection(connection);
		return node;
	}

	/**
	 * A client or updater injected before delegateRun is used instead of a new one.
	 */
	public void setClient(SSMConfigClient client)
	{
		_client = client;
	}

	public void setUpdater(SSMNodeUpdater updater)
	{
		_updater = updater;
	}
}
