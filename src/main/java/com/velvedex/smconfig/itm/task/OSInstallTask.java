/*
 * Deploys an OS agent to one remote node, optionally running a prerequisite check first.
 * delegateRun decrypts the node credentials and scans their properties for the two check flags.
 * When the check is requested, it sends a copy of the install parameters, with one extra bundle
 * property, to a prerequisite client. It then attempts node creation unless the check failed
 * without the ignore flag. One map is shared by both client calls; after each call, successful or
 * not, its platform, version and product entries are copied into the inherited _message, and
 * client failures are rethrown as ManagementException keyed by the failure's own error ID.
 */
package com.velvedex.smconfig.itm.task;

import com.ibm.tivoli.encoding.kdyman.CheckPrereqCommand;
import com.ibm.tivoli.encoding.kdyman.CheckPrereqParameters;
import com.ibm.tivoli.encoding.kdyman.KDYCommand;
import com.ibm.tivoli.encoding.kdyman.ManageProperty;
import com.ibm.tivoli.encoding.kdyman.OSInstallCommand;
import com.ibm.tivoli.itm.checkprereq.remote.CheckPrereqClient;
import com.ibm.tivoli.itm.checkprereq.remote.CheckPrereqException;
import com.ibm.tivoli.itm.install.remote.CreateNodeClient;
import com.ibm.tivoli.itm.install.remote.CreateNodeException;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task for OS install
 *
 */
public class OSInstallTask extends Task {
	
	/**
	 * Property names are matched case-insensitively in delegateRun; the ignore flag only has an
	 * effect when the check flag is also set.
	 */
	private static final String IGNOREPREREQCHECK = "IGNOREPREREQCHECK";
	private static final String EXECPREREQCHECK = "EXECPREREQCHECK";
	private static final Log logger =  LogFactory.getLog(OSInstallTask.class);
	
	/**
	 * Install command taken from the KDYCommand; its node supplies the address, credentials and
	 * flag properties, and the whole command is what node creation receives.
	 */
	OSInstallCommand _command;
	String _taskid = null;
	
	public OSInstallTask(KDYCommand kdycommand) {
		super(kdycommand.taskid, kdycommand.osInst.node.address);
		_command = kdycommand.osInst;
		_taskid = kdycommand.taskid;
	}
	
	
    /**
     * Always reports the KDY2065I identifier, whatever error ID a failed run raised.
     */
    public String getKDYMessageID() {
    	
    	return OSInstallErrorIdentifier.KDY2065I.toString();
    }
	
    /**
     * This is the method that gets called by Task object to run the agent deployment
     * with optional prerequisite checking
     */
	public void delegateRun() throws Exception {
		
		logger.info("Starting OS install task on host " + _command.node.address + " for transaction=[" + _message.taskid + "]");
		logger.info("Decrypting credentials for host " + _command.node.address + " for transaction=[" + _message.taskid + "]");
		// Runs before the credential properties are scanned and before the node is handed to
		// either client.
		decryptCreds(_command.node.credentials);

		// Shared by the prerequisite and node-creation calls: it starts with only the product
		// entry, and platform and version stay null in _message unless a client puts them.
		HashMap map = new HashMap();
		map.put("product", "ITM");
		
		boolean prereq = false;
		boolean ignore = false;
		
		ManageProperty[] props = _command.node.credentials.properties;
		// The loop is bounded by propcount, not props.length, so propcount must not exceed the
		// array length. A flag is set by TRUE, T, Y or YES in any case, and once set no later
		// property clears it; EXECPREREQCHECK=yes turns prereq on, while =1 or =false leaves it
		// off.
		for (int i = 0; i < _command.node.credentials.propcount; i++) {
			String prop = props[i].name;
			String value = props[i].value;
			if (prop.equalsIgnoreCase(EXECPREREQCHECK)) {
				if (value.equalsIgnoreCase("TRUE") || 
					value.equalsIgnoreCase("T") || 
					value.equalsIgnoreCase("Y") || 
					value.equalsIgnoreCase("YES")) {
					prereq = true;
				}
			}
			if (prop.equalsIgnoreCase(IGNOREPREREQCHECK)) {
				if (value.equalsIgnoreCase("TRUE") || 
					value.equalsIgnoreCase("T") || 
					value.equalsIgnoreCase("Y") || 
					value.equalsIgnoreCase("YES")) {
					ignore = true;
				}
			}
		}
		if (prereq) {
			logger.info("The user has selected to perform prerequisite checking prior to deploying the OS agent for transaction [" + _message.taskid + "] on host [" + _command.node.address + "]");

			try {
				CheckPrereqClient client = new CheckPrereqClient();
				CheckPrereqCommand prereqcommand = new CheckPrereqCommand();
				prereqcommand.archCount = _command.archCount;
				prereqcommand.arches = _command.arches;
				prereqcommand.node = _command.node;
				prereqcommand.params = new CheckPrereqParameters();
				// The array gets one extra slot: with propcount 3, indexes 0 to 2 receive new
				// copies of the originals and index 3 the bundle entry, so _command.params is not
				// changed. The node and arch array are shared by reference.
				prereqcommand.params.propcount = _command.params.propcount + 1;
				ManageProperty[] tempprops = new ManageProperty[_command.params.propcount + 1];
				for(int i = 0; i < _command.params.propcount; i++) {
					ManageProperty pp = new ManageProperty();
					pp.name = _command.params.properties[i].name;
					pp.value = _command.params.properties[i].value;
					tempprops[i] = pp;
				}
				ManageProperty pp = new ManageProperty();
				pp.name = "KDY." + "KDY" + ".PREREQ_BUNDLES";
				pp.value = "ITM";
				tempprops[_command.params.propcount] = pp;
				prereqcommand.params.properties = tempprops;

				//run check prereq task
				client.run(_taskid, prereqcommand, map);
				
				_message.platform = (String)map.get("platform");
				_message.version = (String)map.get("version");
				_message.product = (String)map.get("product");
				
				logger.debug("Command complete for transaction=[" + _message.taskid + "] for host=[" + _command.node.address + "]. version [" + _message.version + "] for platform [" + _message.platform + "] for platform [" + _message.platform + "] and product [" + _message.product + "]");

			} catch (CreateNodeException cne) {
				
				_message.platform = (String)map.get("platform");
				_message.version = (String)map.get("version");
				_message.product = (String)map.get("product");
				
				logger.debug("Prereq Checking failed for transaction=[" + _message.taskid + "] for host=[" + _command.node.address + "]. version [" + _message.version + "] for platform [" + _message.platform + "] for platform [" + _message.platform + "] and product [" + _message.product + "]");
				
				// With the ignore flag the failure is only logged and control falls through to
				// node creation; otherwise the original error ID and parameter values go into the
				// ManagementException and nothing is installed.
				if (!ignore) {
					//fail unless the user chose to ignore the prereq check result
					OSInstallErrorIdentifier errorId = new OSInstallErrorIdentifier(cne.getErrorID().toString());
					throw new ManagementException(errorId, cne.getParamValues());
				}else {
					logger.info("The user has selected to perform the deploy the OS agent and ignore the results of the prereq check for transaction [" + _message.taskid + "] on host [" + _command.node.address + "]");
				}
			} catch (CheckPrereqException cpe) {

				_message.platform = (String)map.get("platform");
				_message.version = (String)map.get("version");
				_message.product = (String)map.get("product");
				
				logger.debug("Prereq Checking failed for transaction=[" + _message.taskid + "] for host=[" + _command.node.address + "]. version [" + _message.version + "] for platform [" + _message.platform + "] for platform [" + _message.platform + "] and product [" + _message.product + "]");

				// Same handling as the branch above, for the prerequisite client's own exception
				// type; any other exception from client.run propagates unchanged.
				if (!ignore) {
					//fail unless the user chose to ignore the prereq check result
					OSInstallErrorIdentifier errorId = new OSInstallErrorIdentifier(cpe.getErrorID().toString());
					throw new ManagementException(errorId, cpe.getParamValues());
				}else {
					logger.info("The user has selected to perform the deploy the OS agent and ignore the results of the prereq check for transaction [" + _message.taskid + "] on host [" + _command.node.address + "]");
				}
			}

		}
		
		try {
			// Receives the original command, not the prerequisite copy, so the added bundle
			// property is not passed on. The map still holds whatever the prerequisite call wrote.
			CreateNodeClient.runCreateNode(_taskid, _command, map);
			
			_message.platform = (String)map.get("platform");
			_message.version = (String)map.get("version");
			_message.product = (String)map.get("product");
			
			logger.debug("Command complete for transaction=[" + _message.taskid + "] for host=[" + _command.node.address + "]. version [" + _message.version + "] for platform [" + _message.platform + "] for platform [" + _message.platform + "] and product [" + _message.product + "]");

		} catch (CreateNodeException cne) {
			_message.platform = (String)map.get("platform");
			_message.version = (String)map.get("version");
			_message.product = (String)map.get("product");
			logger.debug("Command failed for transaction=[" + _message.taskid + "] for host=[" + _command.node.address + "]. version [" + _message.version + "] for platform [" + _message.platform + "] for platform [" + _message.platform + "] and product [" + _message.product + "]");
			
			//throw error
			OSInstallErrorIdentifier errorId = new OSInstallErrorIdentifier(cne.getErrorID().toString());
			throw new ManagementException(errorId, cne.getParamValues());
		}
		
		logger.info("Finishing OS install task for transaction [" + _message.taskid + "] on host [" + _command.node.address + "]");
		
	}
}
