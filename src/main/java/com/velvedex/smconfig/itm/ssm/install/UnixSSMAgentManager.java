package com.velvedex.smconfig.itm.ssm.install;

import com.ibm.tivoli.itm.install.bundle.AgentBundleDescriptor;
import com.velvedex.smconfig.itm.core.Arch;
import com.velvedex.smconfig.itm.install.InstallAgentManager;
import com.velvedex.smconfig.itm.install.InstallParameters;
import com.velvedex.smconfig.itm.services.remoteaccess.ExecuteResponse;
import com.velvedex.smconfig.itm.services.remoteaccess.IRemoteAccessService;
import com.velvedex.smconfig.itm.services.remoteaccess.RemoteAccessAuthenticationFailure;
import com.velvedex.smconfig.itm.services.remoteaccess.RemoteAccessException;
import com.velvedex.smconfig.itm.services.remoteaccess.RemoteSessionID;
import com.velvedex.smconfig.itm.ssm.SSMNode;
import com.velvedex.smconfig.itm.task.ManagementErrorIdentifier;
import com.velvedex.smconfig.itm.task.ManagementException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Class UnixSSMAgentManager.
 */
public class UnixSSMAgentManager extends InstallAgentManager {

	// If we have SSM version >= 4, it will impact how we behave
	// (the uninstall script is named differently).
	
    /** The Constant logger. */
    private static final Log logger = LogFactory.getLog(UnixSSMAgentManager.class);
    
    /** The SSM log. */
    private static final String SSM_LOG = "install.log";

    /** Key required to process Installations of SSM version 3. */
    private static final String MAGIC_V3_LICENSE = "<V3_LICENSE_KEY>";

    /** The Constant DEFAULT_V3_UNINSTALL_KEY. */
    private static final String DEFAULT_V3_UNINSTALL_KEY = "/bin/remove-nco_m_ssmagent";

    /** The Constant DEFAULT_V4_UNINSTALL_KEY. */
    private static final String DEFAULT_V4_UNINSTALL_KEY = "/bin/remove-ssmagent";

    /** The default install directory. */
    public static final String DEFAULT_DIR = "/opt/netcool/ssm";

    /**
     * Instantiates a new unix ssm agent manager.
     *
     * @param node the node
     * @param access the access
     */
    public UnixSSMAgentManager(SSMNode node, 
            IRemoteAccessService access) {
        super(node, access);
    }

	
	/** Get install parameters.
	 *
	 * @param instParams the instParams
	 * @param bundToInstall the bundle to install
	 * @return the command line parameters for the installer
	 */
	protected String getInstallParams(SSMInstallParameters instParams, AgentBundleDescriptor bundToInstall) {
		String params = instParams.generateCLIParameters();

		// check what version of the SSM is available
		// we need to provide License key if we are installing SSM v3,
		// but we should NOT use it otherwise.
		if (compareVersions(bundToInstall.getVersion(), V4VERSION) < 0) {
			// The license key is appended only for bundles older than V4VERSION. Version 4 and
			// later get no --License argument.
			params = params + " --License="
					+ UnixSSMAgentManager.MAGIC_V3_LICENSE;
		}

		return params;
	}

    /** Checks whether the SSM on the target is version 4 or later.
    *
    * @param session the remote session
    * @param installPath where the SSM is installed
    * @return true for SSM v4 or later
    * @throws RemoteAccessException
    */
   private boolean isSSMGreaterv4(RemoteSessionID session,
		   							String installPath)
           throws RemoteAccessException {

	   logger.debug("Checking if SSMv4 is installed on the target...");
       // When an agent is known, its version decides. Otherwise the presence of the v4-only
       // remove-ssmagent script under the install path decides, and its absence means v3.
       if (_node.getAgent() != null) {
           // we have a version to see if it's v4.x or later
           return (compareVersions(
                                       _node.getAgent().getVersion(),
                                       InstallAgentManager.V4VERSION) >= 0)
                   ? true
                   : false;
       }
    
       // Check for the v4 specific uninstall script
       if (_remoteAccessService.remotePathExists(session, installPath + DEFAULT_V4_UNINSTALL_KEY) ) {
           return true;
       }
       return false;
   }

	/**
	 * Uninstall ssm agent.
	 *
	 * @param bundToUninstall the bundle to uninstall
	 * @param installPath where the SSM is installed
	 * @throws ManagementException the management exception
	 */
	@Override
	public void uninstall(AgentBundleDescriptor bundToUninstall, String installPath)
			throws ManagementException {

		String iPath;
		RemoteSessionID session = null;

		// install dir
		if (installPath == null || installPath.length() == 0) {
			iPath = DEFAULT_DIR;
		} else {
			iPath = installPath;
		}

		try {
			session = _remoteAccessService.remoteLoginSetup(_node
					.getIPAddress(), _node.getCredentials());

			// check if the install directory is there
			if (!_remoteAccessService.remotePathExists(session, iPath)) {
				throw new ManagementException(
						ManagementErrorIdentifier.U_MISSING_INSTALL_DIR,
						new String[] { iPath });

			}
			String agentUninstallExecutable;
			// For example, "/opt/netcool/ssm" gives "/opt/netcool/ssm/bin/remove-ssmagent" for v4
			// and "/opt/netcool/ssm/bin/remove-nco_m_ssmagent" for v3.
			if (isSSMGreaterv4(session, iPath)) { // 4.x
				agentUninstallExecutable = iPath + DEFAULT_V4_UNINSTALL_KEY;
			} else {

				agentUninstallExecutable = iPath + DEFAULT_V3_UNINSTALL_KEY;
			}

			// The finally block deletes install.log from the remote temp dir whether the uninstall
			// script succeeded or failed. A RemoteAccessException from that delete is mapped by
			// the outer catch.
			try {
				logger.debug("Executing command " + agentUninstallExecutable);
				// blocking call
				ExecuteResponse response = _remoteAccessService
				.remoteLoginExecute(session, agentUninstallExecutable);
				// check its exit status
				if (response.getReturnCode() != 0) {
					throw new ManagementException(
							ManagementErrorIdentifier.G_REMOTE_PROCESS_NONZERO,
							new String[] { agentUninstallExecutable,
									Integer.toString(response.getReturnCode()) });
				}

			} finally {
				// cleanup, remove log file
				_remoteAccessService.remoteLoginDelete(session, 
	                    _remoteAccessService.getRemoteTempDir(session)+
	            		"/"+SSM_LOG, false, true);
			}
		} catch (RemoteAccessAuthenticationFailure e) {
			logger.error("Remote authentication exception during install", e);
			throw ManagementException.createAuthenticationFailure(_node, e);
		} catch (RemoteAccessException e) {
			logger.error("Remote access exception during install", e);
			throw new ManagementException(e.toErrorIdentifier(),
					"Remote access failure: " + e.getLocalizedMessage(), e);
		} 
		finally {
			// Teardown runs only when login setup returned a session.
			if (session != null) {
				_remoteAccessService.remoteLoginTeardown(session);
			}
         
		}
	}

	/**
	 * Start installed agent.
	 *
	 * @param installPath where the SSM is installed
	 * @throws ManagementException the management exception
	 */
	@Override
	public void start(String installPath) throws ManagementException {

		RemoteSessionID session = null;
		ExecuteResponse response = null;
		try {
			if (installPath == null || installPath.length() == 0)
				installPath = DEFAULT_DIR;
			session = _remoteAccessService.remoteLoginSetup(_node
					.getIPAddress(), _node.getCredentials());
			String startCommand = getStartCommand(session, installPath);

			logger.debug("Executing command " + startCommand);
			// blocking execute
			response = _remoteAccessService.remoteLoginExecute(session,
					startCommand);

			if (response.getReturnCode() != 0) {
				String message = startCommand;
				if (message == null)
					message = "null";

				logger.error("start command '" + message
						+ "' failed with return code "
						+ response.getReturnCode());

				throw new ManagementException(
						ManagementErrorIdentifier.G_REMOTE_PROCESS_NONZERO,
						new String[] { message,
								Integer.toString(response.getReturnCode()) });
			}

		} catch (RemoteAccessAuthenticationFailure e) {
			logger.error("Remote authentication exception during install", e);
			throw ManagementException.createAuthenticationFailure(_node, e);
		} catch (RemoteAccessException e) {
			logger.error("Remote access failure: ", e);
			throw new ManagementException(e.toErrorIdentifier(),
					"Remote access failure: " + e.getLocalizedMessage(), e);
		} finally {

			_remoteAccessService.remoteLoginTeardown(session);

		}
	}

	/**
	 * Stop installed agent.
	 *
	 * @param installPath where the SSM is installed
	 * @throws ManagementException the management exception
	 */
	@Override
	public void stop(String installPath) throws ManagementException {
		ExecuteResponse response = null;
		RemoteSessionID session = null;

		try {
			if (installPath == null || installPath.length() == 0)
				installPath = DEFAULT_DIR;
			session = _remoteAccessService.remoteLoginSetup(_node
					.getIPAddress(), _node.getCredentials());
			String stopCommand = getStopCommand(session, installPath);
			logger.debug("Executing command " + stopCommand);
			response = _remoteAccessService.remoteLoginExecute(session,
					stopCommand);
			// check its exit status
			if (response.getReturnCode() != 0) {
				logger.error("Stop command '" + stopCommand
						+ "' failed with return code "
						+ response.getReturnCode());
				throw new ManagementException(
						ManagementErrorIdentifier.G_REMOTE_PROCESS_NONZERO,
						new String[] { stopCommand,
								Integer.toString(response.getReturnCode()) });
			}

		} catch (RemoteAccessAuthenticationFailure e) {
			logger.error("Remote authentication exception during install", e);
			throw ManagementException.createAuthenticationFailure(_node, e);
		} catch (RemoteAccessException e) {
			logger.error("Remote access failure: ", e);
			throw new ManagementException(e.toErrorIdentifier(),
					"Remote access failure: " + e.getLocalizedMessage(), e);
		}

		finally {

			_remoteAccessService.remoteLoginTeardown(session);
		}
	}
	
	/** Get correct start command for agent.
	 * 
	 * @param session the remote session
	 * @param installPath where the SSM is installed
	 * @return the start command
	 */
	private String getStartCommand(RemoteSessionID session, String installPath) throws RemoteAccessException{
		String startCommand="";
		String packageName = "nco_m_ssmagent";
		String binDir = "/bin/";
			
		// A bin/ssmagent binary selects the newer "ssmagent" name, otherwise "nco_m_ssmagent" is
		// used. On AIX the service is started through SRC with "startsrc -s", so the install path
		// only affects the name check. Elsewhere the command is, for example,
		// "/opt/netcool/ssm/bin/init.ssmagent start".
		if(_remoteAccessService.remotePathExists(session, installPath+binDir+"ssmagent")){
			packageName = "ssmagent";
		}
		else{
			packageName = "nco_m_ssmagent";
		}
		
		if (_node.getArch() == Arch.AIX)
			startCommand = "startsrc -s " + packageName;
		else
			startCommand = installPath + binDir + "init." + packageName+" start";
		
		return startCommand;
	}
	
	/** Get correct stop command for agent.
	 * 
	 * @param session the remote session
	 * @param installPath where the SSM is installed
	 * @return the stop command
	 */
	private String getStopCommand(RemoteSessionID session, String installPath) throws RemoteAccessException{
		String stopCommand="";
		String packageName = "nco_m_ssmagent";
		String binDir = "/bin/";
			
		// The name is chosen exactly as in getStartCommand. On AIX the command is "stopsrc -s
		// <name>", otherwise "<installPath>/bin/init.<name> stop".
		if(_remoteAccessService.remotePathExists(session, installPath+binDir+"ssmagent")){
			packageName = "ssmagent";
		}
		else{
			packageName = "nco_m_ssmagent";
		}
		
		if (_node.getArch() == Arch.AIX)
			stopCommand = "stopsrc -s " + packageName;
		else
			stopCommand = installPath + binDir + "init." + packageName+" stop";
		
		return stopCommand;
	}
	
	/**
	 * Grab install logs, either from the install directory or from the temp directory.
	 *
	 * @param session the session
	 * @param instParams the installation parameters
	 * @param tempDir the remote temp directory
	 * @return the log contents keyed by log file name
	 */
	protected Map<String, String> grabInstallLogs(RemoteSessionID session, InstallParameters instParams, 
			String tempDir)
	throws ManagementException {
            ExecuteResponse cat_response = null;
            String cmd = null;

            try {
            	// The log in the install dir is preferred over the one in the temp dir. When
            	// neither exists, both paths are reported with code "-1".
            	String installDirLog = instParams.getInstallPath() + "/log/" + SSM_LOG;
            	String tempDirLog = tempDir + "/" + SSM_LOG;
            	if (_remoteAccessService.remotePathExists(session, installDirLog)) {
            		cmd = "cat " + installDirLog;
                	logger.debug("Executing command " + cmd);
                	cat_response = _remoteAccessService.remoteLoginExecute(session,
    					cmd);
            	} else {
            		if (!_remoteAccessService.remotePathExists(session, tempDirLog)) {
            			throw new ManagementException(
		                    ManagementErrorIdentifier.I_LOG_ACCESS_ERROR,
		                    new String[] {installDirLog + "; " + tempDirLog, "-1" });
            		}
            		cmd = "cat " + tempDirLog;
                	logger.debug("Executing command " + cmd);
                	cat_response = _remoteAccessService.remoteLoginExecute(session,
    					cmd);
            	}
        		
            }  catch (RemoteAccessException e) {
                logger.error("Remote access failure: ", e);
                throw new ManagementException(e.toErrorIdentifier(),
                    "Log access failure: " + e.getLocalizedMessage(), e);
            } 

            // check its exit status
            if (cat_response.getReturnCode() != 0) {
                // The error text is "<code>:<text>", with stderr preferred, then stdout, then
                // empty, for example "1:" + stderr.
                String message = cat_response.getStderr();
                if (message == null) {
                    message = cat_response.getStdout();
                    if (message == null)
                        message = "";
                }
                message = Integer.toString(cat_response.getReturnCode()) + ":"
                        + message;
                throw new ManagementException(
                    ManagementErrorIdentifier.I_LOG_ACCESS_ERROR,
                    new String[] { cmd, message});
            }

            // The result holds one entry keyed by "install.log" containing the cat output.
            Map<String, String> logs = new LinkedHashMap<>();
            logs.put(SSM_LOG, cat_response.getStdout());
            return logs;
	 }


}
