/*
 * Base for every deployment task built from a KDYCommand. generateTask chooses the subclass from
 * the command type, and run wraps the subclass's delegateRun. Whatever happens in delegateRun ends
 * up in the shared KDYTaskResult: a message ID and parameters on failure, or the subclass's
 * getKDYMessageID on success. Two helpers are shared by subclasses: convertProperties turns
 * property arrays into ordered maps, and decryptCreds decodes credential passwords in place.
 */
package com.velvedex.smconfig.itm.task;

import candle.kjr.util.CRYPTO;

import com.ibm.tivoli.encoding.kdyman.CommandType;
import com.ibm.tivoli.encoding.kdyman.Credentials;
import com.ibm.tivoli.encoding.kdyman.KDYCommand;
import com.ibm.tivoli.encoding.kdyman.KDYTaskResult;
import com.ibm.tivoli.encoding.kdyman.ManageProperty;

import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class Task {
	
	private static final Log logger = LogFactory.getLog(Task.class);
	
	public static Task generateTask(KDYCommand command) {
    Task task = null;
    logger.info("Task type: " + command.type);
		// Any command type without a case here gets a DefaultTask rather than null, so the
		// assignment after the switch always has a task to write to.
		switch(command.type) {
      /**
       * Operating System Tasks
       */
      case OSINSTALL:
        logger.debug("OSInstallTask is [" + command.taskid + " " + command.osInst + "]");
        task = new OSInstallTask(command);
        break;
        
      case CHECKPREREQ:
        logger.debug("CheckPrereqTask is [" + command.taskid + " " + command.checkPrereq + "]");
        task = new CheckPrereqTask(command);
        break;

      /**
       * SSM Tasks
       */
      case SSMINSTALL:
        logger.debug("SSMInstallTask is [" + command.taskid + " " + command.ssmInst + "]");
        task = new SSMInstallTask(command);
        break;
        
      case SSMUNINSTALL:
        logger.debug("SSMUnInstallTask is [" + command.taskid + " " + command.ssmUninst + "]");
        task = new SSMUninstallTask(command);
        break;
        
      case SSMCONFIGURE:
        logger.debug("SSMConfigureTask is [" + command.taskid + " " + command.ssmConfig + "]");
        task = new SSMConfigureTask(command);
        break;

      case SSMMANAGE:
        logger.debug("SSMManageTask is [" + command.taskid + " " + command.ssmManage + "]");
        task = new SSMManageTask(command);
        break;
        
      case SSMSTART:
        logger.debug("SSMStartTask is [" + command.taskid + " " + command.ssmStart + "]");
        task = new SSMStartTask(command);
        break;
        
      case SSMSTOP:
        logger.debug("SSMStopTask is [" + command.taskid + " " + command.ssmStop + "]");
        task = new SSMStopTask(command);
        break;
        
      case SSMRESTART:
        logger.debug("SSMRestartTask is [" + command.taskid + " " + command.ssmRestart + "]");
        task = new SSMRestartTask(command);
        break;
        
      case SSMADDPATCH:
        logger.debug("SSMAddPatchTask is [" + command.taskid + " " + command.ssmAddPatch + "]");
        task = new SSMAddPatchTask(command);
        break;
        
      case SSMREMOVEPATCH:
        logger.debug("SSMRemovePatchTask is [" + command.taskid + " " + command.ssmRemPatch + "]");
        task = new SSMRemovePatchTask(command);
        break;
        
      default:
        task = new DefaultTask(command);
        break;
		}
		 
		// The constructor always sets the task type to OSINSTALL, so this line is what records the
		// command's real type.
		task._message.task = command.type;
		return task;
	}
	
	/**
	 * The single result object written by both run and the subclass's delegateRun (for example
	 * platform and version) and returned by getTaskResult.
	 */
	public KDYTaskResult _message = new KDYTaskResult();

	public String _taskId = null;

	public String _address = null;
	
	public Task(String taskid, String address) {
	  this._taskId = taskid;
	  this._address = address;
	  this._message.taskid = taskid;
	  this._message.address = address;
    this._message.task = CommandType.OSINSTALL;
	}

	public abstract String getKDYMessageID(); 
	
	public KDYTaskResult getTaskResult() {
	  return _message;
	}

	/**
	 * Never throws: every failure is logged, recorded in the result, and ends the method early, so
	 * the success message ID is set only when delegateRun completes. The catch order matters,
	 * because Throwable would otherwise absorb the two specific cases.
	 */
	public void run() {
	  try {
	    delegateRun();
	  } catch (ManagementException e) {
      logger.error("Task failure : " + e.getErrorID().toString() + 
		    " on host " + _message.address, e);
      getTaskResult().msgid = e.getErrorID().toString();
      // Parameters are copied only when the exception carries values; otherwise paramcount and
      // params keep whatever the result already held.
      if (e.getParamValues() != null && e.getParamValues().size() > 0) {
        getTaskResult().paramcount = e.getParamValues().size();
        getTaskResult().params = new String[e.getParamValues().size()];
        e.getParamValues().toArray(getTaskResult().params);
      }
      return;
	  } catch (UnknownHostException e) {
      logger.error("Task failure : " + ManagementErrorIdentifier.G_INVALID_HOST.toString() + 
          " on host " + this._message.address, e);
      getTaskResult().msgid = ManagementErrorIdentifier.G_INVALID_HOST.toString();
      // The single parameter is the target address, not the exception text.
      getTaskResult().paramcount = 1;
      getTaskResult().params = new String[1];
      getTaskResult().params[0] = this._message.address;
      return;
	  } catch (Throwable e) {
      logger.error(ManagementErrorIdentifier.G_UNKNOWN_ERROR.toString(), e);
      getTaskResult().msgid = ManagementErrorIdentifier.G_UNKNOWN_ERROR.toString();
      getTaskResult().paramcount = 1;
      getTaskResult().params = new String[1];
      // For unexpected failures the only parameter is e.toString(), which holds the exception
      // class name and its message.
      getTaskResult().params[0] = e.toString();
      return;		  
	  }
	  
	  // A null or blank message ID is logged as fatal and msgid is left unchanged, so the result
	  // reports no message for that success.
	  if (getKDYMessageID() == null || getKDYMessageID().trim().length() == 0) {
	    logger.fatal(ManagementErrorIdentifier.G_UNKNOWN_ERROR.toString() + ":" + "GetKDYMessageID() should never be null or blank!");
	  } else {
      getTaskResult().msgid = getKDYMessageID().toString();
	  }
	  
	  return;
	}

	public abstract void delegateRun() throws Exception;
	
	/**
	 * Insertion order follows the array; a repeated name keeps its last value, and a null array
	 * yields an empty map.
	 */
	public Map<String,String> convertProperties(ManageProperty[] properties) {
    Map<String,String> opts = new LinkedHashMap<String,String>();
    if (properties != null) {
      for (ManageProperty property : properties) {
        opts.put(property.name, property.value);
      }
    }
    return opts;
  }
	
	public void decryptCreds(Credentials credentials) throws ManagementException {
    try {
      // Only runs when encpass is set; null or empty fields are skipped, and decoded bytes are
      // read as UTF-8 and written back into the same object. Any exception, including a null
      // credentials object, becomes G_BAD_PARAMS carrying the exception text.
      if (credentials.encpass) {
        if (credentials.password != null && credentials.password.length() > 0) {
          credentials.password = new String(CRYPTO.decrypt(credentials.password), "UTF-8");
        }
        if (credentials.keypassword != null && credentials.keypassword.length() > 0) {
          credentials.keypassword = new String(CRYPTO.decrypt(credentials.keypassword), "UTF-8");
        }
      }
    } catch (Exception e) {
      logger.error(ManagementErrorIdentifier.G_BAD_PARAMS.toString(), e);
      throw new ManagementException(ManagementErrorIdentifier.G_BAD_PARAMS, e.toString());
    }
	}
	
	public String getTaskId() {
	  return _taskId;
	}

	public String getAddress() {
    return _address;
  }

}
