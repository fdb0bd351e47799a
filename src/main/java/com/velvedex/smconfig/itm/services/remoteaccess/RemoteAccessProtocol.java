/*
 * A fixed set of protocol constants that callers compare by identity. The private constructor
 * means no other instances can exist.
 */
package com.velvedex.smconfig.itm.services.remoteaccess;

public class RemoteAccessProtocol 
{
	private RemoteAccessProtocol() {
		//private constructor so that only the constants below exist.
	}

	public static final RemoteAccessProtocol ANY = new RemoteAccessProtocol();
	public static final RemoteAccessProtocol SSH = new RemoteAccessProtocol();
	public static final RemoteAccessProtocol SMB = new RemoteAccessProtocol();
	public static final RemoteAccessProtocol RSH = new RemoteAccessProtocol();
	public static final RemoteAccessProtocol REXEC = new RemoteAccessProtocol();

	public static String convertToString(RemoteAccessProtocol protocol) {
		String rc = "ANY";

		// equals is not overridden here, so it compares identity. Any value other than the four
		// named ones yields "ANY". The protocol passed in must not be null.
		if(protocol.equals(SSH))
			rc =  "SSH";
		else if(protocol.equals(SMB))
			rc =  "SMB";
		else if(protocol.equals(RSH))
			rc =  "RSH";
		else if(protocol.equals(REXEC))
			rc =  "REXEC";

		return rc;
	}
}
