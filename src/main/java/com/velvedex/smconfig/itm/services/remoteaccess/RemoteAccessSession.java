/*
 * Ties a session id to its open RemoteAccess connection and the options it was created with.
 * RXARemoteAccessImpl keeps these in its session map and reads the execute timeout from them.
 */
package com.velvedex.smconfig.itm.services.remoteaccess;

import com.ibm.tivoli.remoteaccess.RemoteAccess;

import java.util.HashMap;

public class RemoteAccessSession {

    RemoteSessionID _id;

    RemoteAccess _remote;

    RemoteAccessOptions _options;

    public RemoteAccessSession(RemoteSessionID id, RemoteAccess remote, RemoteAccessOptions options) {
        _id = id;
        _remote = remote;
        // Replacing null with an empty map means getTimeout returns its default, giving 600
        // seconds, or 600000 ms. setOptions still accepts null, so callers check for it.
        _options = (options == null) ? new RemoteAccessOptions(new HashMap<String, String>()) : options;
    }

    public RemoteSessionID getId() {
        return _id;
    }

    public void setId(RemoteSessionID myId) {
        _id = myId;
    }

    public RemoteAccessOptions getOptions() {
        return _options;
    }

    public void setOptions(RemoteAccessOptions myOptions) {
        _options = myOptions;
    }

    public RemoteAccess getRemote() {
        return _remote;
    }

    public void setRemote(RemoteAccess myRemote) {
        _remote = myRemote;
    }
}
