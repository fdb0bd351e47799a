package com.velvedex.smconfig.itm.ssm;

import com.velvedex.smconfig.itm.core.IPAddress;
import com.velvedex.smconfig.itm.core.Node;
import com.velvedex.smconfig.itm.core.snmp.SNMPConnection;

/**
 * Superclass for SSM nodes providing core functionality.
 * 
 */
public class SSMNode extends Node{

	/**
	 * This starts with a default connection, so the getter returns non-null until a caller sets
	 * null.
	 */
	private SNMPConnection _snmpConnection = new SNMPConnection();

	public SSMNode(IPAddress ipAddress) {
		super(ipAddress);
	
	}

	/**
	 * Set the SNMP connection to use for the node.
	 * 
	 * @param snmpConnection
	 *            the SNMP connection.
	 */
	public void setSNMPConnection(SNMPConnection snmpConnection) {
		_snmpConnection = snmpConnection;
	}

	/**
	 * @return the SNMP connection.
	 */
	public SNMPConnection getSNMPConnection() {
		return _snmpConnection;
	}
}
