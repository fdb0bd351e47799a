/*
 * Abstract base for the SSM tasks, supplying the helpers they share when turning a command into a
 * managed node. It builds an SNMP v3 connection, and it converts command credentials into
 * remote-access credentials, which first decrypts them in place through Task.decryptCreds. It also
 * checks the node's architecture against the command's allowed list and formats the platform and
 * version strings that subclasses copy into the task result. A subclass such as SSMUninstallTask
 * calls convertCreds and getV3Connection while building its node, then checkArches and
 * getNodePlatform once the node has been refreshed.
 */
package com.velvedex.smconfig.itm.task;

import com.ibm.tivoli.encoding.kdyman.Credentials;
import com.ibm.tivoli.encoding.kdyman.ProtocolType;
import com.velvedex.smconfig.itm.core.Arch;
import com.velvedex.smconfig.itm.core.Node;
import com.velvedex.smconfig.itm.core.snmp.SNMPConnection;
import com.velvedex.smconfig.itm.core.snmp.SNMPV3User;
import com.velvedex.smconfig.itm.core.snmp.SNMPVersion;
import com.velvedex.smconfig.itm.core.snmp.SnmpV3AuthenticationType;
import com.velvedex.smconfig.itm.core.snmp.SnmpV3PrivacyType;
import com.velvedex.smconfig.itm.services.remoteaccess.RemoteAccessCredentials;
import com.velvedex.smconfig.itm.services.remoteaccess.RemoteAccessOptions;
import com.velvedex.smconfig.itm.services.remoteaccess.RemoteAccessProtocol;

import java.util.Map;

public abstract class SSMTask extends Task {
  
  /**
   * Message IDs that each concrete subclass returns from getKDYMessageID; Task.run stores the one
   * returned as the result's msgid when delegateRun finishes without an exception.
   */
  public static final String KDY_MSG_ID_INSTALL = "KDY3902I";
  public static final String KDY_MSG_ID_MANAGE = "KDY3903I";
  public static final String KDY_MSG_ID_CONFIG = "KDY3904I";
  public static final String KDY_MSG_ID_START = "KDY3905I";
  public static final String KDY_MSG_ID_STOP = "KDY3906I";
  public static final String KDY_MSG_ID_RESTART = "KDY3907I";
  public static final String KDY_MSG_ID_PATCHADD = "KDY3908I";
  public static final String KDY_MSG_ID_PATCHREM = "KDY3909I";
  public static final String KDY_MSG_ID_UNINSTALL = "KDY3910I";
  
  public SSMTask(String taskid, String address) {
    super(taskid, address);
  }

  /**
   * Always uses SNMP version 3 with the user from getV3User; a port of zero or below leaves the
   * port at whatever SNMPConnection sets by default.
   */
  public SNMPConnection getV3Connection(int port) {
    SNMPConnection snmpConnection = new SNMPConnection();
    snmpConnection.setSnmpVersion(SNMPVersion.V3);
    if (port > 0) {
      snmpConnection.setPort(port);
    }
    snmpConnection.setV3User(getV3User());
    return snmpConnection;
  }
  
  /**
   * Both the authentication passphrase and the privacy passphrase come from the same InitValues
   * configuration key, so changing that key changes both.
   */
  public SNMPV3User getV3User() {
    SNMPV3User v3User = new  SNMPV3User();
    v3User.setUserName("itmkdyuser");
    v3User.setAuthType(SnmpV3AuthenticationType.MD5);
    v3User.setAuthPass(InitValues.getInstance().getConfigString(
        "KDY_MANAGE_ENTKEY"));
    v3User.setPrivType(SnmpV3PrivacyType.DES);
    v3User.setPrivPass(InitValues.getInstance().getConfigString(
        "KDY_MANAGE_ENTKEY"));
    return v3User;
  }

  public RemoteAccessProtocol convertProtocol(ProtocolType protocol) {
    
    // Null and any value not listed in the switch both map to ANY, so this method never returns
    // null.
    if (protocol == null) {
      return RemoteAccessProtocol.ANY;
    }
    
    switch (protocol) {
      case SMB:
        return RemoteAccessProtocol.SMB;
        
      case REXEC:
        return RemoteAccessProtocol.REXEC;
        
      case RSH:
        return RemoteAccessProtocol.RSH;
        
      case SSH:
        return RemoteAccessProtocol.SSH;
        
      case ANY:
        return RemoteAccessProtocol.ANY;
      default:
        return RemoteAccessProtocol.ANY;
    }
  }
  
  public RemoteAccessCredentials convertCreds(Credentials creds) throws ManagementException {
    // decryptCreds rewrites password and keypassword on the caller's Credentials object, so after
    // this call those fields hold the decoded values; a decryption failure surfaces here as a
    // G_BAD_PARAMS ManagementException.
    decryptCreds(creds);
    RemoteAccessCredentials credentials = new RemoteAccessCredentials();
    credentials.setUsername(creds.username);
    credentials.setPassword(creds.password);
    credentials.setKeyPass(creds.keypassword);
    credentials.setKeyFile(creds.keyfile);
    credentials.setProtocol(convertProtocol(creds.protocol));
    // The port is copied only when positive; otherwise RemoteAccessCredentials keeps its own
    // default.
    if (creds.port > 0) {
      credentials.setPort(creds.port);
    }
    Map<String, String> properties = convertProperties(creds.properties);
    credentials.setOptions(new RemoteAccessOptions(properties));
    return credentials;
  }
  
  public void checkArches(Node node, String[] arches) throws ManagementException {
    String errors = "";
    // An UNKNOWN architecture fails even when no allowed list is given; a null or empty list
    // accepts any other architecture.
    if (node.getArch().equals(Arch.UNKNOWN)) {
      throw new ManagementException(ManagementErrorIdentifier.G_NODE_PLATFORM_UNKNOWN);
    }
    if (arches == null || arches.length == 0) {
      return;
    }
    for (String arch : arches) {
      // Matching is case-insensitive against Arch.toString(). For example, with {"aix", "linux"}
      // and a node whose arch prints as "Linux", the loop returns on the second entry; with a node
      // that prints as "hpux", the loop ends with errors = "aix, linux".
      if (arch.equalsIgnoreCase(node.getArch().toString())) {
        return;
      }
      // Builds the comma-separated list of rejected entries that becomes the second parameter of
      // the G_WRONG_ARCH message.
      errors += (errors.length() == 0) ? arch : ", " + arch;
    }
    String machine = (node.getArch() != null) ? node.getArch().toString() : "";
    throw new ManagementException(ManagementErrorIdentifier.G_WRONG_ARCH, 
           new String[] {machine, errors});
  }

  /**
   * Returns an empty string when the node or its arch is missing or UNKNOWN, so the result never
   * carries the UNKNOWN name.
   */
  public String getNodePlatform(Node node) {
    String platform = "";
    if (node != null && node.getArch() != null && node.getArch() != Arch.UNKNOWN) {
      platform = node.getArch().toString();
    }
    return platform;
  }

  public String getNodeVersion(Node node) {
    String version = "";
    if (node != null && node.getAgent() != null && node.getAgent().getVersionString() != null) {
      // Dots are stripped, so an agent version string of "6.2.3" becomes "623".
      version = node.getAgent().getVersionString().replace(".", "");
    }
    return version;
  }

}
