package com.velvedex.smconfig.itm.services.remoteaccess;

/**
 * Thrown when the remote host rejects the supplied credentials.
 */
public class RemoteAccessAuthenticationFailure extends Exception {

	/**
	 * Carries no message or cause, so callers see only the type.
	 */
	private static final long serialVersionUID = 1L;
	
}
