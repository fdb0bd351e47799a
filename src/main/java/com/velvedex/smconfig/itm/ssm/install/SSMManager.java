package com.velvedex.smconfig.itm.ssm.install;

import com.ibm.tivoli.itm.install.bundle.AgentBundleDescriptor;
import com.ibm.tivoli.itm.install.bundle.BundleVersion;
import com.ibm.tivoli.itm.install.depot.TEMSDepot;
import com.velvedex.smconfig.itm.core.Agent;
import com.velvedex.smconfig.itm.core.Arch;
import com.velvedex.smconfig.itm.install.IAgentManager;
import com.velvedex.smconfig.itm.install.InstallAgentManager;
import com.velvedex.smconfig.itm.services.remoteaccess.IRemoteAccessService;
import com.velvedex.smconfig.itm.services.remoteaccess.RemoteAccessAuthenticationFailure;
import com.velvedex.smconfig.itm.services.remoteaccess.RemoteAccessException;
import com.velvedex.smconfig.itm.services.remoteaccess.RemoteSessionID;
import com.velvedex.smconfig.itm.services.snmp.ISNMPService;
import com.velvedex.smconfig.itm.services.snmp.SNMPException;
import com.velvedex.smconfig.itm.services.snmp.SNMPTimeoutException;
import com.velvedex.smconfig.itm.ssm.SSMNode;
import com.velvedex.smconfig.itm.ssm.SSMProductDetector;
import com.velvedex.smconfig.itm.task.ManagementErrorIdentifier;
import com.velvedex.smconfig.itm.task.ManagementException;
import com.velvedex.smconfig.itm.task.SSMErrorIdentifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class to manage the lifecycle of an SSM agent.
 * This class is responsible for installing, uninstalling, starting, and stopping  agents.
 */
public class SSMManager
{

 
    /** The Logger. */
    private static final Log logger = LogFactory.getLog(SSMManager.class);

    /** The TEMS/SSM node. */
    protected SSMNode _node;

    /** The delegate class 
     * for performing remote installations and interrogations. */
    private IAgentManager _delegate;

    /** The remote access service. */
    private IRemoteAccessService _remoteAccessService;

    /** The SNMP Service. */
    private ISNMPService _snmpService;

  
    /** The repository of installable packages. */
    private TEMSDepot _packageRepository;

    /** The product code of the SSM agent bundles. */
    public static final String _SSM_PRODUCT_CODE = "ssm";

    /** 
     * Constructor.
     * It creates the platform specific agent manager (Windows or Unix)
     * and initializes that instance with the {@link SSMNode} and a remote access service.
     * @param node                  TEMS/SSM node
     * @param remoteAccessService   remoted access service for node
     * @param snmpService           snmp connection service
     * @param depot                 the {@link TEMSDepot}
     */
    public SSMManager(SSMNode node, IRemoteAccessService remoteAccessService,
                      ISNMPService snmpService,
                      TEMSDepot depot)
    {
        _node = node;
        _remoteAccessService = remoteAccessService;
        _snmpService = snmpService;
        _packageRepository = depot;
        // The platform manager is chosen once from the arch. WINNT gets the Windows manager, and
        // every other arch, AIX included, gets the Unix manager.
        if (_node.getArch().equals(Arch.WINNT)) {
            _delegate = new WindowsSSMAgentManager(_node,
                    _remoteAccessService);
        } else {
            _delegate = new UnixSSMAgentManager(_node, _remoteAccessService);
        }
    }
    
    
	/** Checks the file-system for an SSM installation..
    *
	 * @param instParams Installation parameters
	 * @return true if the agent binary exists below the install path
	 * @throws ManagementException
	 */
	private boolean checkFilesystemForAgent(SSMInstallParameters instParams)
			throws ManagementException {
		boolean agentExistsOnDisk = false;
		RemoteSessionID session = null;

		try {
			session = _remoteAccessService.remoteLoginSetup(_node
					.getIPAddress(), _node.getCredentials());
			String installDirectory = instParams.getInstallPath();
			String agentBinary;
			// For example, with install path "/opt/netcool/ssm" on Unix, the agent binary is
			// checked at "/opt/netcool/ssm/bin/ssmagent".
			if (_node.getArch().equals(Arch.WINNT))
				agentBinary = installDirectory + "\\bin\\ssmagent.exe";
			else
				agentBinary = installDirectory + "/bin/ssmagent";
			if (_remoteAccessService.remotePathExists(session, agentBinary)) {
				logger.debug("Found agent on filesystem at location "
						+ instParams.getInstallPath());
				agentExistsOnDisk = true;
			}
		} catch (RemoteAccessAuthenticationFailure e) {
			logger.error("Remote authentication exception during install", e);
			throw ManagementException.createAuthenticationFailure(_node, e);
		} catch (RemoteAccessException e) {
			logger.error("Remote access exception during install", e);
			throw new ManagementException(e.toErrorIdentifier(),
					"Remote access failure "+e.getLocalizedMessage(), e);
		} finally {
			// The session is null when login setup threw, so teardown runs only for a session that
			// was opened.
			if (session != null) {
				_remoteAccessService.remoteLoginTeardown(session);
			}
		}
		return agentExistsOnDisk;
	}

    /**
     * Installs a specific version of the agent (operatingSystem and architecture
     *discovered from SNMP data in SSMNode).  
     * 
     * @param version bundle version selector
     * @param instParams    Installation parameters
     * @param overwrite    Overwrite any existing installation if true
     * @throws ManagementException the management exception
     */
    public void installSSM(BundleVersion version, 
                           SSMInstallParameters instParams,
    		boolean overwrite) throws ManagementException
    {
        // first determine which package we want to locate from the
        // current node-state which could be brand new
        AgentBundleDescriptor bundToInstall = determineInstallAgentBundle(version);
        // A null bundle means the depot has nothing for this version and arch. The message shows
        // the version without dots, or "NULL" when no version was given.
        if (bundToInstall == null) {
            throw new ManagementException(
                ManagementErrorIdentifier.I_NO_APPROPRIATE_PACKAGE,
                new String[]{(version == null ? "NULL" : version.toStringWithoutDots())}
                );
        }
        // next check the existing agent instance; the current agent might be
        // down therefore we must also check for an existing agent on the filesystem
        if (_node.getAgent() != null) {
            // we known there is an alredy running agent...
            if (!overwrite) {
                throw new ManagementException(
                    SSMErrorIdentifier.I_SSM_ALREADY_INSTALLED
                    );
            }
            // we found an existing agent but have been asked to overwrite it.
            // so uninstall the existing agent before proceeding
            logger.debug("Uninstalling existing agent");
            // Passing null selects the bundle matching the running agent's version string. If the
            // agent has no version string, the newest base bundle is used instead.
            _delegate.uninstall(determineInstallAgentBundle(null), instParams.getInstallPath());
        } else {
            logger.debug("No running agent found, checking remote filesystem for evidence of agent installation...");
            // check filesystem for existing install; uninstall it when asked to
            // overwrite, otherwise bail out
        	boolean agentExists = checkFilesystemForAgent(instParams);
            // Here no running agent supplied a version. An agent on disk is uninstalled only when
            // overwrite is set and otherwise rejected. When nothing is on disk, installation
            // simply continues.
            if (agentExists & overwrite) {
                logger.debug("Uninstalling existing agent found on filesystem");
                 // The bundle is null because no running agent is known to name one. Only the
                 // install path guides this uninstall.
                 _delegate.uninstall(null, instParams.getInstallPath());
            } else {
            	if(agentExists){
            		throw new ManagementException(
                            SSMErrorIdentifier.I_SSM_ALREADY_INSTALLED
                            );
            	}
            }
        }
        logger.debug("Attempting to install "+bundToInstall.getProductDescription());
    	_delegate.install(bundToInstall, instParams);
    	
        logger.debug("Installation complete. Attempting to contact new agent");
        try {
        	// The SNMP settings from the install parameters are applied to the node before the
        	// detector polls the new agent.
        	instParams.setupSnmpForNode(_node);
            (new SSMProductDetector(_node, _snmpService)).detect(10, 6);
        } catch (SNMPTimeoutException e) {
            logger.error("Failed to contact new agent. [SNMP timeout]");
            throw ManagementException.createSNMPTimeout("installSSM", e);    
        } catch (SNMPException e) {
            logger.error("Failed to contact new agent. [SNMP error]", e);
            throw ManagementException.createSNMPError("installSSM", e);
        }
        logger.debug("Agent installed and contacted on node: "+_node.getIPAddress());
    }
    
    /**
     * Uninstalls an SSM agent.  If the install path is null, it will use 
     * the default install path for
     * the architecture in question
     * @param installPath where the SSM is installed
     * @throws ManagementException the management exception
     */
    public void uninstallSSM(String installPath) throws ManagementException
    {
        // first locate the package of the agent (or the latest one).
        AgentBundleDescriptor pkg = determineInstallAgentBundle(null);
        logger.debug("Attempting to uninstall SSM on node "
                + _node.getIPAddress());
        // A null install path is passed through unchanged to the platform manager.
        _delegate.uninstall(pkg, installPath);
        logger
                .debug("Uninstallation complete, now verifying agent is not running.");
        // we have just uninstalled the agent so don't expect to receive any
        // pings from each node we are uninstalling from. However, the agent
        // may still be running for a while after the uninstall,
        // therefore we retry for a reasonable time (i.e. 3 times over 4.5s) to
        // ensure that the SNMP server agent isn't responding by the time we're done.
        try {
            // Any SNMPException thrown by the detector counts as a successful uninstall, even on
            // the first poll. No answer over SNMP is taken to mean the agent is gone.
            SSMProductDetector detector = new SSMProductDetector(_node, _snmpService);
            // This polls at most 3 times and sleeps 1.5s after each poll that still sees an agent,
            // so the wait is at most 3 x 1.5s = 4.5s. It stops polling as soon as the node reports
            // no agent.
            for (int pollInstances=0; 
                 pollInstances<3; 
                 ++pollInstances ) {
                // we are detecting in a loop with intervening sleep here
                detector.detect();
                if (_node.getAgent() == null) {
                    // we no longer have an agent
                    break;
                }
                // still have an agent so let's sleep for 1.5s
                try { Thread.sleep(1500); } catch (InterruptedException e1) {
                    // swallow
                }
            }
            // Reaching this point with an agent still detected means all 3 polls got an answer, so
            // the uninstall is reported as not taking effect.
            if (_node.getAgent() != null) {
                logger.debug("Agent is still responding after uninstallation.");
                throw new ManagementException(
                    SSMErrorIdentifier.G_SSM_STILL_RESPONSIVE
                    );
            }
            logger.debug("Agent uninstalled successfully on node: " 
                    + _node.getIPAddress());
        } catch (SNMPException e) {
            // no SNMP answer means the agent is gone
            logger.debug("Agent uninstalled successfully on node: " 
                    + _node.getIPAddress());
        }
    }

    /**
     * Determine install agent bundle.
     *
     * @param version    bundle version selector, or null to use the agent's version
     * @return the agent bundle descriptor
     * @throws ManagementException the management exception
     */
    private AgentBundleDescriptor determineInstallAgentBundle(BundleVersion version) throws ManagementException
    { 
        // With a null version, the detected agent's version is used when it has a version string.
        // Otherwise the newest base bundle is used. The result may be null when the depot holds no
        // match, and callers must handle that.
        if (version == null) {
            // this is the first step of a lifecycle operation.
            // if we have the agent then it might have a version - use that in
            // installation
            Agent agent = _node.getAgent();
            if (agent != null && agent.getVersionString() !=null) {
                logger.info("Looking up package with version "
                            +agent.getVersion()
                            +" arch "
                            +_node.getArch().toString());
                // use agent version
                return _packageRepository.getBundle(_SSM_PRODUCT_CODE, agent.getVersion(), _node.getArch().toString());
            } else {
                // no agent version so let's just get the most recent bundle
                // (i.e. let's get a greenfield)
                return getRecentAgentBundle();
            }
        } else {
            logger.info("Looking up package with version "+version+" arch "+_node.getArch().toString());
            return _packageRepository.getBundle(_SSM_PRODUCT_CODE,
                                                   version,
                                                   _node.getArch().toString());
        }
    }
    
    /**
     * Returns the most recent agent bundle still held in the {@link TEMSDepot}.
     * @return AgentBundleDescriptor
     */
    private AgentBundleDescriptor getRecentAgentBundle() {
        logger.info("Getting recent agent bundle");
        BundleVersion mostRecent = null; 
        for (AgentBundleDescriptor pkg : _packageRepository.getBundles()) {
            
            // The product code is matched ignoring case. The arch is matched against the node's
            // arch after converting the bundle's arch string.
            if (pkg.getProductCode().compareToIgnoreCase(_SSM_PRODUCT_CODE) == 0) {
                if (_node.getArch() == Arch.valueOf(pkg.getArchType())) {
                    BundleVersion version = pkg.getVersion();
                    
                    // Only level "000" bundles, the base product, are candidates, so a patch
                    // bundle is never chosen here. The comparison takes only strictly newer
                    // versions, so among equal versions the first one found is kept.
                    if(version.getLevel().equals("000")){
                    	// level 000 indicate this is not a patch but base product
                        if (mostRecent==null  || 
                                InstallAgentManager.compareVersions(version, mostRecent)==1)
                            {
                            // pckage version is more than current most recent
                                mostRecent = version;
                            }
                    }
                    
                }
            }
        } 
        if (mostRecent == null) {
            logger.info("No such bundle found");
            return null;
        } else {
            // The descriptor is fetched again from the depot by the winning version and the node's
            // arch rather than kept from the loop.
            AgentBundleDescriptor recent = _packageRepository.getBundle(_SSM_PRODUCT_CODE,
                                                  mostRecent,
                                                  _node.getArch().toString());
            logger.info("Found bundle with version "+mostRecent);
            return recent;
        }
    }

    
    /**
     * Stops a currently held agent instance on the node.
     * @param installPath where the SSM is installed
     * @throws ManagementException the management exception
     */
    public void stopSSM(String installPath) throws ManagementException
    {
        // Detection runs first so that the node's agent, and its version, picks the bundle. An
        // SNMP failure here aborts before anything is stopped, unlike the check after the stop.
        try {
            (new SSMProductDetector(_node, _snmpService)).detect();
        } catch (SNMPTimeoutException e) {
            throw ManagementException.createSNMPTimeout("stopSSM", e);
        } catch (SNMPException e) {
            throw ManagementException.createSNMPError("stopSSM", e);
        }
        
        logger.debug("Attempting to stop agent on node "+_node.getIPAddress());
        // first locate the package corresponding to the currently running agent.
        AgentBundleDescriptor bundle = determineInstallAgentBundle(null);
        if (bundle == null) {
            // The version is shown without dots, for example "4.0" becomes "40". With no agent it
            // is "n/a", and a null version string stays null.
            String version = _node.getAgent()!=null?_node.getAgent().getVersionString():"n/a"; 
            if(version != null){
                version = version.replace(".", "");
            }
            throw new ManagementException(ManagementErrorIdentifier.I_NO_APPROPRIATE_PACKAGE,
                new String [] {version}
                );
        }
        logger.debug("Found installed agent on node: "+bundle); 
        // now stop the agent using the target platform manager
        logger.debug("Attempting to stop agent");
         
		_delegate.stop(installPath);
		logger.debug("Agent stop complete. Verifying agent is no longer running..");

        // now verify the agent is no longer running. this test can be achieved 
        // through SNMP.
        try {
            (new SSMProductDetector(_node, _snmpService)).detect();
            // A single detection after the stop, with no retry. An SNMPException from it is
            // treated as the agent being stopped.
            if (_node.getAgent() != null) {
                logger.debug("Agent still responding to SNMP after stop!");
                throw new ManagementException(
                    SSMErrorIdentifier.G_SSM_STILL_RESPONSIVE
                    );
            }
            logger.debug("Agent stopped successfully on node: "+_node.getIPAddress());
        } catch (SNMPException e) {
            logger.debug("Agent stopped successfully on node: "+_node.getIPAddress());
        }
    }
	/**
     * Start installed agent.
	 * @param installPath where the SSM is installed
     * @throws ManagementException the management exception
     */
    public void startSSM(String installPath) throws ManagementException
    {
        // first try to snmp query the node to see if there is a running agent
        // that meant the user invoked the command in error
        try {
           (new SSMProductDetector(_node, _snmpService)).detect(5, 1);
           // Only a timeout means no agent is running. A detected agent or any other SNMP error
           // aborts before the start command is sent. The "startSSM1" and "startSSM2" tags tell
           // the pre-start and post-start checks apart.
           if (_node.getAgent() != null ) {
               // still have an agent, we've screwed up
               throw new ManagementException(
                   SSMErrorIdentifier.S_SSM_ALREADY_RUNNING
                   );
           }
        } catch (SNMPTimeoutException e1) {
           // no running agent so that's the correct condition to be in
           logger.debug("No running agent found..");
        } catch (SNMPException e2) {
            throw ManagementException.createSNMPError("startSSM1", e2);
        }
        logger.debug("Attempting to start agent on node "+_node.getIPAddress());
		// now start the agent using the target platform manager
		_delegate.start(installPath);
        logger.debug("Start complete. Pinging agent to make sure it is alive...");
        // now verify the existence of the agent through SNMP
        try {
        	(new SSMProductDetector(_node, _snmpService)).detect(10, 3);
            // Reaching here with an agent means the new agent answered. A timeout instead is
            // reported as a start failure.
            if (_node.getAgent() == null) {
                throw new ManagementException(SSMErrorIdentifier.P_SSM_NOT_RUNNING);
            }
            logger.debug("Agent started successfully and is responding to SNMP");
        } catch (SNMPTimeoutException e) {
            logger.debug("Agent is not responding to SNMP queries.");
            throw ManagementException.createSNMPTimeout("startSSM", e);
        } catch (SNMPException e) {
            throw ManagementException.createSNMPError("startSSM2", e);
        }
    }
    
  
	

    public void setNode(SSMNode node) {
        // The platform manager is made again for the new node, as the constructor makes it.
        _node = node;
        if (_node.getArch().equals(Arch.WINNT)) {
            _delegate = new WindowsSSMAgentManager(_node,
                    _remoteAccessService);
        } else {
            _delegate = new UnixSSMAgentManager(_node, _remoteAccessService);
        }

    }
}
