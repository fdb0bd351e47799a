package com.velvedex.smconfig.itm.ssm.snmp;

import com.velvedex.smconfig.itm.core.snmp.AsnType;
import com.velvedex.smconfig.itm.core.snmp.AsnValue;
import com.velvedex.smconfig.itm.core.snmp.ObjectId;
import com.velvedex.smconfig.itm.core.snmp.SNMPConnection;
import com.velvedex.smconfig.itm.core.snmp.Varbind;
import com.velvedex.smconfig.itm.core.snmp.VarbindList;
import com.velvedex.smconfig.itm.services.snmp.ISNMPService;
import com.velvedex.smconfig.itm.services.snmp.SNMPException;
import com.velvedex.smconfig.itm.services.snmp.SNMPTimeoutException;
import com.velvedex.smconfig.itm.ssm.SSMNode;
import com.velvedex.smconfig.itm.ssm.install.SSMManager;
import com.velvedex.smconfig.itm.task.ManagementException;
import com.velvedex.smconfig.itm.task.SSMErrorIdentifier;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class for performing agent-specific actions via SNMP
 *
 */
public class AgentClient {
    /**
     * The logger is obtained under SSMManager's name, so this class's messages appear in that
     * category.
     */
    private static final Log logger = LogFactory.getLog(SSMManager.class);

    public static final ObjectId INITVAR_VALUE = new ObjectId(".1.3.6.1.4.1.1977.1.11.1.2");
    public static final ObjectId REBOOT_VALUE = new ObjectId(".1.3.6.1.4.1.1977.1.3.1");
    public static final ObjectId RESTORE_VALUE = new ObjectId(".1.3.6.1.4.1.1977.1.2.1");

    private ISNMPService _service;

    public AgentClient(ISNMPService service) {
        _service = service;
    }

    /**
     * Method to set the init variables
     * @param node
     * @param initVars
     * @throws ManagementException
     */
    public void setInitVar(SSMNode node, Map<String, String> initVars) throws ManagementException {
        try {
            // Each entry goes out as its own set request. An empty map sends nothing. If one set
            // fails, the entries already sent stay set and the rest are not sent.
            for ( Map.Entry<String, String> entry : initVars.entrySet() ) {
                VarbindList initVarList = new VarbindList();
                initVarList.add(generateVarbind(entry.getKey(), entry.getValue()));
    
                // Set the variable in the appropriate agent
                _service.snmpSet(node.getIPAddress(), node.getSNMPConnection(), initVarList);
            }
        }
        catch ( SNMPException se ) {
            logger.error("Unable to create new row in fileTransferTable", se);
            throw ManagementException.createSNMPError("setInitVar", se);
        }

    }

    private Varbind generateVarbind(String initVarName, String initVarValue) {
        Varbind varbind = new Varbind();

        // A new ObjectId is built from INITVAR_VALUE before appending, so the shared constant is
        // not extended. The result is INITVAR_VALUE followed by the variable name.
        ObjectId objectId = new ObjectId(INITVAR_VALUE);
        objectId.append(initVarName);
        varbind.setObjectId(objectId);

        AsnValue asnValue = new AsnValue();
        asnValue.setType(AsnType.ASN_STRING);
        asnValue.setOctStrAsString(initVarValue);
        varbind.setAsnValue(asnValue);

        return varbind;
    }

    /**
     * Method to complete configuration via the JITC_AGENT restore (i.e.
     * non-platform-specific)
     * @param node
     * @throws ManagementException
     */
    public void setRestore(SSMNode node) throws ManagementException {
        VarbindList restoreValueList = new VarbindList();

        Varbind restoreVBind = new Varbind();

        ObjectId objectId = new ObjectId(RESTORE_VALUE);
        // The trailing 0 sub-identifier addresses the scalar instance of the object.
        objectId.addSubID(0);
        restoreVBind.setObjectId(objectId);

        AsnValue asnValue = new AsnValue();
        asnValue.setType(AsnType.ASN_INTEGER);
        // The value 2 is the same value that rebootAgent writes to REBOOT_VALUE.
        asnValue.setVal(new Long(2));
        restoreVBind.setAsnValue(asnValue);

        restoreValueList.add(restoreVBind);

        try {
            _service.snmpSet(node.getIPAddress(), node.getSNMPConnection(), restoreValueList);
        }
        catch ( SNMPException se ) {
            logger.error("Unable to set restore", se);
            throw ManagementException.createSNMPError("setRestore", se);
        }
    }

    /**
     * Method to instruct the agent to reboot. This call effectively does all
     * the work of the call below - i.e. issues a reboot SNMP request, then waits
     * for the agent to restart.
     * @param node - agent to reboot.
     * @throws ManagementException
     */
    public void rebootAgent(SSMNode node) throws ManagementException {
        VarbindList rebootValueList = new VarbindList ();

        Varbind rebootVBind = new Varbind();

        ObjectId objectId = new ObjectId(REBOOT_VALUE);
        objectId.addSubID(0);
        rebootVBind.setObjectId(objectId);

        AsnValue asnValue = new AsnValue();
        asnValue.setType(AsnType.ASN_INTEGER);
        asnValue.setVal(new Long(2));
        rebootVBind.setAsnValue(asnValue);

        rebootValueList.add(rebootVBind);

        try {
            // Send the restart command
            _service.snmpSet(node.getIPAddress(), node.getSNMPConnection(), rebootValueList);
        }
        catch ( SNMPException se ) {
            logger.error("Unable to reboot", se);
            throw ManagementException.createSNMPError("rebootAgent", se);
        }

        // waitForRestart first polls until the agent stops answering, then waits for it to answer
        // again. A successful set is therefore not enough on its own; the restart must also be
        // observed.
        waitForRestart(node);
    }


    /**
     * Method to wait until the agent has stopped responding. This timeout is basically just
     * checking that the agent has gone down to be followed by a call to waitForRestart.
     * It's presupposed here that were those to have happened, it would not be unusual
     * for those calls to spend a while waiting and timing out. That's fine but we should
     * keep the wait period to a minimum in the case where it looks like the agent hasn't
     * actually rebooted. Since the reboot SNMP call has succeeded at this point, we
     * should wait only a few seconds and give up if the agent hasn't stopped responding
     * by this point.
     * @param node - the agent which has been commanded to reboot
     * @throws ManagementException - thrown in the case where the agent has not gone down.
     */
    public void waitForStop(SSMNode node) throws ManagementException {
        VarbindList rebootVars = new VarbindList();

        Varbind rebootVBind = new Varbind();
        ObjectId objectId = new ObjectId(REBOOT_VALUE);
        objectId.addSubID(0);
        rebootVBind.setObjectId(objectId);
        rebootVars.add(rebootVBind);

        // Use a modified SNMP connection to keep the timeout/retries small
        SNMPConnection lowTimeoutSNMPConnection = node.getSNMPConnection().copy();
        // The short timeout and single retry keep each failed poll quick. At most 20 polls with
        // 500 ms sleeps between them adds up to about 10 seconds of sleeping before giving up.
        lowTimeoutSNMPConnection.setTimeout(1);
        lowTimeoutSNMPConnection.setRetries(1);

        // Now, we're waiting for SNMP get operations to fail which is how we infer shutdown.
        // Some attempts may succeed because the agent takes some time to shutdown.
        int iCount;
        for ( iCount = 0; iCount < 20; iCount++) {
            try {
                _service.snmpGet(node.getIPAddress(), lowTimeoutSNMPConnection, rebootVars);
            }
            catch ( SNMPException ex) {
                // The get has failed, so the agent is no longer responding to SNMP.
                // We conclude that it has shut down.
                break;
            }

            // The agent is still responding; wait a bit and try again
            try {
                // An interrupt is swallowed here and polling continues. The interrupt status is
                // cleared when sleep throws.
                Thread.sleep(500);
            }
            catch ( InterruptedException e) {
                }
            }

        // A break on a failed get leaves iCount below 20. It reaches 20 only when every poll got
        // an answer.
        if ( iCount >= 20 ) {
            throw (new ManagementException(SSMErrorIdentifier.G_SSM_STILL_RESPONSIVE));
        }
    }


    /**
     * Method to wait until the agent has come back up and is responding. This timeout is
     * quite large.
     * @param node - the agent which has been commanded to reboot
     * @throws ManagementException - thrown in the case where the agent has not come back up.
     */
    public void waitForRestart(SSMNode node) throws ManagementException {
        VarbindList rebootVars = new VarbindList();

        Varbind rebootVBind = new Varbind();
        ObjectId objectId = new ObjectId(REBOOT_VALUE);
        objectId.addSubID(0);
        rebootVBind.setObjectId(objectId);
        rebootVars.add(rebootVBind);

        // Now, we're waiting for SNMP get operations to fail which is how we infer shutdown
        SNMPConnection lowTimeoutSNMPConnection = node.getSNMPConnection().copy();
        lowTimeoutSNMPConnection.setTimeout(2);
        lowTimeoutSNMPConnection.setRetries(1);

        int iCount;
        // Unlike waitForStop, using up all 20 polls here does not throw. The method goes on to the
        // long wait even if the agent never stopped answering.
        for ( iCount = 0; iCount < 20; iCount++) {
            try {
                _service.snmpGet(node.getIPAddress(), lowTimeoutSNMPConnection, rebootVars);
            }
            catch ( SNMPException ex) {
                // The attempt to get data has failed. We conclude that we are in the process
                // of shutting down.
                break;
            }

            try {
                Thread.sleep(500);
            }
            catch ( InterruptedException e) {
                }
            }

        // Now, the number of retries that we're going to do is going to make the total
        // wait time for a restart 2*120 = 240 seconds = 4 minutes
        lowTimeoutSNMPConnection.setTimeout(2);
        lowTimeoutSNMPConnection.setRetries(120);
        // Timeouts are handled by the first catch and end the method. Any other SNMPException is
        // treated as the agent still starting up and gets one more attempt.
        try {
            _service.snmpGet(node.getIPAddress(), lowTimeoutSNMPConnection, rebootVars);
        }
        catch ( SNMPTimeoutException snmpTimeoutException) {
            // The attempt to get data has failed. We conclude that the agent is broken.
            logger.error("Timeout waiting for restart", snmpTimeoutException);
            throw ManagementException.createSNMPTimeout("waitForRestart1", snmpTimeoutException);
        }
        catch ( SNMPException e) {
            logger.error("SNMP error, can mean agent still initializing, retry", e);
            // The attempt may have failed because the agent is still initializing so, wait a bit and then try again.
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException ex) {
            }

            // The retry is a single short attempt. If it fails, the method throws with the
            // "waitForRestart2" context.
            lowTimeoutSNMPConnection.setTimeout(2);
            lowTimeoutSNMPConnection.setRetries(1);

            try {
                _service.snmpGet(node.getIPAddress(), lowTimeoutSNMPConnection, rebootVars);
            }
            catch ( SNMPException snmpe ) {
                logger.error("Error waiting for restart", snmpe);
                throw ManagementException.createSNMPError("waitForRestart2", snmpe);
            }
        }
    }


}
