package com.velvedex.smconfig.itm.task;

/**
 * This class defines constants for selected SSM Errors. These constants are the primary identifers of
 * unique errors and reference particular error messages.
 *
 */
public class SSMErrorIdentifier extends ManagementErrorIdentifier {

    /**
	 * Constructor.
	 */
    public SSMErrorIdentifier(String errorID) {
        // Each constant wraps a fixed KDY360xE ID. Because the constructor is public, further
        // identifiers can be built from any ID string.
        super(errorID);
    }
    
    // Error when SSM is still responsive
    public static final SSMErrorIdentifier G_SSM_STILL_RESPONSIVE =
        new SSMErrorIdentifier("KDY3601E");
    
    // Error when SSM is already installed
    public static final SSMErrorIdentifier I_SSM_ALREADY_INSTALLED =
        new SSMErrorIdentifier("KDY3602E");
    
    // Error when SSM is already running
    public static final SSMErrorIdentifier S_SSM_ALREADY_RUNNING =
        new SSMErrorIdentifier("KDY3603E");
    
    // Error when SSM is not running
    public static final SSMErrorIdentifier P_SSM_NOT_RUNNING =
        new SSMErrorIdentifier("KDY3604E");
}
