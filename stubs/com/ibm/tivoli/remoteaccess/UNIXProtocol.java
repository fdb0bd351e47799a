/*
 * Stand-in for the remote execution library's UNIX protocols (see RemoteAccess). The port is kept
 * but not used, since the node is this machine.
 */
package com.ibm.tivoli.remoteaccess;

public abstract class UNIXProtocol extends RemoteAccess {

    private int _port = -1;

    protected UNIXProtocol(String user) {
        super(user);
    }

    public void setPortNumber(int port) {
        _port = port;
    }
}
