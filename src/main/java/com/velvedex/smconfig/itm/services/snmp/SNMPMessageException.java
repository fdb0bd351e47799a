package com.velvedex.smconfig.itm.services.snmp;

/**
 *	This class represents a Message error that we can get.
 */

public class SNMPMessageException extends SNMPException {
	private static final long serialVersionUID = 1L;

	public SNMPMessageException(Exception ex){
		super(ex);
	}

	public SNMPMessageException(){
	}
}
