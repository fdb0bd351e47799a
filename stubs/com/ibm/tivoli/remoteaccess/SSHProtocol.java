/*
 * Stand-in for the remote execution library's SSH protocol: see RemoteAccess.
 */
package com.ibm.tivoli.remoteaccess;

import java.io.File;

public class SSHProtocol extends UNIXProtocol {

    public SSHProtocol(String user, byte[] password) {
        super(user);
    }

    public SSHProtocol(File keyFile, String user, byte[] passphrase) {
        super(user);
    }
}
