package com.velvedex.smconfig.itm.ssm;

import com.velvedex.smconfig.itm.core.Agent;
import com.velvedex.smconfig.itm.core.Arch;
import com.velvedex.smconfig.itm.core.snmp.AsnValue;
import com.velvedex.smconfig.itm.core.snmp.ObjectId;
import com.velvedex.smconfig.itm.core.snmp.SNMPConnection;
import com.velvedex.smconfig.itm.core.snmp.Varbind;
import com.velvedex.smconfig.itm.core.snmp.VarbindList;
import com.velvedex.smconfig.itm.services.snmp.ISNMPService;
import com.velvedex.smconfig.itm.services.snmp.SNMPException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Use this class to check for the presence of an SnmpAgent on a node using
 * SNMP.
 * 
 */
public class SSMProductDetector {

	// OIDs for the SnmpAgent-MIB.

	private static final ObjectId _AGENT_VERSION_OID      = new ObjectId(".1.3.6.1.4.1.1977.1.1.1.2.0"); //!< The SnmpAgent version.

	private static final ObjectId _AGENT_BUILD_OID        = new ObjectId(".1.3.6.1.4.1.1977.1.1.1.3.0"); //!< The SnmpAgent build number.

	private static final ObjectId _AGENT_PLATFORM_OID     = new ObjectId(".1.3.6.1.4.1.1977.1.1.2.4.0"); //!< The SnmpAgent platform.

	private static final ObjectId _SYSDESCR              = new ObjectId(".1.3.6.1.2.1.1.1.0");

	// Logger object.
	private static final Log logger = LogFactory.getLog(SSMProductDetector.class);

	// The node to detect SnmpAgent on.
	private SSMNode _node;

	// SNMP Service used to detect the use of SNMP.
	private ISNMPService _snmpService;

	/**
	 * Constructor. Sets up the class with the node to test for presence and the
	 * SnmpService to do query's.
	 * 
	 * @param node
	 *            The node to check for SnmpAgent.
	 * @param snmpService
	 *            SNMPService to query node.
	 */
	public SSMProductDetector(SSMNode node, ISNMPService snmpService) {
		_snmpService = snmpService;
		_node = node;

	}

	/**
	 * Detects the presence of SnmpAgent on the node this was constructed with.
	 * Uses a copy of the node's SNMP connection with the given timeout and
	 * retries. If found sets the following members on the node object. <br>
	 * <ul>
	 * <li>SnmpAgent
	 * <li>SnmpAgent.Version
	 * <li>SnmpAgent.Build
	 * </ul>
	 * 
	 * Requires the SnmpService to be active i.e. not null.
	 * 
	 * @throws SNMPException
	 *             on error.
	 */
	public void detect(int timeout, int retries) throws SNMPException {

		// Reset SnmpAgent field in the node.

		_node.setAgent(null);

		if (_snmpService == null) {
			return;
		}
		logger.debug("Getting information from SSM agent");
		// A copy is used so that this timeout and retry count apply only to this probe, and the
		// node's own connection keeps its settings.
		SNMPConnection connection = _node.getSNMPConnection().copy();
		connection.setTimeout(timeout);
		connection.setRetries(retries);

		// Get the version string and and build number if we found the agent.

		Agent information = getAgentInformation(connection);

		_node.setAgent(information);
	}
	
	/**
	 * Unlike the timed variant, this uses the node's connection as it is and also fills in the
	 * architecture.
	 */
	public void detect() throws SNMPException {

		// Reset SnmpAgent field in the node.

		_node.setAgent(null);

		if (_snmpService == null) {
			return;
		}
		logger.debug("Getting information from SSM agent");
		Agent information = getAgentInformation(_node.getSNMPConnection());


		_node.setAgent(information);
		
		// The architecture is set only when it is missing or UNKNOWN, so a platform found through
		// remote access is kept.
		if (_node.getArch()==null || _node.getArch().equals(Arch.UNKNOWN)) {
			_node.setArch(getArchInformation(_node.getSNMPConnection()));
		}
	}


	/**
	 * Gets the agent platform information from the agent over snmp..
	 */
	public Arch getArchInformation(SNMPConnection snmpCon) throws SNMPException {
		logger.debug("Getting agent version..");

		VarbindList vbl = new VarbindList();
		vbl.add(new Varbind(_AGENT_PLATFORM_OID, null));
		vbl.add(new Varbind(_SYSDESCR, null));

		// snmpGet fills the values into vbl, which is then read back in the order the bindings
		// were added: platform first, then the description.
		_snmpService.snmpGet(_node.getIPAddress(), snmpCon, vbl);

		VarbindList.Iterator iter = vbl.iterator();

		// Get platform specified in the mib.solPlatform.
		
		long platform = iter.next().getAsnValue().getVal().intValue();
		// Get the system description.
		
		String sysdescr = iter.next().getAsnValue().getOctStrAsString();
		
		// The description refines only some platform codes, and unlisted codes give UNKNOWN. With
		// code 2, "x86_64" gives LINUX_X86_64 and "i686" gives LINUX_X86. Anything else gives
		// LINUX_PPC. x86_64 is tested first.
		switch ((int)platform) {
			case 1:
				return Arch.UNKNOWN;
			case 2:
				if (sysdescr.matches(".*x86_64.*"))
					return Arch.LINUX_X86_64;
				else if (sysdescr.matches(".*i\\d86.*"))
					return Arch.LINUX_X86;
				else return Arch.LINUX_PPC;
			case 3:
				if (sysdescr.contains("i86"))
					return Arch.SOLARIS_X86;
				else return Arch.SOLARIS_SPARC;
			case 4:
				return Arch.AIX;
			case 5:
				if (sysdescr.contains("ia64"))
					return Arch.HPUX_IA64;
				else return Arch.HPUX_PARISC;
			case 6:
				return Arch.WINNT;
			case 7:
				return Arch.WINNT;
			case 8:
				return Arch.WINNT;
			case 9:
				return Arch.WINNT;
			case 10:
				return Arch.WINNT;
			case 11:
				return Arch.WINNT;
			case 12:
				return Arch.TRU64;
			case 13:
				return Arch.UNKNOWN;
			case 14:
				return Arch.WINNT;
			case 15:
				return Arch.WINNT;
			default:
				return Arch.UNKNOWN;
		}
	}

	/**
	 * Pings for an agent.
	 */
	public boolean pingAgent()throws SNMPException {
		
		ObjectId sysObjID = new ObjectId(".1.3.6.1.2.1.1.2.0");
		ObjectId oid = new ObjectId(".1.3.6.1.4.1.1977.1.6.1279.1");

		// Request the system object id.

		VarbindList vbl = new VarbindList();
		vbl.add(new Varbind(sysObjID, null));

		_snmpService.snmpGet(_node.getIPAddress(), _node.getSNMPConnection(), vbl);

		VarbindList.Iterator iter = vbl.iterator();

		// Check if we got the system object id from the device.

		AsnValue objidAsn = iter.next().getAsnValue();
		// A missing or non-OID value returns false instead of throwing. Only an exact match counts
		// as the agent.
		if (objidAsn != null && objidAsn.getObjid() != null) {

			// The system object id identifies the agent.

			if (objidAsn.getObjid().equals(oid)) {
				logger.debug("Found an agent on the node using SNMP.");
				return true;
			}
		}

		return false;
	}

	/**
	 * Gets the agent information from the agent over snmp..
	 */
	private Agent getAgentInformation(SNMPConnection snmpCon) throws SNMPException {
		// A null connection fails here before any request is built.
		if (snmpCon == null) {
			throw new SNMPException();
		}
		
		Agent agent = new Agent();
		
		// Update version and build number from SSM itself.
		logger.debug("Getting agent version..");

		VarbindList vbl = new VarbindList();
		vbl.add(new Varbind(_AGENT_VERSION_OID, null));
		vbl.add(new Varbind(_AGENT_BUILD_OID, null));

		_snmpService.snmpGet(_node.getIPAddress(), snmpCon, vbl);

		VarbindList.Iterator iter = vbl.iterator();

		// Get version and patch level.
		String svalue = iter.next().getAsnValue().getOctStrAsString();

		// Split the version into it's components. (third-level version is the
		// patch level number)

		String[] splitString = svalue.split("\\.");

		String rev = String.format("%02d.%02d.%02d.000", Integer.parseInt(splitString[0]), Integer
				.parseInt(splitString[1]), Integer.parseInt(splitString[2]));
		agent.setVersionString(rev);


		// Get build number.

		int buildNumber = Integer.valueOf(iter.next().getAsnValue().getOctStrAsString());
		agent.setBuildNumber(buildNumber);

		return agent;
	}
}
