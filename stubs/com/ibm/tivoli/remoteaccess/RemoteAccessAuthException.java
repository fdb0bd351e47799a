/*
 * Stand-in for the remote execution library's login failure: see RemoteAccess.
 */
package com.ibm.tivoli.remoteaccess;

public class RemoteAccessAuthException extends Exception {

    private static final long serialVersionUID = 1L;

    public RemoteAccessAuthException(String message) {
        super(message);
    }
}
