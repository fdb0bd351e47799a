package com.velvedex.smconfig.itm.services.snmp;

import java.util.HashMap;
import java.util.Map;

/**
 *	This class represents the many SNMP error types that we can get.
 */

public class SNMPError {

	private int _code;

	private SNMPError(int code){
		_code = code;
	}
	
	/**
	 *	No error
	 */
	public static final SNMPError SUCCESS = new SNMPError(0);
	
	/**
	 *	Response too big
	 */
	public static final SNMPError TOO_BIG = new SNMPError(1);

	/**
	 *	No such name
	 */
	public static final SNMPError NO_SUCH_NAME = new SNMPError(2);

	/**
	 *	Bad value
	 */
	public static final SNMPError BAD_VALUE = new SNMPError(3);

	/**
	 *	Read only
	 */
	public static final SNMPError READ_ONLY = new SNMPError(4);

	/**
	 *	General error
	 */
	public static final SNMPError GENERAL_ERROR = new SNMPError(5);

	/**
	 *	No access
	 */
	public static final SNMPError NO_ACCESS = new SNMPError(6);

	/**
	 *	Wrong type
	 */
	public static final SNMPError WRONG_TYPE = new SNMPError(7);

	/**
	 *	Wrong length
	 */
	public static final SNMPError WRONG_LENGTH = new SNMPError(8);

	/**
	 *	Wrong encoding
	 */
	public static final SNMPError WRONG_ENCODING = new SNMPError(9);

	/**
	 *	Wrong value
	 */
	public static final SNMPError WRONG_VALUE = new SNMPError(10);

	/**
	 *	No creation
	 */
	public static final SNMPError NO_CREATION = new SNMPError(11);

	/**
	 *	Inconsistent value
	 */
	public static final SNMPError INCONSISTENT_VALUE = new SNMPError(12);

	/**
	 *	Resource unavailable
	 */
	public static final SNMPError RESOURCE_UNAVAILABLE = new SNMPError(13);

	/**
	 *	Commit failed
	 */
	public static final SNMPError COMMIT_FAILED = new SNMPError(14);

	/**
	 *	Undo failed
	 */
	public static final SNMPError UNDO_FAILED = new SNMPError(15);

	/**
	 *	Authorization error
	 */
	public static final SNMPError AUTHORIZATION_ERROR = new SNMPError(16);

	/**
	 *	Not writable
	 */
	public static final SNMPError NOT_WRITEABLE = new SNMPError(17);

	/**
	 *	Inconsistent name
	 */
	public static final SNMPError INCONSISTENT_NAME = new SNMPError(18);

	/**
	 *	No such object
	 */
	public static final SNMPError NOSUCHOBJECT = new SNMPError(128);

	/**
	 *	No such instance
	 */
	public static final SNMPError NOSUCHINSTANCE = new SNMPError(129);

	/**
	 *	End of MIB view
	 */
	public static final SNMPError ENDOFMIBVIEW = new SNMPError(130);
	
	
	/**
	 *	get the error code.
	 *
	 * @return 	the integer value of this error.
	 */
	public int getCode(){
		return _code;
	}

	/**
	 *	Lookup the SNMPError from an integer value
	 *
	 * @param id 	The number of error to lookup
	 * @return 	the SNMPError corresponding to id
	 */
	public static SNMPError mapToError(int id){
		return (SNMPError)lookup.get(new Integer(id));
	}

	static Map lookup = new HashMap();
	
	static{
		lookup.put(new Integer(SUCCESS.getCode()), SUCCESS);
		lookup.put(new Integer(TOO_BIG.getCode()), TOO_BIG);
		lookup.put(new Integer(NO_SUCH_NAME.getCode()), NO_SUCH_NAME);
		lookup.put(new Integer(BAD_VALUE.getCode()), BAD_VALUE);
		lookup.put(new Integer(READ_ONLY.getCode()), READ_ONLY);
		lookup.put(new Integer(GENERAL_ERROR.getCode()), GENERAL_ERROR);
		lookup.put(new Integer(NO_ACCESS.getCode()), NO_ACCESS);
		lookup.put(new Integer(WRONG_TYPE.getCode()), WRONG_TYPE);
		lookup.put(new Integer(WRONG_LENGTH.getCode()), WRONG_LENGTH);
		lookup.put(new Integer(WRONG_ENCODING.getCode()), WRONG_ENCODING);
		lookup.put(new Integer(WRONG_VALUE.getCode()), WRONG_VALUE);
		lookup.put(new Integer(NO_CREATION.getCode()), NO_CREATION);
		lookup.put(new Integer(INCONSISTENT_VALUE.getCode()), INCONSISTENT_VALUE);
		lookup.put(new Integer(RESOURCE_UNAVAILABLE.getCode()), RESOURCE_UNAVAILABLE);
		lookup.put(new Integer(COMMIT_FAILED.getCode()), COMMIT_FAILED);
		lookup.put(new Integer(UNDO_FAILED.getCode()), UNDO_FAILED);
		lookup.put(new Integer(AUTHORIZATION_ERROR.getCode()), AUTHORIZATION_ERROR);
		lookup.put(new Integer(NOT_WRITEABLE.getCode()), NOT_WRITEABLE);
		lookup.put(new Integer(INCONSISTENT_NAME.getCode()), INCONSISTENT_NAME);
		lookup.put(new Integer(NOSUCHOBJECT.getCode()), NOSUCHOBJECT);
		lookup.put(new Integer(NOSUCHINSTANCE.getCode()), NOSUCHINSTANCE);
		lookup.put(new Integer(ENDOFMIBVIEW.getCode()), ENDOFMIBVIEW);
	}
}
