package com.velvedex.smconfig.itm.core;

import com.velvedex.smconfig.itm.services.remoteaccess.IRemoteAccessService;
import com.velvedex.smconfig.itm.services.remoteaccess.RemoteAccessAuthenticationFailure;
import com.velvedex.smconfig.itm.services.remoteaccess.RemoteAccessException;
import com.velvedex.smconfig.itm.services.remoteaccess.RemoteSessionID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Utility class for detecting the platform type for a managed node
 * </p>
 */

public class ArchDetector {

    /**
     * Logger instance
     */
    private static final Log logger = LogFactory.getLog(ArchDetector.class);

    /**
     * The node object on which the arch detection will occur
     */
    private Node _node;


    /**
     * The remote access service to use.
     */
    private IRemoteAccessService _raService;


    /**
     * Constructor for ArchDetector instance
     */
    public ArchDetector(Node node, IRemoteAccessService raService) {
        _node = node;
        _raService = raService;
    }


    /**
     * Detects the remote node's platform and stores it on the node
     *
     * @throws RemoteAccessException
     * @throws RemoteAccessAuthenticationFailure
     */
    public void detectPlatform() throws RemoteAccessException, RemoteAccessAuthenticationFailure {
        RemoteSessionID rsc = null;

        // Only proceed if platform hasn't been set yet...
        if (_node.getArch() != null && _node.getArch() != Arch.UNKNOWN) {
            return;
        }

        // With no service, the node's arch stays as it was and no error is raised.
        if (_raService == null) {
            return;
        }

        try {
            logger.debug("Attempting to determine node platform for " + _node.getIPAddress());
            // If setup throws, rsc stays null and the finally block has nothing to tear down.
            rsc = _raService.remoteLoginSetup(_node.getIPAddress(), _node.getCredentials());
            // If detection throws, the node keeps its previous arch.
            _node.setArch(_raService.determineRemotePlatform(rsc));
            logger.debug("Node " + _node.getIPAddress() + " platform detected as: " + _node.getArch());
        } finally {
            // Remove session from service...
            if (rsc != null) {
                // Runs on success and failure alike; an exception thrown here replaces any
                // exception from the try block.
                _raService.remoteLoginTeardown(rsc);
            }
        }
    }
}
