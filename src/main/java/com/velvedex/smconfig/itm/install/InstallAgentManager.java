package com.velvedex.smconfig.itm.install;

import com.ibm.tivoli.itm.install.bundle.AgentBundleDescriptor;
import com.ibm.tivoli.itm.install.bundle.AgentCommand;
import com.ibm.tivoli.itm.install.bundle.BundleVersion;
import com.velvedex.smconfig.itm.core.Node;
import com.velvedex.smconfig.itm.services.remoteaccess.ExecuteResponse;
import com.velvedex.smconfig.itm.services.remoteaccess.IRemoteAccessService;
import com.velvedex.smconfig.itm.services.remoteaccess.RemoteAccessAuthenticationFailure;
import com.velvedex.smconfig.itm.services.remoteaccess.RemoteAccessException;
import com.velvedex.smconfig.itm.services.remoteaccess.RemoteSessionID;
import com.velvedex.smconfig.itm.task.InitValues;
import com.velvedex.smconfig.itm.task.ManagementErrorIdentifier;
import com.velvedex.smconfig.itm.task.ManagementException;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The base class for AgentManagers that use IC Engine for
 * installing/uninstalling a bundle.
 * 
 * Provides helper method that are specifically for this purpose.
 */
public abstract class InstallAgentManager implements IAgentManager {

	// The log file
	private static final Log logger = LogFactory.getLog(InstallAgentManager.class);

	// the returnString field for commands in the Ibundle.
	public static final String DEPLOYDIR = "|DEPLOYDIR|";
	public static final String BINDIR = "|BINDIR|";
	public static final String PARAMS = "|PARAMS|";
	public static final BundleVersion V4VERSION = new BundleVersion("04", "00", "00", "000");
	public static final String COMMAND_FAILTYPE_CONTINUE = "CONTINUE";
	public static final String WINDOW_ARCH_TYPE = "WINNT";

	/**
	 * Compares two bundle versions.
	 * 
	 * @param v1
	 *            - first version
	 * @param v2
	 *            - second version
	 * @return - a value less than, greater than or equal to zero, whether v1 <
	 *         v2, v1 > v2 or v1 == v2 respectively
	 */
	public static int compareVersions(BundleVersion v1, BundleVersion v2) {
		int v1_version = -1;
		if (v1.getVersion() != null) {
			v1_version = Integer.parseInt(v1.getVersion());
		}
		int v1_release = -1;
		if (v1.getRelease() != null) {
			v1_release = Integer.parseInt(v1.getRelease());
		}
		int v1_mod = -1;
		if (v1.getMod() != null) {
			v1_mod = Integer.parseInt(v1.getMod());
		}
		int v1_level = -1;
		if (v1.getLevel() != null) {
			v1_level = Integer.parseInt(v1.getLevel());
		}
		int v2_version = -1;
		if (v2.getVersion() != null) {
			v2_version = Integer.parseInt(v2.getVersion());
		}
		int v2_release = -1;
		if (v2.getRelease() != null) {
			v2_release = Integer.parseInt(v2.getRelease());
		}
		int v2_mod = -1;
		if (v2.getMod() != null) {
			v2_mod = Integer.parseInt(v2.getMod());
		}
		int v2_level = -1;
		if (v2.getLevel() != null) {
			v2_level = Integer.parseInt(v2.getLevel());
		}
		if (v2_version == v1_version) {
			if (v2_release == v1_release) {
				if (v2_mod == v1_mod) {
					if (v2_level == v1_level) {
						return 0;
					} else if (v1_level > v2_level) {
						return 1;
					} else {
						return -1;
					}
				} else if (v1_mod > v2_mod) {
					return 1;
				} else {
					return -1;
				}
			} else if (v1_release > v2_release) {
				return 1;
			} else {
				return -1;
			}
		} else if (v1_version > v2_version) {
			return 1;
		} else {
			return -1;
		}
	}

	/**
	 * Calculates the path to an agent bundle using the information from the bundle descriptor.
	 * 
	 * @param descriptor
	 *            - the bundle descriptor
	 * @return - the path to the bundle
	 */
	public static String calcBundlePath(AgentBundleDescriptor descriptor) {

		String depot = InitValues.getInstance().getConfigString("KDY_MANAGE_DEPOTDIR");
		String path = depot + "/PACKAGES/";
		path += descriptor.getArchType() + "/";
		if (descriptor.getArchType().equalsIgnoreCase(WINDOW_ARCH_TYPE)) {
			path += descriptor.getProductCode().toUpperCase() + "/";
		} else {
			path += descriptor.getProductCode() + "/";
		}
		path += descriptor.getVersion().toString().replace(".", "");

		return path;
	}

	/**
	 * Generate a BundleVersion object from the version string.
	 * 
	 * @param version
	 *            - the version string (e.g. xx.xx.xx.yyy or yy9999xxx).
	 * @return - the corresponding BundleVersion object, null if input version is
	 *         null or empty string.
	 */
	public static BundleVersion generateBundleVersion(String version) {
		if (version == null || version.length() == 0) {
			return null;
		}

		String ver = "";
		String rel = "";
		String mod = "";
		String level = "";
		try {
			if (version.length() == 9 && !version.contains(".")) {
				logger.info("The input version string is [" + version + "]");
				ver = version.substring(0, 2);
				rel = version.substring(2, 4);
				mod = version.substring(4, 6);
				level = version.substring(6, 9);

				logger.debug("The version [" + ver + "]");
				logger.debug("The release [" + rel + "]");
				logger.debug("The mod [" + mod + "]");
				logger.debug("The level [" + level + "]");
			} else {
				String[] split = version.split("\\.");
				if (split != null && split.length > 0) {
					ver = split[0];
					if (split.length > 1) {
						rel = split[1];
						if (split.length > 2) {
							mod = split[2];
							if (split.length > 3) {
								level = split[3];

							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("", e);
			throw new IllegalArgumentException("Invalid version string: " + version + " ["
					+ e.getLocalizedMessage() + "]");
		}

		return new BundleVersion(ver, rel, mod, level);
	}

	/**
	 * The RemoteAccessService.
	 */
	protected final IRemoteAccessService _remoteAccessService;

	/**
	 * The node to install the bundle on to.
	 */
	protected Node _node;

	/**
	 * Creates a new installation manager.
	 * 
	 * @param node
	 *            - The node on which the agent will be managed.
	 * @param service
	 *            - the remote access service to use.
	 */
	public InstallAgentManager(Node node, IRemoteAccessService service) {
		this._remoteAccessService = service;
		this._node = node;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velvedex.smconfig.itm.install.IAgentManager#install(com.ibm.tivoli.itm.install
	 * .bundle .AgentBundleDescriptor, com.velvedex.smconfig.itm.install.InstallParameters)
	 */
	@Override
	public void install(AgentBundleDescriptor descriptor, InstallParameters parameters)
			throws ManagementException {
		RemoteSessionID session = null;
		boolean installErrorFound = false;
		try {
			session = _remoteAccessService.remoteLoginSetup(_node.getIPAddress(), _node.getCredentials());

			String tempDir = _remoteAccessService.createRemoteTempDir(session);
			_remoteAccessService.setRemoteDir(session, tempDir);

			copyFiles(session, descriptor, tempDir);

			try {
				executeInstallCommands(session, descriptor, parameters, tempDir);
			} catch (ManagementException e) {
				installErrorFound = true;
				throw e;
			} finally {
				if (!installErrorFound) {
					cleanupInstall(session, tempDir);
				} else {
					logger
							.error("An install error has detected. See log files in the install directory "
									+ "[" + tempDir + "]");
				}
			}
		} catch (RemoteAccessAuthenticationFailure e) {
			logger.error("Remote authentication exception during install", e);
			throw ManagementException.createAuthenticationFailure(_node, e);
		} catch (RemoteAccessException e) {
			logger.error("Remote access exception during install", e);
			throw ManagementException.createRemoteAccessFailure(_node, e);
		} finally {
			_remoteAccessService.remoteLoginTeardown(session);
		}

	}

	/**
	 * Copies files to the remote node.
	 * 
	 * @param session
	 *            - the RemoteSession previously setup
	 * @param descriptor
	 *            - the agent bundle descriptor
	 * @param tempDir
	 *            - The temporary directory to copy the files
	 * @throws RemoteAccessException
	 */
	protected void copyFiles(RemoteSessionID session, AgentBundleDescriptor descriptor,
			String tempDir) throws RemoteAccessException {

		String bundlePath = calcBundlePath(descriptor);
		String fileList[] = descriptor.getFiles();
		for (int i = 0; i < fileList.length; i++) {
			String file = fileList[i].toLowerCase();
			if (!file.endsWith(".dsc") && !file.endsWith("uninst.iss")) {
				String ibundlePath;
				if (bundlePath.charAt(bundlePath.length() - 1) != File.separatorChar) {
					ibundlePath = bundlePath + File.separator + fileList[i];
				} else {
					ibundlePath = bundlePath + fileList[i];
				}

				_remoteAccessService.remoteLoginCopy(session, ibundlePath, tempDir + "/"
						+ fileList[i]);
			}
		}
	}

	/**
	 * Executes the install commands of this bundle on the remote node.
	 * 
	 * @param session
	 *            - the session to execute the command
	 * @param descriptor
	 *            - the agent bundle descriptor
	 * @param parameters
	 *            - the install parameters
	 * @param installPath
	 *            - the installation path of this bundle
	 * @throws RemoteAccessException
	 * @throws ManagementException
	 */
	protected void executeInstallCommands(RemoteSessionID session, AgentBundleDescriptor descriptor,
			InstallParameters parameters, String installPath) throws RemoteAccessException,
			ManagementException {
		for (AgentCommand c : descriptor.getCommands()) {
			// commands of type 3 are not run during install
			if (c.getType() != 3) {
				String command = c.getCommand();
				if (command != null && command.length() != 0) {
					command = replaceCommandTags(command, installPath, parameters, descriptor);
					logger.debug("Executing command " + command);
					ExecuteResponse r = _remoteAccessService.remoteLoginExecute(session, command);
					if (r.getReturnCode() != 0) {
						logger.error("Invalid return code from command " + command);
						throw new ManagementException(
								ManagementErrorIdentifier.G_REMOTE_PROCESS_NONZERO, new String[] {
										command, Integer.toString(r.getReturnCode()) });
					}
				}
			}
		}
	}

	/**
	 * Replace the command tags in a agent command.
	 * 
	 * @param command
	 *            - the command to replace tags in
	 * @param installDir
	 *            - the installation directory on the remote node
	 * @param parameters
	 *            - the install parameters
	 * @return - the modified command
	 */
	protected String replaceCommandTags(String command, String installDir,
			InstallParameters parameters, AgentBundleDescriptor descriptor) {
		command = command.replace(DEPLOYDIR, installDir);
		command = command.replace(PARAMS, getInstallParams(parameters, descriptor));
		return command;

	}

	/**
	 * Return the generated command line parameters.
	 * 
	 * @param parameters
	 *            - install parameters
	 * @param descriptor
	 *            - the bundle descriptor.
	 * @return
	 */
	protected String getInstallParams(InstallParameters parameters, AgentBundleDescriptor descriptor) {
		return parameters.generateCLIParameters();
	}

	/**
	 * Cleans up any remaining files.
	 * 
	 * @param session
	 *            - the remote access session
	 * @param tempDir
	 *            - the installation directory
	 * @throws RemoteAccessException
	 */
	protected void cleanupInstall(RemoteSessionID session, String tempDir)
			throws RemoteAccessException {
		try {
			_remoteAccessService.remoteLoginDelete(session, tempDir, true, true);
		} catch (Exception e) {
			try {
				// Wait for 5 seconds and try again.
				Thread.sleep(5000);
				_remoteAccessService.remoteLoginDelete(session, tempDir, true, true);
			} catch (Exception e1) {
				logger.debug("Failed to cleanup after operation " + tempDir);
			}
		}
	}
}
