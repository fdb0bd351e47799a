package com.velvedex.smconfig.itm.server;

import com.velvedex.smconfig.itm.task.InitValues;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Starts the manage server: loads the settings file named by the first argument into InitValues,
 * then runs the server until it is stopped or times out.
 */
public class ManageServerMain {

	private static final Log logger = LogFactory.getLog(ManageServerMain.class);

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: ManageServerMain <settings file>");
			System.exit(2);
		}
		Properties config = new Properties();
		try (InputStream in = new FileInputStream(args[0])) {
			config.load(in);
		}
		InitValues.getInstance().setConfig(config);

		IManageServer.ServerResult result = new ManageServerImpl().run();
		logger.info("Manage server ended with " + result);
		System.exit(result == IManageServer.ServerResult.BIND_PORT_FAILURE ? 1 : 0);
	}
}
