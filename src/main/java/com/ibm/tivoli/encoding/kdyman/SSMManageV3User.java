/*
 * Holds the SNMP v3 user name, the authentication and privacy types with their passwords, and the
 * encpass flag. Both passwords are written and read as ordinary length-prefixed strings like any
 * other field, and only toString hides them.
 */
package com.ibm.tivoli.encoding.kdyman;

import com.ibm.tivoli.encoding.DataRep;

import java.nio.ByteBuffer;

/**
 * The SNMP v3 user of a manage command. Wire layout: username, authtype, apassword, privtype,
 * ppassword, a one-byte encpass flag.
 */
public class SSMManageV3User {
    public String username = "";
    public AuthType authtype = AuthType.AUTH_NONE;
    public String apassword = "";
    public PrivType privtype = PrivType.PRIV_NONE;
    public String ppassword = "";
    public boolean encpass = false;

    public void encodeStruct(ByteBuffer buffer) {
        WireFormat.putString(buffer, username);
        // Authentication and privacy types go out as ordinals, so reordering AuthType or PrivType
        // changes what the peer reads. An unknown ordinal on decode keeps the current value.
        WireFormat.putInt(buffer, authtype.ordinal());
        WireFormat.putString(buffer, apassword);
        WireFormat.putInt(buffer, privtype.ordinal());
        WireFormat.putString(buffer, ppassword);
        WireFormat.putBoolean(buffer, encpass);
    }

    public void decodeStruct(ByteBuffer buffer, DataRep rep) {
        username = WireFormat.getString(buffer, rep);
        authtype = WireFormat.getEnum(buffer, AuthType.values(), authtype);
        apassword = WireFormat.getString(buffer, rep);
        privtype = WireFormat.getEnum(buffer, PrivType.values(), privtype);
        ppassword = WireFormat.getString(buffer, rep);
        // encpass is one byte, and any nonzero value decodes as true.
        encpass = WireFormat.getBoolean(buffer);
    }

    @Override
    public String toString() {
        // Passwords are never printed.
        return "username=" + username + ", authtype=" + authtype + ", apassword=*********"
            + ", privtype=" + privtype + ", ppassword=*********, encpass=" + encpass;
    }
}
