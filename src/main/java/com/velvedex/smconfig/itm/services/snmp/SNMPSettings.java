/*
 * Holds one process-wide set of walk options, created on the first getInstance call.
 * SNMPOperation.walk reads them on each walk, so a change here affects later walks.
 */
package com.velvedex.smconfig.itm.services.snmp;

/**
 * Class to store settings for Snmp operations
 * 
 */

public class SNMPSettings {
	
	private static SNMPSettings _instance;
	
	public static SNMPSettings getInstance() {
		if (_instance == null) {
			_instance = new SNMPSettings();
		}
		return _instance;
	}
	
	private boolean _getBulk = false;
	/**
	 * Sent as max-repetitions only when bulk is on and the target is above SNMP version 1.
	 */
	private int _maxReps = 10;
	private int _nonReps = 0;
	
	public boolean getBulk() {
		return _getBulk;
	}
	
	public void setGetBulk( boolean b) {
		_getBulk = b;
	}
	
	public int getMaxRepetitions() {
		return _maxReps;
	}
	
	public void setMaxReps(int maxReps) {
		_maxReps = maxReps;
	}
	
	public int getNonRepeaters() {
		return _nonReps;
	}
	
	public void setNonReps(int nonReps) {
		_nonReps = nonReps;
	}

	private SNMPSettings() {
		;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
}
