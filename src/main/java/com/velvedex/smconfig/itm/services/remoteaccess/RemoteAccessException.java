/*
 * Wraps a failed remote-access step with a message and cause, and maps the cause's type to a
 * management error code.
 */
package com.velvedex.smconfig.itm.services.remoteaccess;

import com.velvedex.smconfig.itm.task.ManagementErrorIdentifier;

import java.net.ConnectException;
import java.net.UnknownHostException;

public class RemoteAccessException extends Exception {

	private static final long serialVersionUID = 1L;

	public RemoteAccessException(String msg) {
		super(msg);
	}

	public RemoteAccessException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public RemoteAccessException(Exception e) {
		super(e);
	}

	/**
	 * Only the direct cause is checked, and subclasses match through instanceof. For example, a
	 * refused connection whose cause is a ConnectException gives G_CONNECTION_FAILURE.
	 */
	public ManagementErrorIdentifier toErrorIdentifier() {
		if(getCause() == null)
			return ManagementErrorIdentifier.G_REMOTE_ACCESS_FAILURE;

		if(getCause() instanceof ConnectException)
			return ManagementErrorIdentifier.G_CONNECTION_FAILURE;

		if(getCause() instanceof UnknownHostException)
			return ManagementErrorIdentifier.G_UNKNOWN_HOST;

		return ManagementErrorIdentifier.G_REMOTE_ACCESS_FAILURE;
	}
}
