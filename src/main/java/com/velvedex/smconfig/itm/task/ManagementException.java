/*
 * Checked exception that carries a ManagementErrorIdentifier and an ordered list of string
 * parameters. Every constructor sets the message to the id in parentheses, optionally followed by
 * a root text. Static factories build the parameter lists for authentication, remote-access, SNMP,
 * community and v3-user failures, masking passwords. toString renders the id and parameters in
 * place of the usual class name and message.
 */
package com.velvedex.smconfig.itm.task;

import com.velvedex.smconfig.itm.core.Arch;
import com.velvedex.smconfig.itm.core.Node;
import com.velvedex.smconfig.itm.core.snmp.SNMPConnection;
import com.velvedex.smconfig.itm.core.snmp.SNMPV3User;
import com.velvedex.smconfig.itm.core.snmp.SNMPVersion;
import com.velvedex.smconfig.itm.services.remoteaccess.RemoteAccessProtocol;
import com.velvedex.smconfig.itm.services.snmp.SNMPException;
import com.velvedex.smconfig.itm.services.snmp.SNMPTimeoutException;

import java.util.ArrayList;
import java.util.List;

public class ManagementException extends Exception
{

  private static final long serialVersionUID = 1L;
  private ManagementErrorIdentifier _errorID;
  /**
   * Starts empty, so constructors without parameters leave an empty list. setParamValues can
   * replace it, even with null, which addParamValue then repairs.
   */
  private List<String> _params = new ArrayList<String>();
	
  public ManagementException(ManagementErrorIdentifier id, List<String> params)
  {
    super("("+id.toString()+")");
    _errorID = id;
    // The caller's list is copied element by element, so later changes to it don't reach the
    // exception; a null list throws here.
    _params.addAll(params);
  }
  public ManagementException(ManagementErrorIdentifier id)
  {
    super("("+id.toString()+")");
    _errorID = id;
  }
  public ManagementException(ManagementErrorIdentifier id, String root)
  {
    // Root is both appended to the message and stored as the only parameter. For example, id
    // KDY3001E with root x gives the message (KDY3001E)x and params [x].
    super("("+id.toString()+")"+root);
    _errorID = id;
    _params.add(root);
  }
  public ManagementException(ManagementErrorIdentifier id, String root, Throwable cause)
  {
    super("("+id.toString()+")"+root, cause);
    _errorID = id;
    _params.add(root);
  }

  public ManagementException(ManagementErrorIdentifier id, String[] params)
	{
		super("("+ id.toString()+ ")");
		_errorID = id;
    // A null array leaves the parameter list empty.
    if (params != null) {
      addAllParamValues(params);
    }
	}

	public ManagementException(ManagementErrorIdentifier id, String[] params, Throwable cause)
	{
		super("("+ id.toString()+ ")", cause);
		_errorID = id;
    if (params != null) {
      addAllParamValues(params);
    }
	}

  public ManagementErrorIdentifier getErrorID() { return _errorID; }

	/**
	 * Missing parts keep their defaults. No node gives UNKNOWN plus three empty strings, and
	 * credentials with no username or password put a single space in that place.
	 */
	public static ManagementException createAuthenticationFailure(Node node, Exception ex)
	{
	  String arch = "UNKNOWN";
	  String protocol = "";
	  String username = "";
	  String password = "";

	  if (node != null && node.getArch() != null)
	  {
	  	arch = node.getArch().toString();
      if (arch == null || arch == "") {
        arch = "UNKNOWN";
      }
	  }
	  
	  if (node != null && node.getCredentials() != null) {
	  	protocol = node.getCredentials().getProtocol().toString();
	  	username = node.getCredentials().getUsername() != null ? node.getCredentials().getUsername() : " ";
	  	// replaceAll takes a regex, so the dot matches every character except line terminators:
	  	// secret becomes ****** of the same length.
	  	password = node.getCredentials().getPassword() != null ? node.getCredentials().getPassword().replaceAll(".","*") : " ";	  	
	  }

	  return new ManagementException(ManagementErrorIdentifier.G_AUTHENTICATION_FAILURE, new String[] {arch, protocol, username, password}, ex);
	}

  /**
   * Same four parameters as createAuthenticationFailure, but the default arch comes from
   * Arch.UNKNOWN and the protocol is converted with RemoteAccessProtocol.convertToString instead
   * of toString.
   */
  public static ManagementException createRemoteAccessFailure(Node node, Exception ex) {
    String arch = Arch.UNKNOWN.toString();
    String protocol = "";
    String username = "";
    String password = "";

    if (node != null && node.getArch() != null) {
      arch = node.getArch().toString();
    }

    if (node != null && node.getCredentials() != null) {
      protocol = RemoteAccessProtocol.convertToString(node.getCredentials().getProtocol());
      username = node.getCredentials().getUsername() != null ? node.getCredentials().getUsername() : " ";
      password = node.getCredentials().getPassword() != null ? node.getCredentials().getPassword().replaceAll(".", "*") : " ";
    }

    return new ManagementException(ManagementErrorIdentifier.G_REMOTE_ACCESS_FAILURE, new String[] {arch, protocol, username, password}, ex);
  }
  
  public static ManagementException createSNMPError(String operation, SNMPException ex) {
  	// A null exception still yields an error, with code null as text and no cause.
  	String code = ex != null ? Integer.toString(ex.getError().getCode()) : "null";
  	if (ex != null) {
      return new ManagementException(ManagementErrorIdentifier.G_SNMP_ERROR, new String[] {operation, code}, ex);
    }
    return new ManagementException(ManagementErrorIdentifier.G_SNMP_ERROR, new String[] {operation, code});
  }

  public static ManagementException createSNMPTimeout(String operation, SNMPTimeoutException ex) {
    String code = ex != null ? Integer.toString(ex.getError().getCode()) : "null";
    if (ex != null) {
      return new ManagementException(ManagementErrorIdentifier.G_SNMP_TIMEOUT, new String[] {operation, code}, ex);
    }
    return new ManagementException(ManagementErrorIdentifier.G_SNMP_TIMEOUT, new String[] {operation, code});
  }

  public static ManagementException createAddCommunityFailed(SNMPConnection connection, String error) {
    return new ManagementException(ManagementErrorIdentifier.C_ADD_COMMUNITY_FAILED, new String[] {error, retrieveSNMPConnection(connection)});
  }

  public static ManagementException createAddV3UserFailed(SNMPConnection connection, String error) {
    return new ManagementException(ManagementErrorIdentifier.C_ADD_V3USER_FAILED, new String[] {error, retrieveSNMPConnection(connection)});
  }

  /**
   * For V1 or V2C the summary is port;version;community;timeout;retries, e.g. 161;V2;public;5;2,
   * with n/a for a missing community and any version other than V2C or V3 shown as V1. For V3 it
   * is port;V3;user;authType;authPass;privType;privPass;timeout;retries with both passwords
   * masked. A null V3 user leaves that part empty, as in 161;;5;2, and a null connection gives
   * n/a.
   */
  private static String retrieveSNMPConnection(SNMPConnection connection) {
    String result;
    if (connection != null) {
      if (connection.getSnmpVersion() == SNMPVersion.V3) {
        String user = "";
        SNMPV3User u = connection.getV3User();
        if(u!=null){
          user = "V3;"+(u.getUserName() != null?u.getUserName() : "n/a");
          user = user+";"+u.getAuthType();
          user = user+";"+(u.getAuthPass() != null ? u.getAuthPass().replaceAll(".","*") : "");
          user = user+";"+u.getPrivType();
          user = user+";"+(u.getPrivPass() != null ? u.getPrivPass().replaceAll(".","*") : "");
        }
        result = Integer.toString(connection.getPort())+";"+user+";"+connection.getTimeout()+";"+connection.getRetries();
      } else {
        String temp = Integer.toString(connection.getPort());
        temp = temp+";"+(connection.getSnmpVersion() == SNMPVersion.V2C ? "V2" : "V1");
        temp = temp+";"+(connection.getCommunity() != null ?  connection.getCommunity() : "n/a");
        result = temp+";"+connection.getTimeout()+";"+connection.getRetries();
      }
    } else {
      result = "n/a";
    }

    return result;
  }

  public void addParamValue(String param) {
    if (_params == null) {
      _params = new ArrayList<String>();
    }
  	_params.add(param);
  }

  public List<String> getParamValues() {return _params;}
  public void setParamValues(List<String> params) { _params = params; }

	private void addAllParamValues(String[] params) {
    if (params != null) {
      for (String s : params) {
        addParamValue(s);
      }
    }
	}
	
	/**
	 * Joins params with a comma and space, then trims the trailing separator. Id KDY3008E with
	 * [initialize, 5] gives KDY3008E {initialize, 5}, and no params give KDY3008E {}.
	 */
	public String toString() {
	  String str = _errorID.toString();
    str += " {";
    for (String s : _params) {
      str += s + ", ";
    }
    if (_params.size() > 0) {
      str = str.substring(0,str.length()-2);
    }
    str += "}";
    return str;
  }	
	
}
