/*
 * Task that does no remote work: delegateRun only logs, sleeps five seconds and logs again, and
 * the command is held for get and set.
 */
package com.velvedex.smconfig.itm.task;

import com.ibm.tivoli.encoding.kdyman.KDYCommand;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultTask extends Task {
	
	private final static Log logger = LogFactory.getLog(DefaultTask.class);
	
	KDYCommand _command;
	private static long times = 0;
	public static boolean diffAddr = true;
	
	public String getKDYMessageID() {
		return "KDY3901I";
	}

	
	public DefaultTask(KDYCommand command) {
		super(command.taskid, diffAddr ? "192.168.68." + (times++) : "192.168.68.1");
		_command = command;
	}
	
	@Override
	public void delegateRun() throws Exception {
		logger.info("Default task started");
		
		Thread.sleep(5000);
		
		logger.info("Default task stopped");
	}

	public KDYCommand getCommand() {
		return _command;
	}

	public void setCommand(KDYCommand command) {
		_command = command;
	}
	
}
