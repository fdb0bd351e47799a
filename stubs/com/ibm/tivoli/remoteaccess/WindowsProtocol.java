/*
 * Stand-in for the remote execution library's Windows protocol. This node is not Windows, so a
 * session never opens.
 */
package com.ibm.tivoli.remoteaccess;

import java.io.IOException;
import java.net.ConnectException;

public class WindowsProtocol extends RemoteAccess {

    public WindowsProtocol(String user, byte[] password) {
        super(user);
    }

    @Override
    public void beginSession(String host) throws IOException {
        throw new ConnectException("No Windows service on " + host);
    }

    public ProgramOutput run(String cmd, String[] environment, int timeoutMs, boolean wait, boolean console)
            throws IOException {
        return run(cmd, timeoutMs);
    }
}
