/*
 * Stand-in for the remote execution library's RSH protocol: see RemoteAccess.
 */
package com.ibm.tivoli.remoteaccess;

public class RSHProtocol extends UNIXProtocol {

    public RSHProtocol(String user, String password) {
        super(user);
    }
}
