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
import com.velvedex.smconfig.itm.task.ManagementErrorIdentifier;
import com.velvedex.smconfig.itm.task.ManagementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Each operation addresses one monitor row by index, appended as the last sub-ID of the LOGMON_*
 * column OIDs.
 */
public class LogMonClient {
    private static final Log logger = LogFactory.getLog(ProgrammableClient.class);
    public static final ObjectId LOGMON_FILE = new ObjectId(".1.3.6.1.4.1.1977.9.4.1.1.2");
    public static final ObjectId LOGMON_INTERVAL = new ObjectId(".1.3.6.1.4.1.1977.9.4.1.1.4");
    public static final ObjectId LOGMON_WINDOW_SIZE = new ObjectId(".1.3.6.1.4.1.1977.9.4.1.1.5");
    public static final ObjectId LOGMON_STATUS = new ObjectId(".1.3.6.1.4.1.1977.9.4.1.1.12");
    public static final ObjectId LOGMON_POSITION = new ObjectId(".1.3.6.1.4.1.1977.9.4.1.1.15");
    public static final ObjectId LOGMON_MATCHES = new ObjectId(".1.3.6.1.4.1.1977.9.4.2.1.1");
    public static final ObjectId LOGMON_LINE = new ObjectId(".1.3.6.1.4.1.1977.9.4.3.1.3");

    ISNMPService _service;

    public LogMonClient(ISNMPService service) {
        _service = service;
    }


    /**
     * Method will first add the file then get the file size and then remove the file.
     *
     * @param node     the node holding the file.
     * @param fileName the file name.
     * @return the file size, or 1 if the reported size is 0.
     * @throws Exception on SNMP failure.
     */
    public Long getFileSize(SSMNode node, String fileName) throws Exception {
        // The new row takes the last walked index plus one: last row 4 gives 5, an empty table
        // gives 1.
        Long index = getHighestIndex(node) + 1;
        VarbindList vbl = new VarbindList();

        // 1. Add the file.
        Varbind vb01 = new Varbind();
        ObjectId fl = new ObjectId(LOGMON_FILE);
        fl.addSubID(index);
        vb01.setObjectId(fl);
        AsnValue av = new AsnValue();
        av.setType(AsnType.ASN_STRING);
        av.setOctStrAsString(fileName);
        vb01.setAsnValue(av);
        vbl.add(vb01);
        // The status in step 2 is only written after this SET succeeded.
        _service.snmpSet(node.getIPAddress(), node.getSNMPConnection(), vbl);

        // 2. Activate.
        vbl = new VarbindList();
        Varbind vb02 = new Varbind();
        ObjectId activate = new ObjectId(LOGMON_STATUS);
        activate.addSubID(index);
        vb02.setObjectId(activate);
        AsnValue av02 = new AsnValue();
        av02.setType(AsnType.ASN_INTEGER);
        av02.setVal(new Long(1));
        vb02.setAsnValue(av02);
        vbl.add(vb02);
        _service.snmpSet(node.getIPAddress(), node.getSNMPConnection(), vbl);

        // 3. Get the position/file size.
        vbl = new VarbindList();
        Varbind vb03 = new Varbind();
        ObjectId position = new ObjectId(LOGMON_POSITION);
        position.addSubID(index);
        vb03.setObjectId(position);
        vbl.add(vb03);
        _service.snmpGet(node.getIPAddress(), node.getSNMPConnection(), vbl);

        // Only the first varbind is read; the value comes from the list the GET filled.
        Varbind vbReturn = vbl.iterator().next();
        Long ret = vbReturn.getAsnValue().getVal();

        // 4. Remove the row.
        removeRow(node, index);

        // A size of 0 is reported as 1, so callers can't tell an empty file from a one-byte one.
        if (ret.longValue() == 0) {
            ret = new Long(1);
        }
        return ret;
    }


    /**
     * Do the following:
     * <br>1. Set log file name for monitoring.
     * <br>2. Set monitoring interval in seconds.
     * <br>3. Set monitoring window size in lines.
     * <br>4. Activate monitoring.
     *
     * @param node       the node holding the file.
     * @param fileName   the log file name.
     * @param interval   the monitoring interval, or null to leave it unset.
     * @param windowSize the window size, or null to leave it unset.
     * @param position   the start position, or null to leave it unset.
     * @return the status index to write in
     * @throws Exception on SNMP failure.
     */
    public Long monitorFile(SSMNode node, String fileName, Integer interval, Integer windowSize, Integer position)
            throws Exception {
        // Name and any given settings go in one SET; a null argument leaves that column unwritten.
        // The returned index is what grabLog and removeRow take.
        Long index = getHighestIndex(node) + 1;
        VarbindList vbl = new VarbindList();

        // 1. Add the file.
        Varbind vb01 = new Varbind();
        ObjectId fl = new ObjectId(LOGMON_FILE);
        fl.addSubID(index);
        vb01.setObjectId(fl);
        AsnValue av = new AsnValue();
        av.setType(AsnType.ASN_STRING);
        av.setOctStrAsString(fileName);
        vb01.setAsnValue(av);
        vbl.add(vb01);

        // 2. Set interval.
        if (interval != null) {
            vb01 = new Varbind();
            ObjectId iValue = new ObjectId(LOGMON_INTERVAL);
            iValue.addSubID(index);
            vb01.setObjectId(iValue);
            av = new AsnValue();
            av.setType(AsnType.ASN_INTEGER);
            av.setVal(new Long(interval.intValue()));
            vb01.setAsnValue(av);
            vbl.add(vb01);
        }

        // 3. Set window size.
        if (windowSize != null) {
            vb01 = new Varbind();
            ObjectId wValue = new ObjectId(LOGMON_WINDOW_SIZE);
            wValue.addSubID(index);
            vb01.setObjectId(wValue);
            av = new AsnValue();
            av.setType(AsnType.ASN_INTEGER);
            av.setVal(new Long(windowSize.intValue()));
            vb01.setAsnValue(av);
            vbl.add(vb01);
        }

        // 3.25. Set position.
        if (position != null) {
            vb01 = new Varbind();
            ObjectId pValue = new ObjectId(LOGMON_POSITION);
            pValue.addSubID(index);
            vb01.setObjectId(pValue);
            av = new AsnValue();
            av.setType(AsnType.ASN_INTEGER);
            av.setVal(new Long(position.intValue()));
            vb01.setAsnValue(av);
            vbl.add(vb01);
        }
        _service.snmpSet(node.getIPAddress(), node.getSNMPConnection(), vbl);

        vbl = new VarbindList();
        // 4. Activate.
        Varbind vb02 = new Varbind();
        ObjectId activate = new ObjectId(LOGMON_STATUS);
        activate.addSubID(index);
        vb02.setObjectId(activate);
        AsnValue av02 = new AsnValue();
        av02.setType(AsnType.ASN_INTEGER);
        av02.setVal(new Long(1));
        vb02.setAsnValue(av02);
        vbl.add(vb02);
        // Activation is a second SET, sent only after the configuration SET succeeded.
        _service.snmpSet(node.getIPAddress(), node.getSNMPConnection(), vbl);
        return index;
    }


    /**
     * Method will walk the LOGMON_FILE column and grab the last varbind, extracting its index.  If there are no
     * varbinds in the table then 0 is returned.
     *
     * @param node the node to query.
     * @return the highest row index, or 0.
     * @throws ManagementException on SNMP failure.
     */
    public Long getHighestIndex(SSMNode node) throws ManagementException {
        VarbindList list = new VarbindList();
        Varbind vb1 = new Varbind();
        vb1.setObjectId(new ObjectId(LOGMON_FILE));
        list.add(vb1);

        try {
            SNMPConnection snmpConnection = node.getSNMPConnection();
            _service.snmpWalk(node.getIPAddress(), snmpConnection, list);
        } catch (SNMPException e) {
            logger.error("", e);
            throw ManagementException.createSNMPError("getHighestIndex", e);
        }

        // SNMP walks return rows in OID order, so the last varbind carries the highest index when
        // indexes are single sub-IDs, e.g. ...9.4.1.1.2.7 gives 7.
        Varbind last = null;
        for (VarbindList.Iterator i = list.iterator(); i.hasNext();) {
            last = i.next();
        }

        if (last == null) {
            return new Long(0);
        }
        ObjectId oid = last.getObjectId();
        return oid.getSubID(oid.size() - 1);
    }


    /**
     * Method will take the index associated with the row in the system under manangement and then walk the logged
     * lines, retrying up to 30 times while nothing is found, and return the result as a plain string. If no entries
     * are found then the string 'No errors.' will be the return string.
     *
     * @param node  the node to query.
     * @param index the monitoring row index.
     * @return the text.
     * @throws ManagementException on SNMP or other failure.
     */
    public String grabLog(SSMNode node, Long index) throws ManagementException {
        int counter = 0;
        VarbindList vbl = new VarbindList();
        // Walks up to 30 times, sleeping 500 ms after every walk, including the one that found
        // lines; the worst case sleeps about 15 s.
        do {
            try {
                Varbind vb01 = new Varbind();
                ObjectId matchesLine = new ObjectId(LOGMON_LINE);
                matchesLine.addSubID(index);
                vb01.setObjectId(matchesLine);
                vbl.add(vb01);
                SNMPConnection snmpConnection = node.getSNMPConnection();
                _service.snmpWalk(node.getIPAddress(), snmpConnection, vbl);
                Thread.sleep(500);
            } catch (SNMPException e) {
                logger.error("", e);
                throw ManagementException.createSNMPError("grabLog", e);
            } catch (Exception e) {
                logger.error("", e);
                throw new ManagementException(ManagementErrorIdentifier.G_UNKNOWN_ERROR,
                        new String[]{e.toString()});
            }
        } while (++counter < 30 && vbl.size() == 0);

        String ret = new String();
        Varbind vb = null;
        for (VarbindList.Iterator i = vbl.iterator(); i.hasNext();) {
            vb = i.next();
            // Lines are joined without a separator in walk order; only the ends of the whole text
            // are trimmed.
            ret += vb.getAsnValue().getOctStrAsString();
        }

        ret = ret.trim();

        // "No errors." only when nothing was walked; lines that are all whitespace give an empty
        // string.
        if (vbl.size() == 0) {
            ret = "No errors.";
        }
        return ret;
    }


    /**
     * Writes 6 to the row's status column; SNMP errors reach the caller unwrapped.
     */
    public void removeRow(SSMNode node, Long index) throws Exception {
        VarbindList vbl = new VarbindList();
        Varbind vb = new Varbind();
        ObjectId oid = new ObjectId(LOGMON_STATUS);
        oid.addSubID(index);
        vb.setObjectId(oid);
        AsnValue av = new AsnValue();
        av.setType(AsnType.ASN_INTEGER);
        av.setVal(new Long(6));
        vb.setAsnValue(av);
        vbl.add(vb);
        _service.snmpSet(node.getIPAddress(), node.getSNMPConnection(), vbl);
    }
}
