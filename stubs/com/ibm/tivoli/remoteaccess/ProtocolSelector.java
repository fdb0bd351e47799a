/*
 * Stand-in for the remote execution library's protocol selector: see RemoteAccess.
 */
package com.ibm.tivoli.remoteaccess;

public class ProtocolSelector {

    /** Opens the first candidate whose session begins, or throws the last failure. */
    public static RemoteAccess selectProtocol(String host, RemoteAccess[] candidates) throws Exception {
        Exception last = new java.net.ConnectException("No protocol for " + host);
        for (RemoteAccess candidate : candidates) {
            try {
                candidate.beginSession(host);
                return candidate;
            } catch (Exception e) {
                last = e;
            }
        }
        throw last;
    }
}
