package com.velvedex.smconfig.itm.ssm.install;

import com.ibm.tivoli.itm.install.bundle.AgentBundleDescriptor;
import com.ibm.tivoli.itm.install.bundle.AgentCommand;
import com.velvedex.smconfig.itm.core.Node;
import com.velvedex.smconfig.itm.install.InstallAgentManager;
import com.velvedex.smconfig.itm.install.InstallParameters;
import com.velvedex.smconfig.itm.services.remoteaccess.ExecuteResponse;
import com.velvedex.smconfig.itm.services.remoteaccess.IRemoteAccessService;
import com.velvedex.smconfig.itm.services.remoteaccess.RemoteAccessAuthenticationFailure;
import com.velvedex.smconfig.itm.services.remoteaccess.RemoteAccessException;
import com.velvedex.smconfig.itm.services.remoteaccess.RemoteSessionID;
import com.velvedex.smconfig.itm.task.ManagementErrorIdentifier;
import com.velvedex.smconfig.itm.task.ManagementException;
import com.velvedex.smconfig.itm.task.SSMErrorIdentifier;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Installs, uninstalls, starts and stops the SSM agent on a Windows node over the remote access
 * service. Each public operation opens its own session and tears it down in finally.
 */
public class WindowsSSMAgentManager extends InstallAgentManager {

	private static final Log logger = LogFactory
			.getLog(WindowsSSMAgentManager.class);

	/**
	 * Name of InstallShield installer log file
	 */
	private static final String INSTALLSHIELD_LOG = "setup.log";
	/**
	 * Name of file where SSM installer drops its logs
	 */
	private static final String SSM_LOG = "ssm.log";

	/**
	 * Replacement token for ISS file arg
	 */
	private static final String ISSFILE_TAG = "%ISSFILE%";

	/**
	 * Replacement token for temp dir arg
	 */
	private static final String TEMP_DIR = "%TMPDIR%";

	/**
	 * These are the uninstaller args used when no ISS file is given.
	 */
	private static final String UNINST_ARGS = "/s";

	/**
	 * internal uninstaller args
	 */
	private static final String UNINSTISS_ARGS = "/s /v\"/qn LOGFILEPATH=" + TEMP_DIR + " LOGFILENAME=" + SSM_LOG
		+ "\" /f1\"" + TEMP_DIR + "/" + ISSFILE_TAG + "\" /f2\"" + TEMP_DIR + "/" +  INSTALLSHIELD_LOG + "\"";

	/**
	 * This name contains no spaces, so it is passed to net start and net stop unquoted.
	 */
	private static final String SSM_SERVICE_NAME = "Netcool/SSM";

	public static final String DEFAULT_DIR = "C:\\Program Files\\Netcool\\SSM";

	/**
	 * This is the remote file name used whenever the built-in ISS contents are sent.
	 */
	private static final String _DEFAULT_UNINSTALL_ISS_FILENAME = "default-ssm-uninst.iss";
	/**
	 * These are the built-in silent-uninstall answers for pre-v4 agents. Their GUID matches
	 * _SSMV3_DEFAULT_UNINSTALL_REG_KEY.
	 */
	private static final String _SSMV3_DEFAULT_UNINSTALL_ISS_CONTENTS = "[{13A3E926-815E-4F86-A642-295F3234DE53}-DlgOrder]\n"
			+ "Dlg0={13A3E926-815E-4F86-A642-295F3234DE53}-CommandLine\n"
			+ "Count=3\n"
			+ "Dlg1={13A3E926-815E-4F86-A642-295F3234DE53}-AskYesNo-0\n"
			+ "Dlg2={13A3E926-815E-4F86-A642-295F3234DE53}-SdFinish-0\n"
			+ "[{13A3E926-815E-4F86-A642-295F3234DE53}-CommandLine]\n"
			+ "SvcUser=' '\n"
			+ "SvcUserPassword=' '\n"
			+ "Force=' '\n"
			+ "NoReconfig=' '\n"
			+ "Desktop=' '\n"
			+ "SvcManual=' '\n"
			+ "OverrideSNMP=' '\n"
			+ "[{13A3E926-815E-4F86-A642-295F3234DE53}-AskYesNo-0]\n"
			+ "Result=1\n"
			+ "[{13A3E926-815E-4F86-A642-295F3234DE53}-SdFinish-0]\n"
			+ "Result=1\n" + "bOpt1=0\n" + "bOpt2=0\n";
	private static final String _SSMV3_DEFAULT_UNINSTALL_REG_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\InstallShield_{13A3E926-815E-4F86-A642-295F3234DE53}";
	/**
	 * This is the v4 counterpart of the v3 contents, keyed by a different GUID matching
	 * _SSMV4_DEFAULT_UNINSTALL_REG_KEY.
	 */
	private static final String _SSMV4_DEFAULT_UNINSTALL_ISS_CONTENTS = "[{EFDE76FA-B83A-4608-AFF0-37829C7F5186}-DlgOrder]\n"
			+ "Dlg0={EFDE76FA-B83A-4608-AFF0-37829C7F5186}-CommandLine\n"
			+ "Count=3\n"
			+ "Dlg1={EFDE76FA-B83A-4608-AFF0-37829C7F5186}-AskYesNo-0\n"
			+ "Dlg2={EFDE76FA-B83A-4608-AFF0-37829C7F5186}-SdFinish-0\n"
			+ "[{EFDE76FA-B83A-4608-AFF0-37829C7F5186}-CommandLine]\n"
			+ "SvcUser=' '\n"
			+ "SvcUserPassword=' '\n"
			+ "Force=' '\n"
			+ "NoReconfig=' '\n"
			+ "Desktop=' '\n"
			+ "SvcManual=' '\n"
			+ "OverrideSNMP=' '\n"
			+ "[{EFDE76FA-B83A-4608-AFF0-37829C7F5186}-AskYesNo-0]\n"
			+ "Result=1\n"
			+ "[{EFDE76FA-B83A-4608-AFF0-37829C7F5186}-SdFinish-0]\n"
			+ "Result=1\n" + "bOpt1=0\n" + "bOpt2=0\n";
	private static final String _SSMV4_DEFAULT_UNINSTALL_REG_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\InstallShield_{EFDE76FA-B83A-4608-AFF0-37829C7F5186}";

	/**
	 * This is appended as --License only for agents older than V4VERSION.
	 */
	private static final String MAGIC_V3_LICENSE = "<V3_LICENSE_KEYS>";
	
	/**
	 * Constructor.
	 * 
	 * @param node
	 *            target node
	 * @param service
	 *            remote access provider
	 */
	public WindowsSSMAgentManager(Node node, IRemoteAccessService service) {
		super(node, service);
	}

	/**
	 * Process install parameters - if agent is pre-v4 then add license to the
	 * parameters.
	 */
	protected String getInstallParams(SSMInstallParameters ssmInstallParams,
			AgentBundleDescriptor descriptor) {
		String params = ssmInstallParams.generateCLIParameters();

		// Magic license for pre-v4 agents
		if( InstallAgentManager.compareVersions(_node.getAgent().getVersion(), V4VERSION) < 0 ) {
			// The flag is appended only when the inventory version compares below V4VERSION.
			params = params + " --License=" + MAGIC_V3_LICENSE;
		}
		
		return params;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void uninstall(AgentBundleDescriptor descriptor, String installPath) throws ManagementException {
		RemoteSessionID sessionId = null;

		try {
			sessionId = _remoteAccessService.remoteLoginSetup(_node
					.getIPAddress(), _node.getCredentials());

			// create the temporary directory structure
			String tempDir = _remoteAccessService
					.createRemoteTempDir(sessionId);

			// This is set before the version check and the registry queries. Those write and test
			// the relative names key.txt and uninst.txt.
			_remoteAccessService.setRemoteDir(sessionId, tempDir);

			// check if installPath != null and agent exists at that path
			// otherwise don't continue
			boolean isSSMv4or451 = isSSMGreaterv4(sessionId);
			// A null installPath skips this check. An early return still runs the outer finally
			// and tears the session down.
			if (installPath != null
					&& !_remoteAccessService.remotePathExists(sessionId,
							installPath)) {
				logger.warn("Agent not installed at specified path!");

				return;
			}

			// Move the SSM uninstall script to the remote host
		String uninstallScript = copyUninstallISSFile(descriptor, sessionId, tempDir,
					isSSMv4or451);

			// Find the uninstall command - do a registry query of
			// KEY_LOCAL_MACHINE\SOFTWARE\Microsoft\Windows\CurrentVersion\Uninstall
			String uninstEXE = findUninstallExecutableInRegistry(sessionId, isSSMv4or451, descriptor, tempDir);

			// Build uninstall command
			String uninstCmd = buildUninstallCommand(uninstEXE, uninstallScript, tempDir);

			try {
				// now execute command
				logger.debug("Executing command " + uninstCmd);

				ExecuteResponse execResp = _remoteAccessService
						.remoteLoginExecute(sessionId, uninstCmd);

				// examine return status
				if (execResp.getReturnCode() != 0) {
					throw new ManagementException(
							ManagementErrorIdentifier.G_REMOTE_PROCESS_NONZERO,
							new String[] { uninstCmd,
									Integer.toString(execResp.getReturnCode()) });
				}
			} finally {
				// tidy up logs and temp dir
				cleanupInstall(sessionId, tempDir);
			}
		} catch (RemoteAccessAuthenticationFailure ex) {
			logger.error("Remote authentication exception during install", ex);
			throw ManagementException.createAuthenticationFailure(
					_node, ex);
		} catch (RemoteAccessException ex) {
			logger.error("Remote access exception during install", ex);
			throw new ManagementException(ex.toErrorIdentifier(),
					"Remote access failure: " + ex.getLocalizedMessage(), ex);
		} finally {
			_remoteAccessService.remoteLoginTeardown(sessionId);
		}
	}

	/**
	 * Copies the uninstall ISS file to the remote temp dir - the bundled one
	 * for v4+ if present, otherwise a default one.
	 * 
	 * @param descriptor
	 *            agent bundle descriptor, may be null
	 * @param sessionId
	 *            remote session ID
	 * @param tempDir
	 *            remote temp dir
	 * @param isSSMv4or451
	 *            whether the target runs SSM v4 or later
	 * @return name of the ISS file copied
	 * @throws ManagementException
	 * @throws RemoteAccessException
	 */
	private String copyUninstallISSFile( AgentBundleDescriptor descriptor, RemoteSessionID sessionId, String tempDir,
			boolean isSSMv4or451) throws ManagementException, RemoteAccessException {

		String uninstISSFile = getUninstallISSFile(descriptor);

		// For pre-v4 targets a bundled ISS file is ignored and the built-in v3 contents are sent
		// instead.
		if( uninstISSFile == null || !isSSMv4or451 ) {
			sendDefaultUninstallISS(sessionId, isSSMv4or451, tempDir);

			uninstISSFile = _DEFAULT_UNINSTALL_ISS_FILENAME;						
		} else {

			// copy uninstall script to remote host
			String bundlePath = calcBundlePath(descriptor);

			String localUninstISSPath = bundlePath + File.separator + uninstISSFile;

			_remoteAccessService.remoteLoginCopy(sessionId, localUninstISSPath, tempDir + "/" + uninstISSFile);
		}
		// This is a bare file name. buildUninstallCommand joins it to the temp dir through the
		// %TMPDIR%/%ISSFILE% tokens.
		return uninstISSFile;
	}

	/**
	 * @param descriptor
	 *            agent bundle descriptor, may be null
	 * @return the first bundle file whose name contains "uninst" and ".iss",
	 *         or null
	 */
	private String getUninstallISSFile( AgentBundleDescriptor descriptor ) {
		if( descriptor == null ) {
			return null;
		}
		
		// look through descriptor to find uninst file named >uninst<.>iss<
		for( String file : descriptor.getFiles() ) {
			// The match is a case-sensitive substring test in descriptor file order, so the first
			// name containing both strings wins.
			if( file.contains("uninst") && file.contains(".iss") ) {
				return file;
			}
		}
		
		return null;
	}

	/**
	 * Writes the default uninstall ISS file locally and copies it to the
	 * remote temp dir.
	 * 
	 * @param sessionId
	 *            remote session ID
	 * @param isSSMv4
	 *            whether to use the v4 contents
	 * @param tempDir
	 *            remote temp dir
	 * @throws ManagementException
	 * @throws RemoteAccessException
	 */
	private void sendDefaultUninstallISS(RemoteSessionID sessionId,
			boolean isSSMv4, String tempDir) throws ManagementException,
			RemoteAccessException {
		File tempFile = null;
		String remoteFile = tempDir + "/" + _DEFAULT_UNINSTALL_ISS_FILENAME;
		try {
			// write out uninstall file
			tempFile = File.createTempFile("ssm-uninst", "iss");

			PrintWriter pw = new PrintWriter(new FileWriter(tempFile));

			pw.write(isSSMv4 ? _SSMV4_DEFAULT_UNINSTALL_ISS_CONTENTS
					: _SSMV3_DEFAULT_UNINSTALL_ISS_CONTENTS);

			pw.flush();
			pw.close();

			// copy it there
			_remoteAccessService.remoteLoginCopy(sessionId, tempFile
					.getAbsolutePath(), remoteFile);
		} catch (IOException ex) {
			logger.error("IOException during install", ex);

			String tempFileStr = "null";

			if (tempFile != null) {
				tempFileStr = tempFile.toString();
			}

			throw new ManagementException(
					ManagementErrorIdentifier.I_LOCAL_FILE_OUTPUT_ERROR,
					new String[] { tempFileStr, remoteFile }, ex);
		} finally {
			// The local temp file is deleted whether the write or the copy succeeded or failed. A
			// RemoteAccessException from the copy propagates uncaught here.
			if (tempFile != null && tempFile.exists()) {
				boolean result = tempFile.delete();

				logger.debug("File " + tempFile + " deleted? " + result);
			}
		}
	}

	/**
	 * Reads the uninstall string from the registry of the target.
	 * 
	 * @param sessionId
	 *            remote session ID
	 * @param isSSMv4
	 *            whether the target runs SSM v4 or later
	 * @param descriptor
	 *            agent bundle descriptor, may be null
	 * @param tempDir
	 *            remote temp dir
	 * @return the uninstall string
	 * @throws ManagementException
	 * @throws RemoteAccessException
	 */
	private String findUninstallExecutableInRegistry(RemoteSessionID sessionId, boolean isSSMv4,
			AgentBundleDescriptor descriptor, String tempDir) throws ManagementException, RemoteAccessException {
		// extract appropriate registry key from manifest - if provided
		// otherwise use default based on SSM version detection
		String keyToQuery = null;

		if( descriptor != null && isSSMv4 ) {
			// look through commands to find the first type 3 command - v4+ only
			for( AgentCommand command : descriptor.getCommands() ) {
				// Only the first type 3 command with non-empty text is used. Blank ones are
				// skipped and the search continues. A null descriptor or a pre-v4 target goes
				// straight to the built-in keys.
				if( command.getType() == 3 ) {
					if( command.getCommand() != null && command.getCommand().length() > 0 ) {
						keyToQuery = command.getCommand();
						
						break;
					}
				} 
			}
		}
		
		if( keyToQuery == null ) {
			keyToQuery = isSSMv4 ? _SSMV4_DEFAULT_UNINSTALL_REG_KEY : _SSMV3_DEFAULT_UNINSTALL_REG_KEY;
		}

		// Find the uninstall command.
		String getRegString = "reg QUERY " + keyToQuery;

		logger.debug("Executing command " + getRegString);

		ExecuteResponse execResp = _remoteAccessService.remoteLoginExecute(sessionId, getRegString);

		String uninstEXE = null;

		// examine return status
		if (execResp.getReturnCode() != 0 || (execResp.getStdout() == null || execResp.getStdout().length() == 0) ) {
			// try REGEDIT /E 
			getRegString = "regedit /E uninst.txt " + keyToQuery;

			execResp = _remoteAccessService.remoteLoginExecute(sessionId,
					getRegString);

			if (execResp.getReturnCode() != 0) {
				throw new ManagementException(
						ManagementErrorIdentifier.U_MISSING_UNINSTALL_STRING,
						new String[] { getRegString });
			}

			// now dump contents and parse
			execResp = _remoteAccessService.remoteLoginExecute(sessionId,
					"cmd /C type uninst.txt");

			if (execResp.getReturnCode() != 0
					|| (execResp.getStdout() == null || execResp.getStdout()
							.length() == 0)) {
				throw new ManagementException(
						ManagementErrorIdentifier.U_MISSING_UNINSTALL_STRING,
						new String[] { getRegString });
			}

			String results[] = execResp.getStdout().split("\n");

			// MUST be able to pull out line matching "UninstallString"="..."

			Pattern parser = Pattern.compile(
					"^\"UninstallString\"=\"(.*)\"$", Pattern.DOTALL);

			// the first uninst string should do
			for (int i = 0; i < results.length; i++) {
				// trim() also drops the trailing \r that Windows line endings leave after
				// splitting on \n. Without it the $ anchor would not match.
				Matcher matcher = parser.matcher(results[i].trim());

				if (matcher.matches()) {
					uninstEXE = matcher.group(1);

					break;
				}
			}
		} else {
			// try parsing stdout for the "UninstallString REG_SZ <value>" line

			String results[] = execResp.getStdout().split("\n");

			Pattern parser = Pattern.compile(
					"UninstallString\\s+REG_SZ\\s+(.*)$", Pattern.DOTALL);			
				
			// the first uninst string should do
			for (int i = 0; i < results.length; i++) {
				// matches() needs the whole trimmed line to start with UninstallString. The value
				// is everything after the REG_SZ gap, inner spaces included.
				Matcher matcher = parser.matcher(results[i].trim());

				if (matcher.matches()) {
					uninstEXE = matcher.group(1);

					break;
				}
			}
		}

		if (uninstEXE == null) {
			// Both query paths end here when no UninstallString line was found.
			throw new ManagementException(
					ManagementErrorIdentifier.U_MISSING_UNINSTALL_STRING,
					new String[] { getRegString });
		}

		return uninstEXE;
	}

	/**
	 * Build uninstall command based on windows uninstaller registry command and
	 * uninstall script.
	 * 
	 * @param uninstEXE
	 * @param uninstISS
	 * @param tempDir
	 * @return Windows command to uninstall agent.
	 */
	private String buildUninstallCommand(String uninstEXE,
			String uninstISS, String tempDir) {
		/*
		 * Build up pieces for command remote execution:
		 * cmd.exe /c start "" /wait /min "<installer file>" <args>
		 */
		StringBuffer uninstCmdSB = new StringBuffer(uninstEXE);

        // insert quotes around the executable as the executable name can contain spaces
        int exeIdx = uninstCmdSB.indexOf(".exe")+4;
        // The closing quote goes in before the opening one, so exeIdx still points just past the
        // first ".exe". Example: C:\Prog Files\setup.exe -runfromtemp becomes "C:\Prog
        // Files\setup.exe" -runfromtemp.
        uninstCmdSB.insert(exeIdx, "\"");
        uninstCmdSB.insert(0, "\"");		

		String uninstCmd  = "";

		// if iss file is null just run uninstaller in silent mode
		uninstCmdSB.append(" ");
		if( uninstISS == null) {
			// uninstCmdSB already ends with the space appended above, so UNINST_ARGS follows
			// directly.
			uninstCmd = "cmd.exe /c start \"\" /wait /min " + uninstCmdSB + UNINST_ARGS;
		} else {
			String innerCmd =  UNINSTISS_ARGS.replaceFirst(ISSFILE_TAG, uninstISS);
			uninstCmd = "cmd.exe /c start \"\" /wait /min " + uninstCmdSB + innerCmd;				
		}

        // This runs after the ISS name is substituted and replaces every %TMPDIR% literally.
        // UNINSTISS_ARGS holds three of them (log path, ISS file, setup.log). The /s branch has
        // none, so there it changes nothing.
        uninstCmd = uninstCmd.replace(TEMP_DIR, tempDir);

		// strip the -runfromtemp option from the command
		uninstCmd = uninstCmd.replace("-runfromtemp", "");		
		
		return uninstCmd;
	}

	protected Map<String, String> grabInstallLogs(RemoteSessionID sessionId,
			InstallParameters installParams, String remoteTempDir)
			throws ManagementException {
		// ignore installparams
		return grabLogs(sessionId, remoteTempDir);
	}

	/**
	 * Grab the logs from a Windows OS installer using RemoteAccess. The
	 * filenames for the logs included in the report are listed as constants at
	 * the top of the class.
	 * 
	 * @param sessionId
	 *            RemoteSession session ID
	 * @param remoteTempDir
	 *            Remote directory where logs can be found
	 * @return logs from installer
	 * @throws ManagementException
	 */
	protected Map<String, String> grabLogs(RemoteSessionID sessionId,
			String remoteTempDir) throws ManagementException {
		// LinkedHashMap keeps ssm.log before setup.log in the returned report.
		Map<String, String> logs = new LinkedHashMap<String, String>();
		String command = "n/a";

		try // grab installer log as stdout
		{
			command = "cmd.exe /c type " + remoteTempDir + "\\" + SSM_LOG;

			logger.debug("Executing command " + command);

			ExecuteResponse execResp = _remoteAccessService
					.remoteLoginExecute(sessionId, command);

			// Any failure on ssm.log throws, so setup.log is then never read.
			if (execResp.getReturnCode() != 0) {
				// The error text prefers stderr, then stdout, then an empty string, prefixed with
				// the code. Example: "2:" plus the stderr text.
				String errOut = execResp.getStderr() != null ? execResp
						.getStderr() : (execResp.getStdout() != null ? execResp
						.getStdout() : "");

				errOut = Integer.toString(execResp.getReturnCode()) + ":"
						+ errOut;

				throw new ManagementException(
						ManagementErrorIdentifier.I_LOG_ACCESS_ERROR,
						new String[] { command, errOut });
			}

			logs.put(SSM_LOG, execResp.getStdout());
		} catch (RemoteAccessException ex) {
			logger.error("Remote access exception during install", ex);
			throw new ManagementException(ex.toErrorIdentifier(),
					"Log access failure: " + ex.getLocalizedMessage(), ex);
		}

		// repeat for other installer log files
		try {
			command = "cmd.exe /c type " + remoteTempDir + "\\"
					+ INSTALLSHIELD_LOG;

			logger.debug("Executing command " + command);

			ExecuteResponse execResp = _remoteAccessService
					.remoteLoginExecute(sessionId, command);

			if (execResp.getReturnCode() != 0) {
				String errOut = execResp.getStderr() != null ? execResp
						.getStderr() : (execResp.getStdout() != null ? execResp
						.getStdout() : "");

				errOut = Integer.toString(execResp.getReturnCode()) + ":"
						+ errOut;

				throw new ManagementException(
						ManagementErrorIdentifier.I_LOG_ACCESS_ERROR,
						new String[] { command, errOut });
			}

			logs.put(INSTALLSHIELD_LOG, execResp.getStdout());
		} catch (RemoteAccessException ex) {
			logger.error("Remote access failure: ", ex);

			throw new ManagementException(ex.toErrorIdentifier(),
					"Log access failure: " + ex.getLocalizedMessage(), ex);
		}

		// The map always holds both entries on a normal return.
		return logs;
	}

	public void start(String installPath) throws ManagementException {
		RemoteSessionID sessionId = null;

		try {
			sessionId = _remoteAccessService.remoteLoginSetup(_node
					.getIPAddress(), _node.getCredentials());

			String startCmd = "net start " + SSM_SERVICE_NAME + "";

			logger.debug("Executing command " + startCmd);

			ExecuteResponse execResp = _remoteAccessService
					.remoteLoginExecute(sessionId, startCmd);

			if (execResp.getReturnCode() != 0) {
				logger.error("net start command failed with return code "
						+ execResp.getReturnCode());

				// check error to see if already running
				if (execResp.getStderr() != null
						&& execResp.getStderr().indexOf("already been started") != -1) {
					throw new ManagementException(
							SSMErrorIdentifier.S_SSM_ALREADY_RUNNING);
				} else {
					throw new ManagementException(
							ManagementErrorIdentifier.G_REMOTE_PROCESS_NONZERO,
							new String[] { startCmd,
									Integer.toString(execResp.getReturnCode()) });
				}
			}
		} catch (RemoteAccessAuthenticationFailure ex) {
			logger.error("Remote authentication exception during install", ex);
			throw ManagementException.createAuthenticationFailure(
					_node, ex);
		} catch (RemoteAccessException ex) {
			logger.error("Remote access exception during install", ex);
			throw new ManagementException(ex.toErrorIdentifier(),
					"Remote access failure: " + ex.getLocalizedMessage(), ex);
		} finally {
			_remoteAccessService.remoteLoginTeardown(sessionId);
		}
	}

	public void stop(String installPath) throws ManagementException {
		RemoteSessionID sessionId = null;

		try {
			sessionId = _remoteAccessService.remoteLoginSetup(_node
					.getIPAddress(), _node.getCredentials());

			String stopCmd = "net stop " + SSM_SERVICE_NAME;

			logger.debug("Executing command " + stopCmd);

			ExecuteResponse execResp = _remoteAccessService
					.remoteLoginExecute(sessionId, stopCmd);

			if (execResp.getReturnCode() != 0) {
				logger.error("net stop command '" + stopCmd
						+ "' failed with return code "
						+ execResp.getReturnCode());

				// Unlike start, no already-stopped case is distinguished; any nonzero code is
				// reported as generic.
				throw new ManagementException(
						ManagementErrorIdentifier.G_REMOTE_PROCESS_NONZERO,
						new String[] { stopCmd,
								Integer.toString(execResp.getReturnCode()) });
			}
		} catch (RemoteAccessAuthenticationFailure ex) {
			logger.error("Remote authentication exception during install", ex);
			throw ManagementException.createAuthenticationFailure(
					_node, ex);
		} catch (RemoteAccessException ex) {
			logger.error("Remote access exception during install", ex);
			throw new ManagementException(ex.toErrorIdentifier(),
					"Remote access failure: " + ex.getLocalizedMessage(), ex);
		} finally {
			_remoteAccessService.remoteLoginTeardown(sessionId);
		}
	}

	private boolean isSSMGreaterv4(RemoteSessionID sessionId)
			throws RemoteAccessException {
		logger.debug("Checking if SSMv4 is installed on the target...");

		// if we've detected agent in inventory then we can try to work out
		// if it is v4 or less
		if( _node.getAgent() != null ) {
			// Inventory wins over probing the target. A version equal to V4VERSION counts as v4,
			// despite the method name.
			if( InstallAgentManager.compareVersions(_node.getAgent().getVersion(), V4VERSION) >= 0 ) {
				return true;
			} else {
				return false;
			}
		} else {
			String getRegString = "regedit /E key.txt HKEY_LOCAL_MACHINE\\SOFTWARE\\IBM\\NetcoolSSM\\4.0";
			
				// execute this if we have no agent version from inventory
				logger.debug("Executing command " + getRegString);
	
				_remoteAccessService.remoteLoginExecute(sessionId, getRegString);
			// The export's return code is ignored. The target counts as v4 only if key.txt now
			// exists, which depends on the remote dir set by the caller.
			if (_remoteAccessService.remotePathExists(sessionId, "key.txt")) {
				logger.debug("SSMv4 registry key found on target.");
				return true;
			} else {
				return false;
			}
		}
	}
		
}
