/*
 * Exception for SNMP operations that carries a cause, a message, an SNMPError with an index, or an
 * agent Address, each set by its own constructor.
 */
package com.velvedex.smconfig.itm.services.snmp;

import org.snmp4j.smi.Address;

/**
 *	This class represents the many snmp exception errors that we can get.
 */

public class SNMPException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * SUCCESS here means no SNMP error was set, and toString uses this to pick its format.
	 */
	private SNMPError _error = SNMPError.SUCCESS;
	private Address _address;

	private int _index;

	public SNMPException(){
	}

	public SNMPException(SNMPError err, int index){
		_error = err;
		_index = index;
	}	

	public SNMPException(Exception ex) {
		super(ex);
	}	

	public SNMPException(String message) {
		super(message);
	}

	public SNMPException(Address addr) {
		_address = addr;
	}

	public Address getAddress() {
		return _address;
	}

	public SNMPError getError(){
		return _error;
	}

	public String toString(){
		// With an error set, the text is built from its code; for example, NO_SUCH_NAME at index 3
		// gives "SNMP Error: 2 at index 3".
		if (_error != SNMPError.SUCCESS){
			return "SNMP Error: "+_error.getCode()+" at index "+_index;
		}
		return super.toString();
	}

}
