package com.velvedex.smconfig.itm.core;

import com.velvedex.smconfig.itm.services.remoteaccess.RemoteAccessCredentials;

/**
 * The Node class is used to be used as a holder for information relating
 * to a managed node on which you can deploy ITM components.
 */

public class Node {

    /**
     * The remote access credentials required to access the node
     */
    private RemoteAccessCredentials _remoteAccessCredentials;


    /**
     * The IP address of the remote node
     */
    private IPAddress _ipAddress;


    /**
     * The architecture of the remote node
     */
    private Arch _arch;


    /**
     * An existing ITM agent on the node.
     */
    private Agent _agent;


    /**
     * Constructor for the Node POJO
     *
     * @param ipAddress
     */
    public Node(IPAddress ipAddress) {
        // Credentials, arch and agent start as null; a null arch makes ArchDetector probe the
        // node.
        _ipAddress = ipAddress;
    }


    public Arch getArch() {
        return _arch;
    }


    public Agent getAgent() {
        return _agent;
    }

    public void setAgent(Agent agent) {
        _agent = agent;
    }


    public IPAddress getIPAddress() {
        return _ipAddress;
    }


    public RemoteAccessCredentials getCredentials() {
        // Null until setCredentials is called; ArchDetector passes it as is to remoteLoginSetup.
        return _remoteAccessCredentials;
    }


    public void setCredentials(RemoteAccessCredentials remoteAccessCredentials) {
        _remoteAccessCredentials = remoteAccessCredentials;
    }


    public void setArch(Arch arch) {
        // Setting null or Arch.UNKNOWN lets the next ArchDetector run probe again.
        _arch = arch;
    }


    public String toString() {
        // Throws NullPointerException if the node was built with a null address.
        return _ipAddress.toString();
    }


}
