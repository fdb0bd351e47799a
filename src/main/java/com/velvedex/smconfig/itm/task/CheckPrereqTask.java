/*
 * Runs a prerequisite check on one remote node as a task. The constructor keys the task by the
 * command's task id and node address and keeps the check-prereq part of the command. delegateRun
 * decrypts the node credentials, passes a result map to a CheckPrereqClient, and copies the
 * platform, version and product that the client left in that map onto the task's message. That
 * copy happens whether the client succeeds or fails, and both remote exception types are rethrown
 * as ManagementException.
 */
package com.velvedex.smconfig.itm.task;

import com.ibm.tivoli.encoding.kdyman.CheckPrereqCommand;
import com.ibm.tivoli.encoding.kdyman.KDYCommand;
import com.ibm.tivoli.itm.checkprereq.remote.CheckPrereqClient;
import com.ibm.tivoli.itm.checkprereq.remote.CheckPrereqException;
import com.ibm.tivoli.itm.install.remote.CreateNodeException;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CheckPrereqTask extends Task
{
	private final static Log logger = LogFactory.getLog(CheckPrereqTask.class);
  CheckPrereqCommand _command = null;
  String _taskid = null;
  public CheckPrereqTask(KDYCommand command)
  {
    super(command.taskid, command.checkPrereq.node.address);
    // Only the checkPrereq section is kept. The task id is stored separately because delegateRun
    // passes it to the client.
    _command = command.checkPrereq;
    _taskid = command.taskid;
  }
  public String getKDYMessageID()
  {
    return OSInstallErrorIdentifier.KDY4001I.toString();
  }
  public void delegateRun() throws Exception
  {
  	this.logger.info("Starting check prereq task on host " + _command.node.address + " for transaction=[" + _message.taskid + "]");
  	String target = _command.node.address;
    this.logger.info("Decrypting credentials for host " + target + " for transaction=[" + _message.taskid + "]");
    decryptCreds(_command.node.credentials);
    // The map is the only channel back from the client. product is preset to ITM so it survives if
    // the client never writes it, while platform and version come back null unless the client sets
    // them.
    HashMap returnData = new HashMap();
  	returnData.put("product", "ITM");
    CheckPrereqClient client = new CheckPrereqClient();
    try
    {
      client.run(_taskid, _command, returnData);
      _message.platform = (String)returnData.get("platform");
      _message.version = (String)returnData.get("version");
      _message.product = (String)returnData.get("product");
      this.logger.debug("Command complete for transaction=[" + _message.taskid + "] for host=[" + target + "]. version [" + _message.version + "] for platform [" + _message.platform + "] for platform [" + _message.platform + "] and product [" + _message.product + "]");
    }
    catch (CreateNodeException cne)
    {
      // Copied before rethrowing so the message still reports whatever the client stored before it
      // failed.
      _message.platform = (String)returnData.get("platform");
      _message.version = (String)returnData.get("version");
      _message.product = (String)returnData.get("product");
      this.logger.debug("Command failed for transaction=[" + _message.taskid + "] for host=[" + target + "]. version [" + _message.version + "] for platform [" + _message.platform + "] for platform [" + _message.platform + "] and product [" + _message.product + "]");      
    	// The remote error id is turned into a string and rewrapped with the client's parameter
    	// list, so callers see only ManagementException.
    	throw new ManagementException(new OSInstallErrorIdentifier(cne.getErrorID().toString()), cne.getParamValues());
    }
    catch (CheckPrereqException cpe)
    {
      _message.platform = (String)returnData.get("platform");
      _message.version = (String)returnData.get("version");
      _message.product = (String)returnData.get("product");
      this.logger.debug("Command failed for transaction=[" + _message.taskid + "] for host=[" + target + "]. version [" + _message.version + "] for platform [" + _message.platform + "] for platform [" + _message.platform + "] and product [" + _message.product + "]");
      throw new ManagementException(new OSInstallErrorIdentifier(cpe.getErrorID().toString()), cpe.getParamValues());
    }
    this.logger.info("Finishing check prereq task for transaction [" + _message.taskid + "] on host [" + target + "]");
  }
}
