package com.velvedex.smconfig.itm.services.snmp;

import com.velvedex.smconfig.itm.core.IPAddress;
import com.velvedex.smconfig.itm.core.snmp.SNMPConnection;
import com.velvedex.smconfig.itm.core.snmp.VarbindList;

/**
 * The interface to the SNMP Service 
 * 
 */
public interface ISNMPService {
	/**
	 * SNMPGet the given VarbindList from the given agent IP address as described in the
	 * connection.
	 * 
	 * @param agentAddress The IP address to send the SNMPGet to
	 * @param conn The connection properties (community, version, etc)
	 * @param vbl The varbinds to get
	 * @throws SNMPException thrown when an exception occurs during the SNMPGet operation
	 */
	public void snmpGet(IPAddress agentAddress, SNMPConnection conn, VarbindList vbl)
			throws SNMPException;

	/**
	 * SNMPWalk the given VarbindList from the given agent IP address as described in the
	 * connection.
	 * 
	 * @param agentAddress The IP address to send the SNMPWalk to
	 * @param conn The connection properties (community, version, etc)
	 * @param vbl The varbinds to get
	 * @throws SNMPException thrown when an exception occurs during the SNMPWalk operation
	 */

	public void snmpWalk(IPAddress agentAddress, SNMPConnection conn, VarbindList vbl)
			throws SNMPException;

	/**
	 * SNMPSet the given VarbindList to the given agent IP address as described in the
	 * connection.
	 * 
	 * @param agentAddress The IP address to send the SNMPSet to
	 * @param conn The connection properties (community, version, etc)
	 * @param vbl The varbinds to set
	 * @throws SNMPException thrown when an exception occurs during the SNMPSet operation
	 */

	public void snmpSet(IPAddress agentAddress, SNMPConnection conn, VarbindList vbl)
			throws SNMPException;
}
