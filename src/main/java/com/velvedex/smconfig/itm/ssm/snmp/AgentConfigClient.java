package com.velvedex.smconfig.itm.ssm.snmp;

import com.velvedex.smconfig.itm.core.snmp.AsnType;
import com.velvedex.smconfig.itm.core.snmp.AsnValue;
import com.velvedex.smconfig.itm.core.snmp.ObjectId;
import com.velvedex.smconfig.itm.core.snmp.SNMPConnection;
import com.velvedex.smconfig.itm.core.snmp.Varbind;
import com.velvedex.smconfig.itm.core.snmp.VarbindList;
import com.velvedex.smconfig.itm.services.snmp.ISNMPService;
import com.velvedex.smconfig.itm.services.snmp.SNMPException;
import com.velvedex.smconfig.itm.ssm.SSMNode;
import com.velvedex.smconfig.itm.ssm.config.SNMPUtils;
import com.velvedex.smconfig.itm.task.ManagementException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class for viewing/modifying the agentConfig table
 *
 *
 */
public class AgentConfigClient {
    private static final transient Log logger =
        LogFactory.getLog(AgentConfigClient.class);

    private static final String DEFAULT_OWNER = "Default Owner";
    
    /**
     * Encapsulates a row in the agent config table
     *
     *
     */
    public class ConfigRow {
        /** The row index of this row */
        public Integer index;
        
        /** The filename associated with this row */
        public String filename;
        
        /** The owner of this row */
        public String owner;
        
        /**
         * Constructor
         * 
         * @param index
         *            the row's index
         */
        public ConfigRow(Integer index) {
            this.index = index;
        }
    }

    /** SNMP OID for the status of a row in the agent config table */
    private static final ObjectId AGENTCONFIG_STATUS =
        new ObjectId(".1.3.6.1.4.1.1977.1.9.1.2");
    
    /** SNMP OID for the owner of a row in the agent config table */
    private static final ObjectId AGENTCONFIG_OWNER =
        new ObjectId(".1.3.6.1.4.1.1977.1.9.1.3");
    
    /** SNMP OID for the filename associated with a row in the agent config table */
    private static final ObjectId AGENTCONFIG_FILENAME =
        new ObjectId(".1.3.6.1.4.1.1977.1.9.1.5");
    
    /** SNMP OID for the control information for a row in the agent config table */
    private static final ObjectId AGENTCONFIG_CONTROL =
        new ObjectId(".1.3.6.1.4.1.1977.1.9.1.6");

    /** SNMP constant indicating the a row in the agent config table is active */
    private static final int AGENTCONFIG_ACTIVE = 1;
    
    /** SNMP constant indicating the a row in the agent config table is to be destroyed */
    private static final int AGENTCONFIG_DESTROY = 6;

    /** A reference to the SNMP service */
    private ISNMPService _snmpService;

    /**
     * Constructor
     * 
     * @param snmpService
     *            a reference to the SNMP service
     */
    public AgentConfigClient(ISNMPService snmpService) {
        _snmpService = snmpService;
    }

    /**
     * Empty the agent config table
     * 
     * @param node
     *            the node to talk to
     * @throws ManagementException
     *             if a problem occurs communicating with the agent or an
     *             unexpected error occurs
     */
    public void flush(SSMNode node) throws ManagementException {
        try {
            // The status column OID is what identifies this table to emptyTable.
            SNMPUtils.emptyTable(node, _snmpService, AGENTCONFIG_STATUS);
        }
        catch (SNMPException se) {
            logger.error("Could not flush AgentConfig table", se);
            throw ManagementException.createSNMPError("flush", se);
        }
    }

    /**
     * Add a row in the agent config table for the given filename with a
     * default owner
     * 
     * @param node
     *            the node on which to add the row
     * @param filename
     *            the filename
     * @throws ManagementException
     *             if a problem occurs communicating with the agent or an
     *             unexpected error occurs
     */
    public void addConfigRow(SSMNode node, String filename)
        throws ManagementException {

        // Rows added without an owner are recorded with "Default Owner".
        addConfigRow(node, filename, DEFAULT_OWNER);
    }

    /**
     * Add a row in the agent config table for the given filename and owner 
     * 
     * @param node
     *            the node on which to add the row
     * @param filename
     *            the filename
     * @param owner
     *            the owner of the row
     * @throws ManagementException
     *             if a problem occurs communicating with the agent or an
     *             unexpected error occurs
     */
    public void addConfigRow(SSMNode node, String filename, String owner) throws ManagementException {
        logger.debug("Adding config file row for file " + filename);

        // find an unused index for the config row
        long rowIndex = SNMPUtils.findNextIndex(node, _snmpService, new Varbind(AGENTCONFIG_STATUS, null));

        // Add the owner, filename and control
        // values to the table
        VarbindList configList = new VarbindList();

        // Owner, filename and control all use rowIndex as their final sub-identifier. For example,
        // index 4 puts the owner at the owner column OID followed by .4.
        AsnValue asnOwner = new AsnValue();
        asnOwner.setType(AsnType.ASN_STRING);
        asnOwner.setOctStrAsString(owner);
        Varbind vnOwner =
            new Varbind(new ObjectId(AGENTCONFIG_OWNER, rowIndex), asnOwner);
        
        configList.add(vnOwner);

        AsnValue asnFilename = new AsnValue();
        asnFilename.setType(AsnType.ASN_STRING);
        asnFilename.setOctStrAsString(filename);
        Varbind vnFilename =
            new Varbind(new ObjectId(AGENTCONFIG_FILENAME, rowIndex),
                        asnFilename);

        configList.add(vnFilename);

        AsnValue asnControl = new AsnValue();
        asnControl.setType(AsnType.ASN_INTEGER);
        // The control column is written with the same value, 1, that is later written to the
        // status column.
        asnControl.setVal(new Long(AGENTCONFIG_ACTIVE));
        Varbind vnControl =
            new Varbind(new ObjectId(AGENTCONFIG_CONTROL, rowIndex), asnControl);

        configList.add(vnControl);

        // The row is built in two separate set requests: the columns first, then the status. The
        // status is set to active only after the column set succeeds. If the second set fails, the
        // columns stay written but the row is not activated, and the method throws.
        SNMPConnection snmpCon = node.getSNMPConnection();
        try {
            _snmpService.snmpSet(node.getIPAddress(), snmpCon, configList);
        }
        catch (SNMPException se) {
            logger.error("Unable to add row in agentConfigTable", se);
            throw ManagementException.createSNMPError("addConfigRow", se);
        }

        // Now activate the config row index
        VarbindList statusList = new VarbindList();

        AsnValue allowChanges = new AsnValue();
        allowChanges.setType(AsnType.ASN_INTEGER);
        allowChanges.setVal(new Long(AGENTCONFIG_ACTIVE));
        statusList.add(new Varbind(new ObjectId(AGENTCONFIG_STATUS,
                                                       rowIndex),
                                          allowChanges));
        try {
            // Activate the row in the appropriate agent
            _snmpService.snmpSet(node.getIPAddress(), snmpCon, statusList);
        }
        catch (SNMPException se) {
            logger.error("Unable to activate row in agentConfigTable", se);
            throw ManagementException.createSNMPError("addConfigRow", se);
        }
    }

    /**
     * Remove a the config row with the given index
     * 
     * @param node
     *            the node from which to remove the row
     * @param rowIndex
     *            the index of the row to be removed
     * @throws ManagementException
     *             if a problem occurs communicating with the agent or an
     *             unexpected error occurs
     */
    public void removeConfigRow(SSMNode node, int rowIndex)
        throws ManagementException {
        VarbindList configRowList = new VarbindList();

        // Mark the row for destruction
        AsnValue rowDestroyControl = new AsnValue();
        rowDestroyControl.setType(AsnType.ASN_INTEGER);
        // Writing 6 to the status column of the given index asks the agent to destroy that row.
        // For example, index 3 targets the status column OID followed by .3. The index is not
        // checked before it is sent.
        rowDestroyControl.setVal(new Long(AGENTCONFIG_DESTROY));
        ObjectId configRowOid = new ObjectId(AGENTCONFIG_STATUS, rowIndex);
        Varbind configInfoVBind = new Varbind(configRowOid, rowDestroyControl);
        configRowList.add(configInfoVBind);

        try {
            _snmpService.snmpSet(node.getIPAddress(), node.getSNMPConnection(), configRowList);
        }
        catch (SNMPException se) {
            logger.error("Unable to access agentConfigTable", se);
            throw ManagementException.createSNMPError("removeConfigRow", se);
        }
    }

    /**
     * Remove the config row which relates to the given file
     * 
     * @param node
     *            the node to talk to
     * @param filename
     *            the filename whose config row should be removed
     * @throws ManagementException
     *             if a problem occurs communicating with the agent or an
     *             unexpected error occurs
     */
    public void removeConfigRow(SSMNode node, String filename)
        throws ManagementException {
        VarbindList configRowList = new VarbindList();

        // Retrieve the full row info
        Varbind configInfoVBind = new Varbind(AGENTCONFIG_FILENAME, null);
        configRowList.add(configInfoVBind);

        try {
            // After the walk, the results are read back from configRowList.
            _snmpService.snmpWalk(node.getIPAddress(), node.getSNMPConnection(), configRowList);
        }
        catch (SNMPException se) {
            logger.error("Unable to access agentConfigTable", se);
            throw ManagementException.createSNMPError("removeConfigRow", se);
        }

        VarbindList.Iterator vbIterator = configRowList.iterator();
        while (vbIterator.hasNext()) {
            Varbind currentBind = vbIterator.next();

            // If this is the row we're looking for, delete it
            if (currentBind.getAsnValue().getOctStrAsString() != null &&
                currentBind.getAsnValue().getOctStrAsString().equals(filename)) {
                logger.debug("Found existing row for " + filename +
                                   ", removing.");
                // The row index is the last sub-identifier of the returned OID, cast to int. For
                // example, the filename column OID followed by .7 gives index 7.
                removeConfigRow(node,
                                (int)currentBind.getObjectId().getSubID(currentBind.getObjectId().size() -
                                                                        1));
            }
        }
    }

    /**
     * Get a list of ConfigRow objects representing the rows in the agent config
     * table
     * 
     * @param node
     *            the node to communicate with
     * @return a list of ConfigRow objects
     * @throws ManagementException
     *             if a problem occurs communicating with the agent or an
     *             unexpected error occurs
     */
    public List<ConfigRow> getConfigTable(SSMNode node)
        throws ManagementException {
        VarbindList configTableQuery = new VarbindList();

        //Retrieve the filename column
        Varbind filenameVBind = new Varbind();
        // The walk covers both the filename and owner columns in one request; buildConfigRowList
        // merges them by index.
        filenameVBind.setObjectId(new ObjectId(AGENTCONFIG_FILENAME));
        configTableQuery.add(filenameVBind);

        //Retrieve the owner column
        Varbind ownerVBind = new Varbind();
        ownerVBind.setObjectId(AGENTCONFIG_OWNER);
        configTableQuery.add(ownerVBind);

        List<ConfigRow> configRowList = new LinkedList<ConfigRow>();

        try {
            SNMPConnection snmpCon = node.getSNMPConnection();
            _snmpService.snmpWalk(node.getIPAddress(), snmpCon, configTableQuery);
        }
        catch (SNMPException se) {
            logger.error("SNMP Walk failed!", se);
            throw ManagementException.createSNMPError("getConfigTable", se);
        }

        // Parse the table to build the list
        configRowList = buildConfigRowList(configTableQuery);

        return configRowList;
    }

    /**
     * Parse the SNMP response data to build the list of config rows
     * @param snmpData snmpData
     * @return list of config rows
     */
    private List<ConfigRow> buildConfigRowList(VarbindList snmpData) {

        // Rows keyed by their index string
        SortedMap<String, ConfigRow> configTable = new TreeMap<String, ConfigRow>();
        ConfigRow configRow;
        String sIndex;

        // Do some work to set these into ConfigRow objects.
        VarbindList.Iterator vbIterator = snmpData.iterator();
        while (vbIterator.hasNext()) {
            Varbind currentBind = vbIterator.next();
            // It's a filename
            if (currentBind.getObjectId().toString().startsWith(AGENTCONFIG_FILENAME.toString())) {
                sIndex =
                        currentBind.getObjectId().toString().substring(AGENTCONFIG_FILENAME.toString().length() + 1);
                // Whichever column is seen first for an index creates the row, and the other
                // column fills it in. A row missing one column keeps null in that field.
                if (!configTable.containsKey(sIndex)) {
                    configTable.put(sIndex,
                                    new ConfigRow(Integer.valueOf(sIndex)));
                }
                configRow = configTable.get(sIndex);
                configRow.filename = currentBind.getAsnValue().getOctStrAsString();
                // It's an owner
            } else if (currentBind.getObjectId().toString().startsWith(AGENTCONFIG_OWNER.toString())) {
                sIndex =
                        currentBind.getObjectId().toString().substring(AGENTCONFIG_OWNER.toString().length() + 1);
                if (!configTable.containsKey(sIndex)) {
                    configTable.put(sIndex,
                                    new ConfigRow(Integer.valueOf(sIndex)));
                }
                configRow = configTable.get(sIndex);
                configRow.owner = currentBind.getAsnValue().getOctStrAsString();
            }
        }

        // Create a list from the map.
        List<ConfigRow> configRows = new ArrayList<ConfigRow>(configTable.size());
        // The TreeMap sorts its keys as strings, so rows come out in lexicographic index order:
        // "10" sorts before "2".
        configRows.addAll(configTable.values());

        return configRows;
    }
}
