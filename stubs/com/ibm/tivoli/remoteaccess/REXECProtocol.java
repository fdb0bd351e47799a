/*
 * Stand-in for the remote execution library's REXEC protocol: see RemoteAccess.
 */
package com.ibm.tivoli.remoteaccess;

public class REXECProtocol extends UNIXProtocol {

    public REXECProtocol(String user, byte[] password) {
        super(user);
    }
}
