package com.velvedex.smconfig.itm.services.remoteaccess;

/**
 * Identifies an open remote access session; equal numbers are the same session.
 */
public class RemoteSessionID {

    private final int _id;

    public RemoteSessionID(int id) {
        _id = id;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof RemoteSessionID) && ((RemoteSessionID)o)._id == _id;
    }

    @Override
    public int hashCode() {
        return _id;
    }

    @Override
    public String toString() {
        return Integer.toString(_id);
    }
}
