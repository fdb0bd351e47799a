package com.velvedex.smconfig.itm.task;

/**
 * A subclass for OS install error that extends the ManagementErrorIdentifier
 * 
 */
public class OSInstallErrorIdentifier extends ManagementErrorIdentifier {
	public OSInstallErrorIdentifier(String errorID) {
		super(errorID);
	}
	
	/**
	 * KDY2065I is the message ID that OSInstallTask reports from getKDYMessageID.
	 */
	public static final OSInstallErrorIdentifier KDY2065I = new OSInstallErrorIdentifier("KDY2065I");
	public static final OSInstallErrorIdentifier KDY4001I = new OSInstallErrorIdentifier("KDY4001I");
	
}
