/*
 * Installs a list of patches on one node reached over SNMP v3. delegateRun builds the node from
 * the command address, refreshes it through the node updater, checks the requested arches and
 * records the platform. It then converts the requested patches against the depot, works out the
 * highest version among the node's and the patches', installs the patches and records that
 * version. The updater and update client can be injected through the setters; otherwise they are
 * created on first run and re-pointed at the new node on later runs.
 */
package com.velvedex.smconfig.itm.task;

import com.ibm.tivoli.encoding.kdyman.KDYCommand;
import com.ibm.tivoli.encoding.kdyman.SSMAddPatchCommand;
import com.ibm.tivoli.itm.install.depot.TEMSDepot;
import com.velvedex.smconfig.itm.core.IPAddress;
import com.velvedex.smconfig.itm.services.snmp.SNMPAdaptor;
import com.velvedex.smconfig.itm.ssm.SSMNode;
import com.velvedex.smconfig.itm.ssm.SSMNodeUpdater;
import com.velvedex.smconfig.itm.ssm.update.Patch;
import com.velvedex.smconfig.itm.ssm.update.SSMUpdateClient;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class defining task to add patches to a node.
 */
public class SSMAddPatchTask extends SSMPatchTask {
  
    private static final Log logger = LogFactory.getLog(SSMAddPatchTask.class); 
    SSMAddPatchCommand _command;
    SSMNodeUpdater _updater;
    SSMUpdateClient _client;

    /**
     * Constructor.
     */
    public SSMAddPatchTask(KDYCommand kdycommand) {
        super(kdycommand.taskid, kdycommand.ssmAddPatch.node.address);

        _command = kdycommand.ssmAddPatch;
        // Fills the message's address and task ID directly, in addition to what the superclass
        // constructor receives.
        _message.address = _command.node.address;
        _message.taskid = kdycommand.taskid;

        _updater = null;
        _client = null;
    }

    public String getKDYMessageID() {
    	return KDY_MSG_ID_PATCHADD;
    }
    
    public void delegateRun() throws Exception{

        logger.info("Starting Add patch task on host " + _command.node.address);

        TEMSDepot temsDepot =
            InitValues.getInstance().getTemsDepot();
        SSMNode node = new SSMNode(new IPAddress(InetAddress.getByName(this._command.node.address)));
        node.setSNMPConnection(super.getV3Connection(_command.node.port));
        SNMPAdaptor snmpService = InitValues.getInstance().getSnmpService();
        if (_updater == null) {
            // The remote access argument is null; the node was given an SNMP connection above.
            _updater = new SSMNodeUpdater(node, null, snmpService);
        } else {
            _updater.setNode(node);
        }			
        _updater.updateNode();
        checkArches(node, _command.arches);
        _message.platform = getNodePlatform(node);
        if (_client == null) {
            _client = new SSMUpdateClient(node, snmpService, 
                InitValues.getInstance().getHttpAddress());
        } else {
            _client.setNode(node);
        }
        LinkedHashMap patches = convertPatchList(node, temsDepot, 
            _command.node.patches);
        String version = getNodeVersion(node);
        logger.debug("curVersion = " + version + ".");
        Iterator it = patches.keySet().iterator();
        // Keeps the largest of the current version and each patch version by case-insensitive
        // string comparison; a current 06.20.00 with patches 06.20.01 and 06.20.02 gives 06.20.02.
        // The comparison is by characters, not numeric fields.
        while (it != null && it.hasNext()) {
            String patch = ((Patch)patches.get(it.next())).getPatchVer();
            logger.debug("patchVer = " + patch + ".");
            if (patch.compareToIgnoreCase(version) > 0) {
                version = patch;
            }
        }
        // Runs after the version is computed but before _message.version is set, so a failed
        // install leaves the message version unchanged.
        _client.installPatches(patches);
        _message.version = version;
        
        logger.info("Finishing Add patch task on host " + _command.node.address + " for platform " + _message.platform + " with version" + _message.version);
    }  

    /**
     * Set the update client
     * @param client
     */
    public void setClient(SSMUpdateClient client) {
        _client = client;
    }

    /**
     * Set the node updater
     * @param updater
     */
    public void setUpdater(SSMNodeUpdater updater) {
        _updater = updater;
    }
}
