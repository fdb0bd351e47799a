/*
 * Wraps an error id string as an object and defines the shared ids as constants grouped by
 * command. Generic errors use the KDY30xx range, info 31xx, configure 32xx, patch 33xx and
 * uninstall 35xx, while the two server-level ids use their own names. Because equals is not
 * overridden, two identifiers are equal only if they are the same object, so comparisons should
 * use the constants rather than new instances.
 */
package com.velvedex.smconfig.itm.task;

public class ManagementErrorIdentifier{

  /**
   * The raw id, returned unchanged by toString; ManagementException puts it in parentheses at the
   * start of its message.
   */
  private String _id;

  /**
   * Any string is accepted, including null, in which case toString returns null.
   */
  public ManagementErrorIdentifier(String id) {_id = id;}

  public String toString() {return _id;}

  //Server-level errors
  public static final ManagementErrorIdentifier SVR_INIT_SUCCESS = new ManagementErrorIdentifier("SVR_INIT_SUCCESS");
  /**
   * Unlike the other constants, the server-level ids carry no KDY code and no E suffix.
   */
  public static final ManagementErrorIdentifier SVR_STOP_SUCCESS = new ManagementErrorIdentifier("SVR_STOP_SUCCESS");

  //Generic errors
  public static final ManagementErrorIdentifier G_BAD_PARAMS = new ManagementErrorIdentifier("KDY3001E");
  /**
   * InitValues raises G_BAD_HTTP_SERVER when the HTTP address can't be resolved, with the
   * configured value or localhost as parameter. It raises G_BAD_PARAMS when the depot can't be
   * loaded, with the depot directory as parameter.
   */
  public static final ManagementErrorIdentifier G_BAD_HTTP_SERVER = new ManagementErrorIdentifier("KDY3002E");
  
  public static final ManagementErrorIdentifier G_CONNECTION_FAILURE = new ManagementErrorIdentifier("KDY3003E");
  public static final ManagementErrorIdentifier G_NODE_PLATFORM_UNKNOWN = new ManagementErrorIdentifier("KDY3004E");
  /**
   * G_REMOTE_ACCESS_FAILURE and G_AUTHENTICATION_FAILURE are built by ManagementException
   * factories with four parameters: arch, protocol, username and masked password.
   */
  public static final ManagementErrorIdentifier G_REMOTE_ACCESS_FAILURE = new ManagementErrorIdentifier("KDY3005E");
  public static final ManagementErrorIdentifier G_AUTHENTICATION_FAILURE = new ManagementErrorIdentifier("KDY3006E");
  public static final ManagementErrorIdentifier G_REMOTE_PROCESS_NONZERO = new ManagementErrorIdentifier("KDY3007E");
  /**
   * G_SNMP_ERROR and G_SNMP_TIMEOUT take the operation name and the numeric SNMP error code as
   * parameters.
   */
  public static final ManagementErrorIdentifier G_SNMP_ERROR = new ManagementErrorIdentifier("KDY3008E");  
  public static final ManagementErrorIdentifier G_UNKNOWN_ERROR = new ManagementErrorIdentifier("KDY3009E");  
  public static final ManagementErrorIdentifier G_SNMP_TIMEOUT = new ManagementErrorIdentifier("KDY3010E"); 
  public static final ManagementErrorIdentifier G_UNKNOWN_HOST = new ManagementErrorIdentifier("KDY3011E");
  public static final ManagementErrorIdentifier G_WRONG_ARCH = new ManagementErrorIdentifier("KDY3012E");
  public static final ManagementErrorIdentifier G_INVALID_HOST = new ManagementErrorIdentifier("KDY3013E");
  

  //Info command errors
  public static final ManagementErrorIdentifier I_LOCAL_FILE_OUTPUT_ERROR = new ManagementErrorIdentifier("KDY3101E");
  public static final ManagementErrorIdentifier I_NO_APPROPRIATE_PACKAGE = new ManagementErrorIdentifier("KDY3102E");
  public static final ManagementErrorIdentifier I_LOG_ACCESS_ERROR = new ManagementErrorIdentifier("KDY3103E");

  //Configure command errors
  public static final ManagementErrorIdentifier C_CONFIG_FILE_NOT_FOUND = new ManagementErrorIdentifier("KDY3201E");
  public static final ManagementErrorIdentifier C_CONFIG_FILE_HASH_ERROR = new ManagementErrorIdentifier("KDY3202E");
  public static final ManagementErrorIdentifier C_FILE_TRANSFER_FAILED = new ManagementErrorIdentifier("KDY3203E");
  public static final ManagementErrorIdentifier C_FILE_TRANSFER_INTERRUPTED = new ManagementErrorIdentifier("KDY3204E");
  public static final ManagementErrorIdentifier C_FILE_TRANSFER_TIMEDOUT = new ManagementErrorIdentifier("KDY3205E");
  /**
   * C_ADD_COMMUNITY_FAILED and C_ADD_V3USER_FAILED take the error text followed by a
   * semicolon-separated summary of the SNMP connection.
   */
  public static final ManagementErrorIdentifier C_ADD_COMMUNITY_FAILED = new ManagementErrorIdentifier("KDY3206E");
  public static final ManagementErrorIdentifier C_COLD_REBOOT_FAILED = new ManagementErrorIdentifier("KDY3207E");  
  public static final ManagementErrorIdentifier C_CHANGE_PORT_FAILED = new ManagementErrorIdentifier("KDY3208E");
  public static final ManagementErrorIdentifier C_ADD_V3USER_FAILED = new ManagementErrorIdentifier("KDY3209E");
  public static final ManagementErrorIdentifier C_INVALID_V3USER = new ManagementErrorIdentifier("KDY3210E");
  
  //Patch command errors
  public static final ManagementErrorIdentifier P_NO_PATCH_SPECIFIED = new ManagementErrorIdentifier("KDY3301E");
  public static final ManagementErrorIdentifier P_PATCHES_NOT_FOUND_IN_DEPOT = new ManagementErrorIdentifier("KDY3302E");
  public static final ManagementErrorIdentifier P_NO_APPLICABLE_PATCH = new ManagementErrorIdentifier("KDY3303E");
  public static final ManagementErrorIdentifier P_PATCH_INSTALL_FAILED = new ManagementErrorIdentifier("KDY3304E");
  public static final ManagementErrorIdentifier P_PATCH_UNINSTALL_FAILED = new ManagementErrorIdentifier("KDY3305E");

  //Uninstall command errors
  public static final ManagementErrorIdentifier U_MISSING_UNINSTALL_STRING = new ManagementErrorIdentifier("KDY3501E");
  public static final ManagementErrorIdentifier U_MISSING_INSTALL_DIR = new ManagementErrorIdentifier("KDY3502E");  

}
