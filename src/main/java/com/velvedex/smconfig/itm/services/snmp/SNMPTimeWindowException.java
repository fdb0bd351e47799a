package com.velvedex.smconfig.itm.services.snmp;

/**
 * Class which represents a time window error.
 * 
 */
public class SNMPTimeWindowException extends SNMPException {

	private static final long serialVersionUID = 1L;

	public SNMPTimeWindowException() {
		super();
	}
	
	/**
	 * Thrown by SNMPOperation when a v3 report names the time window OID.
	 */
	public SNMPTimeWindowException(String msg) {
		super(msg);
	}
	
	
}
