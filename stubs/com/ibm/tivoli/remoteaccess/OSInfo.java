/*
 * Stand-in for the remote execution library's OS description: see RemoteAccess.
 */
package com.ibm.tivoli.remoteaccess;

public class OSInfo {

    private final OSResourceType _type;
    private final String _name;

    public OSInfo(OSResourceType type, String name) {
        _type = type;
        _name = name;
    }

    public OSResourceType getOSResourceType() {
        return _type;
    }

    public String getFreeformOSName() {
        return _name;
    }
}
