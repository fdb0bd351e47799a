package com.velvedex.smconfig.itm.ssm.update;

import com.ibm.tivoli.itm.install.bundle.AgentCommand;
import com.velvedex.smconfig.itm.core.Arch;
import com.velvedex.smconfig.itm.core.IPAddress;
import com.velvedex.smconfig.itm.install.InstallAgentManager;
import com.velvedex.smconfig.itm.services.remoteaccess.RemoteAccessException;
import com.velvedex.smconfig.itm.services.snmp.ISNMPService;
import com.velvedex.smconfig.itm.services.snmp.SNMPException;
import com.velvedex.smconfig.itm.ssm.SSMNode;
import com.velvedex.smconfig.itm.ssm.snmp.AgentClient;
import com.velvedex.smconfig.itm.ssm.snmp.HTTPUpload;
import com.velvedex.smconfig.itm.ssm.snmp.LogMonXClient;
import com.velvedex.smconfig.itm.ssm.snmp.PatchClient;
import com.velvedex.smconfig.itm.ssm.snmp.ProcessClient;
import com.velvedex.smconfig.itm.ssm.snmp.ProgrammableClient;
import com.velvedex.smconfig.itm.task.InitValues;
import com.velvedex.smconfig.itm.task.ManagementErrorIdentifier;
import com.velvedex.smconfig.itm.task.ManagementException;
import com.velvedex.smconfig.itm.task.SSMErrorIdentifier;
import com.velvedex.smconfig.itm.task.TaskUtils;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This provides methods to perform transactions to a SSM.
 *
 */
public class SSMUpdateClient {

    private static final Log logger = LogFactory.getLog(SSMUpdateClient.class);

    public static final String LOGMONX_INIVAR = "LogMonXStateFile";

    public static final String LOGMONX_INIVAR_STATEFILE = "LogMonXStateFile.txt";

    public static final String LOG_DIR = "log";

    public static final String LOG_FILE = "patch.log";

    private static final String SSM_SERVICE_NAME = "Netcool/SSM";

    protected SSMNode _node;

    protected ISNMPService _service;

    protected boolean _isWindows;

    protected String _binDir;

    protected String _logFile;

    protected IPAddress _httpServer;

    /**
     * Empty constructor used only for access to static methods
     */
    public SSMUpdateClient() {

    }

    /**
     * Constructor
     *
     * @param node
     * @param service
     */
    public SSMUpdateClient(
        SSMNode node,
        ISNMPService service) throws Exception {

        this._node = node;
        this._service = service;
        _httpServer = null;
        initialize();
    }

    /**
     * Constructor
     *
     * @param node
     * @param service
     * @param httpserver null for the local host
     */
    public SSMUpdateClient(
        SSMNode node,
        ISNMPService service,
        IPAddress httpserver) throws Exception {

        this._node = node;
        this._service = service;
        _httpServer = httpserver;
        initialize();
    }

    /**
     * Check if AGENT is running and get the $AGENTDIR of the specified host.
     *
     * @throws Exception If $AGENTDIR is not found.
     */
    protected void initialize() throws Exception {

        // This must run first. It sets _isWindows, which picks the command below, and it throws
        // P_SSM_NOT_RUNNING before any SNMP call when no agent is present.
        isWindows();

        //  Use ProgrammableClient to run simple commands.
        ProgrammableClient pc = new ProgrammableClient(_service);

        if (_isWindows) {
            _binDir = pc.execute(_node, "%ComSpec% /c echo $AGENTDIR").getStdout();

            _binDir = _binDir.substring(1, _binDir.length() - 1);
            if (_binDir.endsWith("\\")) {
                _binDir = _binDir.substring(0, _binDir.length() - 1);
            }

            // The last three characters of the bin directory are replaced by the log directory.
            // For example, C:\agent\bin gives C:\agent\log\patch.log.
            _logFile = _binDir.substring(0, _binDir.length() - 3) + LOG_DIR + "\\" + LOG_FILE;
        }
        else {
            _binDir = pc.execute(_node, "/bin/echo $AGENTDIR").getStdout();

            // A trailing separator is dropped so that later joins such as "/init." and "/patchman"
            // do not double it.
            if (_binDir.endsWith("/")) {
                _binDir = _binDir.substring(0, _binDir.length() - 1);
            }

            // For example, /opt/agent/bin gives /opt/agent/log/patch.log.
            _logFile = _binDir.substring(0, _binDir.length() - 3) + LOG_DIR + "/" + LOG_FILE;
        }
    }

    /**
     * Determines whether the node runs Windows.  Cancels the
     * operation if the SSM agent is not running.
     */
    private void isWindows() throws ManagementException {

        if (_node.getAgent() == null) {
            throw new ManagementException(SSMErrorIdentifier.P_SSM_NOT_RUNNING);
        }
        _isWindows = (_node.getArch() == Arch.WINNT);
    }

    /*
     * A method to check if SSM version 4 or later is installed on the target system
     */
    private boolean isSSMGreaterv4() throws RemoteAccessException {

        logger.debug("Checking if SSMv4 is installed on the target...");
        // A version equal to V4VERSION also counts as version 4 or later.
        if (InstallAgentManager.compareVersions(_node.getAgent().getVersion(), InstallAgentManager.V4VERSION) >= 0)
            return true;
        return false;

    }

    /**
     * Stops the Agent externally by running a shell command directly.
     *
     * @throws Exception
     */
    public void stop() throws Exception {

        ProcessClient client = new ProcessClient(_service);
        AgentClient agentClient = new AgentClient(_service);
        if (_isWindows) {
            // On Windows the agent is stopped as a service by name, and no version check is made.
            client.execute(_node, "net stop " + SSM_SERVICE_NAME);
            agentClient.waitForStop(_node);
        }
        else {
            String binaryName = null;
            if (isSSMGreaterv4())
                binaryName = "ssmagent";
            else
                binaryName = "nco_m_ssmagent";

            // Get the default stop command.
            String cmd = _binDir + "/init." + binaryName + " stop";

            // On AIX the init script is not run, because stopsrc replaces it.
            if (_node.getArch() == Arch.AIX) {
                // Use the System Resource Controller (SRC) on AIX
                cmd = "stopsrc -s " + binaryName;
            }
            else if (_node.getArch() == Arch.SOLARIS_SPARC
                    || _node.getArch() == Arch.SOLARIS_X86) {
                // Solaris gets two attempts: svcadm first, then the command in cmd.
                try {

                    logger.info("================ SOLARIS 10...");
                    // Try running svcadm in case the target machine is Solaris 10
                    String solaris10Command = "svcadm disable -t " + binaryName;
                    client.execute(_node, solaris10Command);
                    agentClient.waitForStop(_node);
                    logger.info("================ SOLARIS 10 done 'svcadm'...");
                }
                catch (Exception e) {
                    // Ignored; the init script below is run anyway
                }
            }
            try {
                // Run the prepared command
                client.execute(_node, cmd);
                agentClient.waitForStop(_node);
            }
            catch (Exception e) {
                // An SNMP failure is expected when the agent goes down
                if (!SNMPException.class.isInstance(e.getCause())) {
                    // Only failures whose cause is an SNMPException are dropped. An SNMPException
                    // thrown directly has a different cause and is rethrown.
                    throw e;
                }
            }
        }

    }

    /**
     * Restarts the Agent.
     *
     * @throws Exception
     */
    public void restart() throws Exception {

        AgentClient agentClient = new AgentClient(_service);
        agentClient.rebootAgent(_node);
    }

    /**
     * Installs the patches of a collection that are not installed yet.
     * Throws an exception if any patches fail or none is applicable.
     */
    public void installPatches(LinkedHashMap<String, Patch> patchList)
            throws Exception {

        String logData = null;

        //	Remove patches that are already installed
        PatchClient c = new PatchClient(_service);
        // Installed entries are removed from the caller's map. After this call it holds only the
        // patches this call tried to install.
        Set<String> installedPatches = c.getPatches(_node);

        for (String str : installedPatches)
        {
            if (patchList.containsKey(str)) {
                patchList.remove(str);
            }
        }

        // Transfer, install and verification run in this order. The patch log is fetched only when
        // verification fails.
        if (patchList.size() > 0) {
            transfer(patchList);
            executeInstall(patchList);
            if (!verifyInstall(patchList)) {
                logData = getSSMPatchLog();
                logger.debug(logData);

                // Plural message.
                throw new ManagementException(ManagementErrorIdentifier.P_PATCH_INSTALL_FAILED,
                        new String[] {
                                patchList.keySet().toString(), logData
                        });
            }
        }
        else {
            // Reached when every requested patch was already installed or the map was empty.
            throw new ManagementException(ManagementErrorIdentifier.P_NO_APPLICABLE_PATCH,
                    new String[] {
                            patchList.keySet().toString()
                    });
        }
    }

    /**
     * Transfers the Patch's binary file(s) to the node via HTTP.  If the
     * depot directory equals the config directory, the files are uploaded
     * from the depot directly; otherwise they are first copied to a
     * temporary directory under the config directory.
     *
     * @param patchList
     */
    protected void transfer(HashMap<String, Patch> patchList)
            throws Exception {

        //  Determine if KDY_MANAGE_DEPOTDIR == KDY_CONFIG_DIR
        String depotDir = InitValues.getInstance().getConfigString("KDY_MANAGE_DEPOTDIR");
        String configDir = InitValues.getInstance().getConfigString("KDY_CONFIG_DIR");
        // Files are uploaded from a path under the depot. When the depot differs from the config
        // directory, they are staged under the config directory first.
        boolean areDirsEqual = TaskUtils.arePathsEqual(depotDir, configDir);

        // List of all the files to transfer
        List<String> allFiles = new ArrayList<String>();

        // Collect the binary and extra files of every patch
        for (Patch p : patchList.values()) {
            logger.info("patch list [" + p + "] patchBinaryPath [" + p.getPatchBinaryPath() + "]");

            allFiles.add(p.getPatchBinaryPath());
            logger.info("patch list [" + p + "] getPatchExtraFiles [" + p.getPatchExtraFiles() + "]");
            // Extra files are sent together with the binaries in one upload.
            allFiles.addAll(p.getPatchExtraFiles());
        }

        // HTTP
        IPAddress address = _httpServer;
        if (address == null) {
            // With no HTTP server given, the files are served from this host's address.
            address = new IPAddress(InetAddress.getLocalHost());
        }

        String uploadDir = "//ms/kdh/lib/depot/PACKAGES";
        boolean createdDir = false;
        String newDir = null;

        try {
            if (!areDirsEqual) {
                // Files must be copied to a temporary directory
                // so that they can be transferred via HTTP
                String tempDir = "kdy_" + Thread.currentThread().getName();
                String subDir = tempDir + "/PACKAGES";

                newDir = configDir + File.separator + tempDir;
                uploadDir = "//ms/kdh/lib/depot/" + subDir;
                createdDir = true;

                //  Copy from depotdir to a config dir.
                TaskUtils.copyFiles(depotDir + File.separator + "PACKAGES", configDir + File.separator + subDir, allFiles);
            }

            // Create the HTTP object
            HTTPUpload c = new HTTPUpload(_service,
                    uploadDir,
                    1920,
                    address,
                    false,
                    HTTPUpload.FILE_BASE_BIN);

            // Transfer the files
            logger.info("upload files [" + allFiles + "]");
            c.upload(_node, allFiles);
        }
        finally {
            // Once the directory is set up, it is deleted whether the copy or the upload succeeded
            // or threw.
            if (createdDir) {
                // Cleanup after HTTP upload
                logger.debug("Delete the temp directory [" + newDir + "]");
                TaskUtils.deleteDir(newDir);
            }
        }

        //  Transfer Complete

    }

    /**
     * Executes the installation commands for a collection of patches
     *
     * @param patchList
     * @throws Exception if any of the install commands fail.
     */
    protected void executeInstall(HashMap<String, Patch> patchList)
            throws Exception {

        String logData = null;

        AgentClient agentClient = new AgentClient(_service);
        ProcessClient processClient = new ProcessClient(_service);

        //  Iterate through each patch, and then perform their commands
        for (Patch curPatch : patchList.values()) {
            //  Open the logmonx client
            LogMonXClient lc = new LogMonXClient(_service);

            //  Get the initial filesize of the log.
            Long origFileSize = lc.getFileSize(_node, _logFile);

            //   Run the patch's commands grouped by command type 0, 1 and 2, in that order.
            for (int cmdtype : new int[]{0, 1, 2})
            {
                for (AgentCommand cmd : curPatch.getPatchCommands()) {
                    if (cmd.getType() == cmdtype) {
                        if (cmd.getCommand() == null
                                || cmd.getCommand().trim().length() == 0) {
                            //  Do nothing.  It has no command.
                            continue;
                        }

                        //  Do macro replacements and execute this command
                        String fullCommand = cmd.getCommand().replace("|BINDIR|", _binDir).replace("|PARAMS|", curPatch.getPatchParamsAsString());

                        try {
                            logger.debug("Executing patch command " + fullCommand + " for host " + _node.getIPAddress());
                            // The one-second pause follows only commands that returned normally.
                            processClient.execute(_node, fullCommand);

                            // Sleep for a second
                            Thread.sleep(1000);
                        }
                        catch (Exception e) {
                            //  If the cmd fail type is CONTINUE, then ignore the failure
                            //   and continue with the rest of the commands
                            if (cmd.getFailType() != null
                                    && cmd.getFailType().equalsIgnoreCase("CONTINUE")) {
                                logger.debug(_node.getIPAddress()
                                        + ": Ignoring failed command '"
                                        + fullCommand
                                        + "' since failtype is CONTINUE.");
                            }
                            else {
                                //  Re-throw the exception
                                throw e;
                            }
                        }

                        //  After every command of type 1, wait for the agent restart
                        //    and collect the install log
                        if (cmd.getType() == 1) {
                            //  Wait until the agent is finished rebooting
                            try {
                                // This runs after every type 1 command, including one whose
                                // failure was ignored under CONTINUE.
                                agentClient.waitForRestart(_node);

                                // The log is read from the size recorded before the patch's
                                // commands, so the text covers everything written since then.
                                Long logMonIndex = lc.monitorFile(_node,
                                        _logFile,
                                        new Integer(1),
                                        2000,
                                        origFileSize.intValue());
                                logger.debug("Index is " + logMonIndex);

                                //  Get the log data based on the filesize of the log now.
                                logData = lc.grabLog(_node, logMonIndex);

                                //  Remove the row from logmonx, since we extracted the text
                                lc.removeRow(_node, logMonIndex);

                                logger.debug("\n\n--------------- Install Log ('"
                                        + curPatch.getPatchName()
                                        + "')----------------");
                                logger.debug(logData);
                            }
                            catch (ManagementException mex) {
                                // The error id is kept, but the arguments are replaced by the
                                // whole patch log.
                                throw new ManagementException(mex.getErrorID(),
                                        getSSMPatchLog());
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Verifies a collection of patches to see that they are all installed
     *
     * @param patchList the collection of patches to install.
     *
     * @return whether all of the patches were installed successfully.
     *
     * @throws Exception
     */
    protected boolean verifyInstall(HashMap<String, Patch> patchList)
            throws Exception {

        boolean retval = true;
        PatchClient pc = new PatchClient(_service);
        Set<String> patches = pc.getPatches(_node);

        // Every patch is checked rather than stopping at the first failure, so each missing one is
        // logged.
        for (Patch curPatch : patchList.values()) {
            if (!patches.contains(curPatch.getPatchName())) {
                retval = false;
                logger.debug("Patch '"
                        + curPatch.getPatchName()
                        + "' failed to install on '"
                        + _node.getIPAddress().toString()
                        + "'.");
            }
        }

        return retval;
    }

    /**
     * Uninstalls a collection of patches
     *
     * @param patchList the collection of patches to be uninstalled
     *
     * @throws Exception
     */
    public void uninstallPatches(LinkedHashMap<String, Patch> patchList)
            throws Exception {

        // Check if the patches are installed
        PatchClient c = new PatchClient(_service);
        Set<String> installedPatches = c.getPatches(_node);
        // Keys are copied first because entries are removed from patchList inside the loop.
        // Removing while iterating its own key set would throw ConcurrentModificationException.
        Set<String> keystoremove = new HashSet<String>(patchList.size());

        keystoremove.addAll(patchList.keySet());

        for (String patchName : keystoremove) {
            if (!installedPatches.contains(patchName)) {
                // The caller's map is changed in place. Afterwards it holds only the patches found
                // installed.
                patchList.remove(patchName);
            }
        }

        if (patchList.size() > 0) {

            executeUninstall(patchList.values());
            if (!verifyUninstall(patchList.values())) {

                //	Gather the log data only once for all patches.
                String logData = getSSMPatchLog();
                logger.debug(logData);
                throw new ManagementException(ManagementErrorIdentifier.P_PATCH_UNINSTALL_FAILED,
                        new String[] {
                                patchList.keySet().toString(), logData
                        });
            }

        }
        else {
            // Reached when none of the requested patches is installed or the map was empty.
            throw new ManagementException(ManagementErrorIdentifier.P_NO_APPLICABLE_PATCH,
                    new String[] {
                            patchList.keySet().toString()
                    });
        }

    }

    /**
     * Executes the uninstall command for each patch of a collection
     *
     * @param patchList a collection of patches to uninstall.
     *
     * @throws Exception
     */
    private void executeUninstall(Collection<Patch> patchList)
            throws Exception {

        AgentClient agentClient = new AgentClient(_service);
        ProcessClient processClient = new ProcessClient(_service);

        //  Iterate through each patch, and then perform their commands
        for (Patch curPatch : patchList) {
            //  Open the logmonx client
            LogMonXClient lc = new LogMonXClient(_service);

            //  Get the initial filesize of the log.
            Long origFileSize = lc.getFileSize(_node, _logFile);
            String patchman = null;

            //  Create the command string
            if (_isWindows) {
                // The patch name is wrapped in double quotes so that a name with spaces stays one
                // argument.
                patchman = new String("cmd /c cd " + _binDir + " && patchman.exe -r \"" + curPatch.getPatchName() + '"');
            }
            else {
                patchman = new String(_binDir + "/patchman -r \"" + curPatch.getPatchName() + '"');
            }

            try {
                logger.debug("Executing unpatch command "
                        + patchman
                        + " for host "
                        + _node.getIPAddress());
                // Even when this fails, waitForRestart below is still called, and it may throw.
                processClient.execute(_node, patchman);
            }
            catch (Exception e) {
                // Ignored; the result is checked by verifyUninstall.
            }

            //  Wait until the agent is finished rebooting.
            //	Any failure is caught later by the verification.
            agentClient.waitForRestart(_node);

            Long logMonIndex = lc.monitorFile(_node,
                    _logFile,
                    null,
                    1000,
                    origFileSize.intValue());
            logger.debug("Logmon index is " + logMonIndex);

            //  Get the log data based on the filesize of the log now.
            String logData = lc.grabLog(_node, logMonIndex);

            //  Remove the row from logmonx, since we extracted the text
            lc.removeRow(_node, logMonIndex);

            logger.debug("\n\n------------ Uninstall Log ('"
                    + curPatch.getPatchName()
                    + "')--------------");
            logger.debug(logData);
        }

    }

    /**
     * Verifies that none of a collection of patches is still installed
     *
     * @param patchList
     *
     * @return whether all of the patches were uninstalled
     *
     * @throws Exception
     */
    private boolean verifyUninstall(Collection<Patch> patchList)
            throws Exception {

        boolean retval = true;
        PatchClient pc = new PatchClient(_service);
        Set<String> patches = pc.getPatches(_node);

        for (Patch curPatch : patchList) {
            if (patches.contains(curPatch.getPatchName())) {
                retval = false;
                logger.error("Patch '"
                        + curPatch.getPatchName()
                        + "' failed to UNinstall on '"
                        + _node.getIPAddress().toString()
                        + "'.");
            }
        }

        return retval;
    }

    /**
     * Set a new Node for futher management
     *
     * @param node the node to be reference
     */
    public void setNode( SSMNode node) {

        // Only the node changes. _isWindows, _binDir and _logFile keep the values computed for the
        // node given at construction.
        this._node = node;
    }

    /**
     * Gets the content of the SSM patch log
     *
     * @return the log data, or "N/A" if it cannot be read
     */
    protected String getSSMPatchLog() {

        // No Exception escapes this method. Any failure is logged and "N/A" is returned.
        String logData = "N/A";
        try {
            // Create LOGMONX Client
            LogMonXClient lc = new LogMonXClient(_service);
            Long bufferSize = lc.getFileSize(_node, _logFile);
            logData = lc.grabLog(_node, bufferSize);
        }
        catch (Exception e1) {
            logger.error(e1);
        }
        return logData;
    }
}
