package com.velvedex.smconfig.itm.ssm;

import com.velvedex.smconfig.itm.core.ArchDetector;
import com.velvedex.smconfig.itm.services.remoteaccess.IRemoteAccessService;
import com.velvedex.smconfig.itm.services.remoteaccess.RemoteAccessAuthenticationFailure;
import com.velvedex.smconfig.itm.services.remoteaccess.RemoteAccessException;
import com.velvedex.smconfig.itm.services.snmp.ISNMPService;
import com.velvedex.smconfig.itm.services.snmp.SNMPException;
import com.velvedex.smconfig.itm.task.ManagementException;
import com.velvedex.smconfig.itm.task.SSMErrorIdentifier;

/**
 * Provides SSM node update functionality such as detecting the SSM agent,
 * its version and build number, and detecting the host architecture.
 * 
 */
public class SSMNodeUpdater {

	protected SSMNode _node;

	private IRemoteAccessService _raService;

	private ISNMPService _snmpService;

	/**
	 * Constructs an updater object to update the given node using the
	 * specified remote access and SNMP services.
	 * 
	 * Either raService or snmpService can be null if they should not be used to
	 * update the node.
	 * 
	 * @param node
	 *            The node to update.
	 * @param raService
	 *            The remote access services to update with.
	 * @param snmpService
	 *            The SNMP services to update with.
	 */
	public SSMNodeUpdater(SSMNode node, IRemoteAccessService raService, ISNMPService snmpService) {

		_node = node;
		_raService = raService;
		_snmpService = snmpService;
	}

	/**
	 * Updates the node specified in the constructor. Detects various properties
	 * of the node such as the platform, the SSM agent version, etc. and sets the
	 * appropriate fields in the node.
	 * 
	 * @throws ManagementException
	 *             On error.
	 */
	public void updateNode() throws ManagementException {

		// The platform is detected first. A remote access failure throws before SSM detection is
		// attempted.
		try {

			// Detect the platform. (uses the remote access service
			// if it is available)

			detectPlatform();

			// Detect SSM. (uses SNMP
			// if it is available)

			detectSSM();
		} catch (RemoteAccessAuthenticationFailure e) {
			throw ManagementException.createAuthenticationFailure(_node, e);

		} catch (RemoteAccessException e) {
			throw ManagementException.createRemoteAccessFailure(_node, e);

		} catch (SNMPException e) {
			// Every SNMP failure, including a timeout, is reported as SSM not running.
			throw new ManagementException(SSMErrorIdentifier.P_SSM_NOT_RUNNING, "", e);
		}

	}

	/**
	 * @throws RemoteAccessAuthenticationFailure 
	 * @throws RemoteAccessException 
	 */
	public void detectPlatform() throws RemoteAccessException, RemoteAccessAuthenticationFailure {
		// A null service skips platform detection without any error.
		if (_raService != null) {
			// Detect platform using the remote access service
			new ArchDetector(_node, _raService).detectPlatform();
		}
	}

	/**
	 * Detect the presence of SSM on a node and sets the agent field in the
	 * node-object if found.
	 * 
	 * Requires that the SNMP service was active during construction of this
	 * object.
	 * 
	 * @throws SNMPException
	 * <br>
	 *             If an error occurs.
	 */
	public void detectSSM() throws SNMPException {
		// Without SNMP the node's agent field is left as it was, because the detector, which would
		// reset it, is never created.
		if (_snmpService == null) {
			return;
		}

		try {

			new SSMProductDetector(_node, _snmpService).detect();
		} catch (SNMPException e) {
			// The agent is cleared before rethrowing, so a failed detection never leaves an
			// earlier agent on the node.
			_node.setAgent(null);
			throw e;
		}
	}
	
	/**
	 * Set the current node this updater should work with.
	 *  
	 * @param ssmNode The node to work with.
	 */
	public void setNode(SSMNode ssmNode) {
		_node = ssmNode;
	}

}
