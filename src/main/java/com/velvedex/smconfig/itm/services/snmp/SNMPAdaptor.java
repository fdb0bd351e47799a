package com.velvedex.smconfig.itm.services.snmp;

import com.velvedex.smconfig.itm.core.IPAddress;
import com.velvedex.smconfig.itm.core.snmp.SNMPConnection;
import com.velvedex.smconfig.itm.core.snmp.SNMPVersion;
import com.velvedex.smconfig.itm.core.snmp.VarbindList;

import java.io.IOException;

import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SNMPAdaptor implements ISNMPService{

	private Snmp _session = null;
	
	/**
	 * Initialize the service and start listening on the SNMP port
	 *
	 * @throws SNMPException thrown when there is a problem during snmp session initialization
	 */
	public SNMPAdaptor() throws SNMPException{
		try{
			_session = new Snmp(new DefaultUdpTransportMapping());
			USM usm = new USM(SecurityProtocols.getInstance(),
					  new OctetString(MPv3.createLocalEngineID()),
					  0);
			SecurityModels.getInstance().addSecurityModel(usm);
			_session.listen();
		}
		catch(IOException ex){
			throw new SNMPException(ex);
		}
	}
	
	/**
	 * Close the SNMP session.
	 *
	 * @throws SNMPException thrown when there is a problem during snmp session close
	 */
	public void shutDown() throws SNMPException{
		try{
			_session.close();			
		}
		catch(IOException ex){
			throw new SNMPException(ex);
		}
	}	
	
	/**
	 * SNMPGet the given VarbindList from the given agent IP address as described in the
	 * connection.
	 * 
	 * @param agentAddress The IP address to send the SNMPGet to
	 * @param conn The connection properties (community, version, etc)
	 * @param vbl The varbinds to get
	 * @throws SNMPException thrown when an exception occurs during the SNMPGet operation
	 */
	public void snmpGet(IPAddress agentAddress, SNMPConnection conn, VarbindList vbl) throws SNMPException{
		doOperationRetry(SnmpOpType.GET, agentAddress, conn, vbl);
	}

	/**
	 * SNMPWalk the given VarbindList from the given agent IP address as described in the
	 * connection.
	 * 
	 * @param agentAddress The IP address to send the SNMPWalk to
	 * @param conn The connection properties (community, version, etc)
	 * @param vbl The varbinds to get
	 * @throws SNMPException thrown when an exception occurs during the SNMPWalk operation
	 */

	public void snmpWalk(IPAddress agentAddress, SNMPConnection conn, VarbindList vbl) throws SNMPException{
		doOperationRetry(SnmpOpType.WALK, agentAddress, conn, vbl);
	}	

	/**
	 * SNMPSet the given VarbindList to the given agent IP address as described in the
	 * connection.
	 * 
	 * @param agentAddress The IP address to send the SNMPSet to
	 * @param conn The connection properties (community, version, etc)
	 * @param vbl The varbinds to set
	 * @throws SNMPException thrown when an exception occurs during the SNMPSet operation
	 */
	public void snmpSet(IPAddress agentAddress, SNMPConnection conn, VarbindList vbl) throws SNMPException{
		doOperationRetry(SnmpOpType.SET, agentAddress, conn, vbl);
	}	
	
	private void doOperationRetry(
				SnmpOpType op,
				IPAddress agentAddress, 
				SNMPConnection conn, 
				VarbindList vbl) throws SNMPException
	{
		SNMPException failure = null;
		// One attempt is made even with no retries.
		for(int i=0; i < Math.max(conn.getRetries(), 1); i++){
			try{
				doOperation(op, agentAddress, conn, vbl);
				return;
			}
			// time window and message errors are retried; others propagate
			catch(SNMPTimeWindowException tex){ failure = tex; }
			catch(SNMPMessageException mex){ failure = mex; }
		}
		// Every attempt failed with an error that is retried
		throw failure;
	}
	
	private void doOperation(
				SnmpOpType op,
				IPAddress agentAddress, 
				SNMPConnection conn, 
				VarbindList vbl) throws SNMPException
	{
		Target target = Converter.convertToTarget(conn, agentAddress);		
		UsmUser user = null;
		if (conn.getSnmpVersion() == SNMPVersion.V3){
			user = Converter.convertToUser(conn.getV3User());
		}
		
		VariableBinding [] vbs = Converter.convertToSNMP4JVarBinds(vbl);
		
		SNMPOperation snmpOp = new SNMPOperation();
		VariableBinding[] snmp4jVbs = null;
		snmpOp.initSession(_session, target, user);
		if (op == SnmpOpType.GET){
			snmp4jVbs = snmpOp.get(target, vbs);
		}
		else if (op == SnmpOpType.SET){
			snmp4jVbs = snmpOp.set(target, vbs);
		}
		else if (op == SnmpOpType.WALK){		
			snmp4jVbs = snmpOp.walk(target, vbs);
		}
		else{
			throw new IllegalArgumentException();
		}
		VarbindList newVb = Converter.convertToSMCVarBindList(snmp4jVbs);
		vbl.clear();
		vbl.addAll(newVb);		
	}
	
	private static class SnmpOpType{
		public static final SnmpOpType 
			GET = new SnmpOpType(), 
			SET = new SnmpOpType(), 
			WALK = new SnmpOpType(); 
	}
}
