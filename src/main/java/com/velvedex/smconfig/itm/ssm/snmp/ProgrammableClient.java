package com.velvedex.smconfig.itm.ssm.snmp;

import com.velvedex.smconfig.itm.core.snmp.AsnType;
import com.velvedex.smconfig.itm.core.snmp.AsnValue;
import com.velvedex.smconfig.itm.core.snmp.ObjectId;
import com.velvedex.smconfig.itm.core.snmp.SNMPConnection;
import com.velvedex.smconfig.itm.core.snmp.Varbind;
import com.velvedex.smconfig.itm.core.snmp.VarbindList;
import com.velvedex.smconfig.itm.services.remoteaccess.ExecuteResponse;
import com.velvedex.smconfig.itm.services.snmp.ISNMPService;
import com.velvedex.smconfig.itm.services.snmp.SNMPError;
import com.velvedex.smconfig.itm.services.snmp.SNMPException;
import com.velvedex.smconfig.itm.ssm.SSMNode;
import com.velvedex.smconfig.itm.task.ManagementErrorIdentifier;
import com.velvedex.smconfig.itm.task.ManagementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs a shell command on an SSM node through SNMP table rows. A row index is claimed, the command
 * is written and started, and the status is polled. Output, error output and return code are then
 * read back from rows at that same index.
 */
public class ProgrammableClient {

    private static final Log logger = LogFactory
            .getLog(ProgrammableClient.class);

    public static final ObjectId PROG_NEXT_INDEX = new ObjectId(
            ".1.3.6.1.4.1.1977.2.1");

    public static final ObjectId PROG_PROGRAM_STATUS = new ObjectId(
            ".1.3.6.1.4.1.1977.2.3.1.2");

    public static final ObjectId PROG_VM = new ObjectId(
            ".1.3.6.1.4.1.1977.2.3.1.3");

    public static final ObjectId PROG_APP = new ObjectId(
            ".1.3.6.1.4.1.1977.2.3.1.4");

    public static final ObjectId PROG_ROW_STATUS = new ObjectId(
            ".1.3.6.1.4.1.1977.2.3.1.19");

    public static final ObjectId PROG_RETURN_CODE = new ObjectId(
            ".1.3.6.1.4.1.1977.2.3.1.5");

    public static final ObjectId PROG_DATA = new ObjectId(
            ".1.3.6.1.4.1.1977.2.4.1.2");

    public static final ObjectId PROG_OUT = new ObjectId(
            ".1.3.6.1.4.1.1977.2.6.1.2");

    public static final ObjectId PROG_ERR = new ObjectId(
            ".1.3.6.1.4.1.1977.2.7.1.2");

    private ISNMPService _service;

    /**
     * Constructor
     *
     */
    public ProgrammableClient( ISNMPService service) {

        _service = service;
    }

    /**
     * Execute the given command on the specified node.
     *
     * @param node the node on which to execute the command.
     * @param command the command to execute.
     *
     * @return the output of the command.
     *
     * @throws Exception
     */
    public ExecuteResponse execute( SSMNode node,
            String command) throws Exception {

        // Every later step addresses the same row index, so the value returned here must be passed
        // unchanged to each of them.
        Long index = startExecution(node, command);

        ExecuteResponse response;
        try {
            waitForComplete(node, index);

            response = getResponse(node, index);
        } finally {
            // The row is destroyed only after getResponse has read the output, error and return
            // code, all of which are looked up by this index, or once a step has failed.
            removeRow(node, index);
        }

        return response;
    }

    /**
     * Load app, create row, and start the process
     *
     * @param node the node on which to execute the command.
     * @param command the command to execute.
     *
     * @return the index
     */
    public Long startExecution( SSMNode node, String command) throws Exception{

        // The three sets go out as separate requests in this order. Program status 2 is written
        // only after the command and the row status are in place.
        VarbindList varbindList = new VarbindList();
        // The index is claimed before any row data is written, and every set below addresses
        // <column>.<rowIndex>.
        Long rowIndex = getNextIndex(node);

        Varbind varbind = new Varbind();
        ObjectId oid = new ObjectId(PROG_APP);
        // Appending the row index as the last sub-identifier addresses one cell of the column. For
        // example, PROG_APP with index 7 gives .1.3.6.1.4.1.1977.2.3.1.4.7.
        oid.addSubID(rowIndex);
        varbind.setObjectId(oid);
        AsnValue value = new AsnValue();
        value.setType(AsnType.ASN_STRING);
        value.setOctStrAsString(command);
        varbind.setAsnValue(value);
        varbindList.add(varbind);

        //  PROG_APP.<index> = <command>
        _service.snmpSet(node.getIPAddress(),
                node.getSNMPConnection(),
                varbindList);

        //  Create Row
        varbindList = new VarbindList();
        varbind = new Varbind();
        oid = new ObjectId(PROG_ROW_STATUS);
        oid.addSubID(rowIndex);
        varbind.setObjectId(oid);
        value = new AsnValue();
        value.setType(AsnType.ASN_INTEGER);
        value.setVal(new Long(1));
        varbind.setAsnValue(value);
        varbindList.add(varbind);

        //  PROG_ROW_STATUS.<index> = 1
        _service.snmpSet(node.getIPAddress(),
                node.getSNMPConnection(),
                varbindList);

        //  Start process
        varbindList = new VarbindList();
        varbind = new Varbind();
        oid = new ObjectId(PROG_PROGRAM_STATUS);
        oid.addSubID(rowIndex);
        varbind.setObjectId(oid);
        value = new AsnValue();
        value.setType(AsnType.ASN_INTEGER);
        value.setVal(new Long(2));
        varbind.setAsnValue(value);
        varbindList.add(varbind);

        //PROG_PROGRAM_STATUS.<index> = 2
        _service.snmpSet(node.getIPAddress(),
                node.getSNMPConnection(),
                varbindList);

        return rowIndex;

    }

    /**
     * Removes the program row with the given index.
     *
     * @param node the node holding the row
     * @param index the index that refers to the program
     */
    public void removeRow( SSMNode node, Long index)
            throws Exception {

        //  Set row status to destroy
        VarbindList varbindList = new VarbindList();
        Varbind varbind = new Varbind();
        ObjectId oid = new ObjectId(PROG_ROW_STATUS);
        oid.addSubID(index);
        varbind.setObjectId(oid);
        AsnValue value = new AsnValue();
        value.setType(AsnType.ASN_INTEGER);
        value.setVal(new Long(6));
        varbind.setAsnValue(value);
        varbindList.add(varbind);

        // PROG_ROW_STATUS.<index> = 6
        _service.snmpSet(node.getIPAddress(),
                node.getSNMPConnection(),
                varbindList);
    }

    /**
     * Wait for the program to complete.
     *
     * @param index the index that refers to the program
     *
     * @exception ManagementException
     */
    public void waitForComplete( SSMNode node, Long index)
            throws ManagementException {
        // The same list is sent on every poll, and each get replaces the value in its single
        // varbind.
        VarbindList varbindList = new VarbindList();
        Varbind programStatus = new Varbind();
        ObjectId oid = new ObjectId(PROG_PROGRAM_STATUS);
        oid.addSubID(index);
        programStatus.setObjectId(oid);
        varbindList.add(programStatus);

        try {
            for (;;) {
                _service.snmpGet(node.getIPAddress(),
                        node.getSNMPConnection(),
                        varbindList);

                // 2 is the value startExecution writes to start the program. The loop ends only
                // when the status reads something other than 2, or when a call throws.
                if (varbindList.iterator().next().getAsnValue().getVal()
                        .longValue() != 2) {
                    break;
                }

                // Waits 100 ms between polls.
                Thread.sleep(100);
            }
        }
        catch (SNMPException ex) {
            // SNMP failures are wrapped with the method name. Any other exception, including an
            // InterruptedException from the sleep, becomes G_UNKNOWN_ERROR below.
            throw ManagementException.createSNMPError("waitForComplete", ex);
        }
        catch (Exception ex) {
            logger.fatal(ex);
            throw new ManagementException(
                    ManagementErrorIdentifier.G_UNKNOWN_ERROR,
                    new String[] {ex.toString()
            });
        }
    }

    /**
     * Gets the index for the new program.
     *
     * @return the index for the new program.
     *
     * @exception SNMPException
     */
    protected Long getNextIndex( SSMNode node)
            throws Exception {

        VarbindList varbindList = new VarbindList();
        Varbind varbind = new Varbind();
        ObjectId oid = new ObjectId(PROG_NEXT_INDEX);
        // The next index is read from instance .0 of PROG_NEXT_INDEX.
        oid.addSubID(0L);
        varbind.setObjectId(oid);
        varbindList.add(varbind);

        for (;;) {
            // The get fills the varbind with the current next index. The set then writes that same
            // value back through the same list, which claims it.
            _service.snmpGet(node.getIPAddress(),
                    node.getSNMPConnection(),
                    varbindList);

            try {
                _service.snmpSet(node.getIPAddress(),
                        node.getSNMPConnection(),
                        varbindList);
                break;
            }
            catch (SNMPException ex) {
                // Retry only when the index was taken in the meantime
                if (!ex.getError().equals(SNMPError.BAD_VALUE)
                        && !ex.getError().equals(SNMPError.INCONSISTENT_VALUE)) {
                    // Any other SNMP error means the index was not claimed.
                    throw ex;
                }
            }
        }
        // This is the value from the last get, which the set claimed.
        return varbindList.iterator().next().getAsnValue().getVal();
    }

    /**
     * Get the result of the command execution from the node.
     *
     * @return the operating output of the command.
     *
     * @throws Exception
     */
    public ExecuteResponse getResponse( SSMNode node, Long index) throws Exception{
        ExecuteResponse response = new ExecuteResponse();
        response.setStdout(getOutResponse(node, index));
        response.setStderr(getErrResponse(node, index));
        // The return code arrives as a Long and is narrowed to int.
        response.setReturnCode(getReturnCode(node, index).intValue());

        return response;
    }

    /**
     * Get the output of the command execution from the node.
     *
     * @param index the index that references the program.
     *
     * @return the operating output of the command.
     *
     * @exception SNMPException
     */
    private String getOutResponse( SSMNode node, Long index)
            throws Exception {
        VarbindList varbindList = new VarbindList();
        Varbind varbind = new Varbind();
        ObjectId oid = new ObjectId(PROG_OUT);
        oid.addSubID(index);
        varbind.setObjectId(oid);
        varbindList.add(varbind);

        try {
            SNMPConnection s = node.getSNMPConnection();
            // The walk fills the same list with every row below PROG_OUT.<index>.
            _service.snmpWalk(node.getIPAddress(),
                    s,
                    varbindList);
        }
        catch (SNMPException e) {
            logger.error("", e);
            throw ManagementException.createSNMPError("getOutResponse", e);
        }

        String response = new String();
        VarbindList.Iterator iter = varbindList.iterator();

        for (; iter.hasNext();) {
            Varbind vb = iter.next();
            // Each row becomes one line. trim() then drops the final newline and any leading or
            // trailing whitespace. For example, rows "a" and "b" give "a\nb", and no rows give "".
            response += vb.getAsnValue().getOctStrAsString() + "\n";
        }

        return response.trim();
    }

    /**
     * Get the error command execution from the node.
     *
     * @param index the index that references the program.
     *
     * @return the operating error output of the command.
     *
     * @exception SNMPException
     */
    private String getErrResponse( SSMNode node, Long index)
            throws Exception {
        VarbindList varbindList = new VarbindList();
        Varbind varbind = new Varbind();
        ObjectId oid = new ObjectId(PROG_ERR);
        oid.addSubID(index);
        varbind.setObjectId(oid);
        varbindList.add(varbind);

        try {
            SNMPConnection s = node.getSNMPConnection();
            _service.snmpWalk(node.getIPAddress(),
                    s,
                    varbindList);
        }
        catch (SNMPException ex) {
            logger.error("", ex);
            throw ManagementException.createSNMPError("getErrResponse", ex);
        }

        String response = new String();
        VarbindList.Iterator iter = varbindList.iterator();

        for (; iter.hasNext();) {
            Varbind vb = iter.next();
            // Rows are joined the same way as in getOutResponse: newline-separated, then trimmed.
            response += vb.getAsnValue().getOctStrAsString() + "\n";
        }

        return response.trim();
    }

    /**
     * Get the return code from the command execution.
     *
     * @param index the index that references the program.
     *
     * @return the return code from the command.
     *
     * @exception SNMPException
     */
    private Long getReturnCode( SSMNode node, Long index)
            throws Exception {
        VarbindList varbindList = new VarbindList();
        Varbind varbind = new Varbind();
        ObjectId oid = new ObjectId(PROG_RETURN_CODE);
        oid.addSubID(index);
        varbind.setObjectId(oid);
        varbindList.add(varbind);
        _service.snmpGet(node.getIPAddress(),
                node.getSNMPConnection(),
                varbindList);

        return varbindList.iterator().next().getAsnValue().getVal();
    }
}
