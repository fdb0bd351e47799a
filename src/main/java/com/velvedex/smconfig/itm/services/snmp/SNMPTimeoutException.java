/*
 * Thrown when a request gets no response PDU, and carries the target's address.
 */
package com.velvedex.smconfig.itm.services.snmp;

import org.snmp4j.smi.Address;

public class SNMPTimeoutException extends SNMPException {

	public SNMPTimeoutException(Address address) {
		super(address);
	}

	private static final long serialVersionUID = 1L;

}
