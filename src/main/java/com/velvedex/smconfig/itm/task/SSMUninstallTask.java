/*
 * Runs an SSM uninstall command against one host. It resolves the host address, builds an SSMNode
 * with the decrypted credentials and an SNMP v3 connection, refreshes the node through
 * SSMNodeUpdater, and checks its architecture. It then has SSMManager uninstall from the command's
 * directory. The platform and version found along the way go into the inherited task result. The
 * updater and manager can be injected through the setters before run; otherwise delegateRun
 * creates them on first use and, on later runs, only swaps in the new node.
 */
package com.velvedex.smconfig.itm.task;

import com.ibm.tivoli.encoding.kdyman.KDYCommand;
import com.ibm.tivoli.encoding.kdyman.SSMUninstallCommand;
import com.ibm.tivoli.itm.install.depot.TEMSDepot;
import com.velvedex.smconfig.itm.core.IPAddress;
import com.velvedex.smconfig.itm.services.remoteaccess.IRemoteAccessService;
import com.velvedex.smconfig.itm.services.remoteaccess.RemoteAccessCredentials;
import com.velvedex.smconfig.itm.services.snmp.SNMPAdaptor;
import com.velvedex.smconfig.itm.ssm.SSMNode;
import com.velvedex.smconfig.itm.ssm.SSMNodeUpdater;
import com.velvedex.smconfig.itm.ssm.install.SSMManager;

import java.net.InetAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SSMUninstallTask extends SSMTask {
  
  private static final Log logger = LogFactory.getLog(SSMUninstallTask.class);

  SSMUninstallCommand _command = null;

  SSMNodeUpdater _updater = null;

  SSMManager _manager = null;
  
  @Override
  public String getKDYMessageID() {
    return KDY_MSG_ID_UNINSTALL;
  }

  /**
   * Both the task ID and the address come from the command, so command.ssmUninst and its node must
   * be set before construction.
   */
  public SSMUninstallTask (KDYCommand command) {
    super(command.taskid, command.ssmUninst.node.address);
    _command = command.ssmUninst;
  }

  @Override
  public void delegateRun() throws Exception {
    logger.info("Starting SSM uninstall task on host " + this._command.node.address);
    TEMSDepot temsdepot = InitValues.getInstance().getTemsDepot();
    RemoteAccessCredentials creds = convertCreds(_command.node.credentials);
    // InetAddress.getByName throws UnknownHostException for an address that cannot be resolved,
    // and Task.run reports that as G_INVALID_HOST with the address as its parameter.
    SSMNode node = new SSMNode(new IPAddress(InetAddress.getByName(_command.node.address)));
    node.setCredentials(creds);
    node.setSNMPConnection(getV3Connection(_command.node.snmpport));
    SNMPAdaptor snmpservice = InitValues.getInstance().getSnmpService();
    IRemoteAccessService remoteservice = InitValues.getInstance().getRemoteService();
    if (_updater == null) {
      this._updater = new SSMNodeUpdater(node, remoteservice, null);
    } else {
      _updater.setNode(node);
    }
    // The node is refreshed before its architecture is checked and recorded, because both of those
    // steps read the architecture from the node.
    this._updater.updateNode();
    // A rejected architecture throws here, so the uninstall is never attempted and the result's
    // platform field is left unset.
    checkArches(node, _command.arches);
    this._message.platform = getNodePlatform(node);

    if (this._manager == null) {
      this._manager = new SSMManager(node, remoteservice, snmpservice, temsdepot);
    } else {
      _manager.setNode(node);
    }

    this._manager.uninstallSSM(this._command.node.directory);
    // The version is read only after uninstallSSM returns, so it is absent from the result when
    // the uninstall throws.
    this._message.version = getNodeVersion(node);
    logger.info("Finishing SSM uninstall task on host " + this._command.node.address +
                " for platform " + this._message.platform +
                " with version" + this._message.version);
  }
  
  /**
   * Lets a prepared manager replace the one delegateRun would otherwise create; delegateRun then
   * only calls setNode on it.
   */
  public void setManager(SSMManager manager) {
    this._manager = manager;
  }
  
  public void setUpdater(SSMNodeUpdater updater) {
    this._updater = updater;
  }
}
