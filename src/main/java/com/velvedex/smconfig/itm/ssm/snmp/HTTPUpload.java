/*
 * Sets up and watches file transfers on an SSM node by reading and writing the columns of its SNMP
 * file-transfer table. getTransferTable walks the base, name and status columns into
 * FileTransferRow objects. removeExistingFiles, removeFiles and removeRow delete rows by writing
 * the delete control value. startUploadFiles writes one configured row per file, then the start
 * value, and isFinished polls the statuses of those rows. The two upload methods chain these
 * steps, and every row written uses the server address, port, path prefix, mode and base given to
 * the constructor.
 */
package com.velvedex.smconfig.itm.ssm.snmp;

import com.velvedex.smconfig.itm.core.IPAddress;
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

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Pattern to follow:
 * 1) Call <code>getTransferTable()</code>
 * 2) Call <code>removeExistingFiles</code> to clean out any existing SNMP rows.
 * 3) Call <code>upload()</code> and block while the files are uploaded.
 */
public class HTTPUpload {
    private static final Log logger = LogFactory.getLog(HTTPUpload.class);

    public static final ObjectId FILETRANSFER_TABLE = new ObjectId(".1.3.6.1.4.1.1977.44.1");
    public static final ObjectId FILETRANSFER_FILEBASE = new ObjectId(".1.3.6.1.4.1.1977.44.1.1.2"); // 2 = bin, 1 = cfg
    public static final ObjectId FILETRANSFER_FILEPATH_AND_NAME = new ObjectId(".1.3.6.1.4.1.1977.44.1.1.3"); // string
    public static final ObjectId FILETRANSFER_FILECONTROL = new ObjectId(".1.3.6.1.4.1.1977.44.1.1.5"); // 1 = none, 2 = start transfer, 3 = delete file
    public static final ObjectId FILETRANSFER_FILESTATUS = new ObjectId(".1.3.6.1.4.1.1977.44.1.1.6");
    // 1 = idle, 2 = transferring, 3 = done, 4 = fail.
    public static final ObjectId FILETRANSFER_FILECRC = new ObjectId(".1.3.6.1.4.1.1977.44.1.1.8");
    public static final ObjectId FILETRANSFER_FILEMODE = new ObjectId(".1.3.6.1.4.1.1977.44.1.1.10");
    // 1 = http, 2 = https
    public static final ObjectId FILETRANSFER_SERVERADDR = new ObjectId(".1.3.6.1.4.1.1977.44.1.1.11");
    public static final ObjectId FILETRANSFER_REMOTEPORT = new ObjectId(".1.3.6.1.4.1.1977.44.1.1.12");
    public static final ObjectId FILETRANSFER_REMOTEPATH = new ObjectId(".1.3.6.1.4.1.1977.44.1.1.13");

    /**
     * Values written to the FILECONTROL column of a row: removeRow writes DELETE and
     * startUploadFiles writes GET, which the column comment lists as start transfer.
     */
    public static final long FILE_CONTROL_NONE = 1;
    public static final long FILE_CONTROL_GET = 2;
    public static final long FILE_CONTROL_DELETE = 3;

    /**
     * Compared with FileTransferRow._fileStatus in isFinished, which acts only on FAILED and
     * TRANSFERRING. Rows that are IDLE or TRANSFERRED count as finished.
     */
    public static final long FILE_STATUS_IDLE = 1;
    public static final long FILE_STATUS_TRANSFERRING = 2;
    public static final long FILE_STATUS_TRANSFERRED = 3;
    public static final long FILE_STATUS_FAILED = 4;

    /**
     * Base values written to the FILEBASE column from _base and matched against row bases in
     * removeExistingFiles.
     */
    public static final int FILE_BASE_CFG = 1;
    public static final int FILE_BASE_BIN = 2;

    private ISNMPService _snmpModule;

    /**
     * Prefix for the remote path. When it is null or empty, the file name as given is used as the
     * remote path.
     */
    private String _httpPath;

    private int _serverPort;

    private IPAddress _serverIP;
    /**
     * Chooses the FILEMODE value: 2 when true, 1 when false.
     */
    private boolean _useHttps;
    /**
     * Written as the base of every new row, and only rows with this base are cleared by
     * removeExistingFiles.
     */
    private int _base;


    /**
     * Only stores the settings. Nothing is sent to a node until a table or upload method is
     * called.
     */
    public HTTPUpload(ISNMPService snmpModule, String httpPath, int serverPort, IPAddress serverIP, boolean useHttps, int base) {
        _snmpModule = snmpModule;
        _httpPath = httpPath;
        _serverPort = serverPort;
        _serverIP = serverIP;
        _useHttps = useHttps;
        _base = base;
    }


    /**
     * Method will look for all existing entries in the file transfer table for the specific node and return them.
     *
     * @return a list of instances of FileTransferRow.
     */
    public List<FileTransferRow> getTransferTable(SSMNode node) throws ManagementException {
        VarbindList list = new VarbindList();
        Varbind baseVb = new Varbind();
        baseVb.setObjectId(new ObjectId(FILETRANSFER_FILEBASE));
        list.add(baseVb);
        Varbind nameVb = new Varbind();
        nameVb.setObjectId(new ObjectId(FILETRANSFER_FILEPATH_AND_NAME));
        list.add(nameVb);
        Varbind statusVb = new Varbind();
        statusVb.setObjectId(FILETRANSFER_FILESTATUS);
        list.add(statusVb);
        List<FileTransferRow> retList = new LinkedList<FileTransferRow>();

        try {
            SNMPConnection snmpConnection = node.getSNMPConnection();
            // The walk is expected to leave the walked varbinds of all three columns in list,
            // because buildTransferRowList reads its rows from that same list.
            _snmpModule.snmpWalk(node.getIPAddress(), snmpConnection, list);
            retList = buildTransferRowList(list);
        } catch (SNMPException e) {
            logger.error("", e);
            // Any SNMP failure during the walk is logged and rethrown as a ManagementException
            // tagged with this method's name.
            throw ManagementException.createSNMPError("getTransferTable", e);
        }
        return retList;
    }


    /**
     * Method will construct a list of FileTransferRow's from the list of VarbindList's.  It is assumed that the
     * SNMP walk that constructed the list is done with the following OID's as roots:
     * <br>
     * FILETRANSFER_FILEBASE
     * <br>
     * FILETRANSFER_FILEPATH_AND_NAME
     * <br>
     * FILETRANSFER_FILESTATUS
     * <br>
     * only then will this method succeed.
     *
     * @param list the walked varbinds.
     * @return the rows, ordered by their index string.
     */
    private List<FileTransferRow> buildTransferRowList(VarbindList list) {
        // Keys are index strings, so rows come out in text order, not numeric order. For example,
        // indexes 2 and 10 are returned as 10 then 2.
        SortedMap<String, FileTransferRow> sort = new TreeMap<String, FileTransferRow>();

        for (VarbindList.Iterator i = list.iterator(); i.hasNext();) {
            Varbind vb = i.next();
            if (vb.getObjectId().toString().startsWith(FILETRANSFER_FILEBASE.toString())) {
                // The index is the text after the column prefix and its separator, so an OID
                // ending in one extra sub-ID 7 gives "7". Integer.valueOf accepts only a single
                // integer here and throws NumberFormatException for anything else.
                String index = vb.getObjectId().toString().substring(FILETRANSFER_FILEBASE.toString().length() + 1);
                // A row is created the first time any of its columns is seen, so the walk may
                // return columns in any order. A column that never appears leaves its field at 0
                // or null.
                if (!sort.containsKey(index))
                    sort.put(index, new FileTransferRow(Integer.valueOf(index)));

                FileTransferRow row = sort.get(index);
                row._filebase = vb.getAsnValue().getVal().intValue();
            } else if (vb.getObjectId().toString().startsWith(FILETRANSFER_FILEPATH_AND_NAME.toString())) {
                String index = vb.getObjectId().toString().substring(
                        FILETRANSFER_FILEPATH_AND_NAME.toString().length() + 1);
                if (!sort.containsKey(index))
                    sort.put(index, new FileTransferRow(Integer.valueOf(index)));

                FileTransferRow row = sort.get(index);
                row._filename = vb.getAsnValue().getOctStrAsString();
            } else if (vb.getObjectId().toString().startsWith(FILETRANSFER_FILESTATUS.toString())) {
                String index = vb.getObjectId().toString().substring(FILETRANSFER_FILESTATUS.toString().length() + 1);
                if (!sort.containsKey(index))
                    sort.put(index, new FileTransferRow(Integer.valueOf(index)));

                FileTransferRow row = sort.get(index);
                row._fileStatus = vb.getAsnValue().getVal().intValue();
            }
        }

        List<FileTransferRow> ret = new ArrayList<FileTransferRow>(sort.size());
        ret.addAll(sort.values());

        return ret;
    }


    public void removeExistingFiles(SSMNode node, List<FileTransferRow> table, List<String> fileNames) throws
            ManagementException {
        for (final String fileName : fileNames) {
            for (Iterator<FileTransferRow> it = table.iterator(); it.hasNext();) {
                final FileTransferRow r = it.next();
                // Only the last path component is compared, matching what startUploadFiles writes
                // as the name. For example, "/tmp/a.bin" matches a row named "a.bin", but only if
                // that row's base equals _base.
                if (r._filebase == _base && r._filename.equals(new File(fileName).getName())) {
                    removeRow(node, r._index);
                    // Removing the row from the caller's list as well lets later code, such as
                    // findNextHighestIndex in upload, see only the rows left on the node. The list
                    // must therefore support Iterator.remove, which the list built by
                    // getTransferTable does.
                    it.remove();
                }
            }
        }
    }


    /**
     * Method will first get the file transfer table, and then look through the list of provided
     * <code>List<fileNames></code> and seek out rows in the transfer table containing those names.  Once found, it
     * will remove those rows from the transfer table.
     *
     * @param node
     * @param fileNames
     * @throws ManagementException
     */
    public void removeFiles(SSMNode node, List<String> fileNames) throws ManagementException {
        List<FileTransferRow> transferTable = getTransferTable(node);

        for (String fileName : fileNames) {
            for (FileTransferRow r : transferTable) {
                // The full given name is compared exactly, with no base check and no path
                // stripping, unlike removeExistingFiles. The fetched table is not updated after a
                // removal.
                if (r._filename.equals(fileName)) {
                    removeRow(node, r._index);
                }
            }
        }
    }


    public void removeRow(SSMNode node, int index) throws ManagementException {
        VarbindList newlist = new VarbindList();
        Varbind vb = new Varbind();
        ObjectId oid = new ObjectId(FILETRANSFER_FILECONTROL);
        // The row index becomes the last sub-ID. For example, index 5 addresses FILECONTROL.5 with
        // the delete value 3.
        oid.addSubID(index);
        vb.setObjectId(oid);
        AsnValue av = new AsnValue();
        av.setType(AsnType.ASN_INTEGER);
        av.setVal(new Long(FILE_CONTROL_DELETE));
        vb.setAsnValue(av);
        newlist.add(vb);
        try {
            logger.debug("Removing ft row for index: " + index);
            _snmpModule.snmpSet(node.getIPAddress(), node.getSNMPConnection(), newlist);
        } catch (SNMPException e) {
            logger.error("", e);
            throw ManagementException.createSNMPError("removeRow", e);
        }
    }


    /**
     * Each file gets its own row, starting at fti and counting up. For example, fti 4 with files
     * [a, b] writes rows 4 and 5. An SNMP failure stops the loop, and rows already started stay on
     * the node.
     */
    private void startUploadFiles(SSMNode node, List<String> files, int fti) throws ManagementException {
        for (Iterator<String> it = files.iterator(); it.hasNext();) {
            final VarbindList rowVBL = new VarbindList();
            final VarbindList controlVBL = new VarbindList();
            final String fileName = it.next();

            // 1. set row base.
            Varbind vb = new Varbind();
            ObjectId inOID = new ObjectId(FILETRANSFER_FILEBASE);
            inOID.addSubID(fti);
            vb.setObjectId(inOID);
            AsnValue av = new AsnValue();
            av.setType(AsnType.ASN_INTEGER);
            av.setVal(new Long(_base));
            vb.setAsnValue(av);
            rowVBL.add(vb);

            // 2. set file name.
            vb = new Varbind();
            inOID = new ObjectId(FILETRANSFER_FILEPATH_AND_NAME);
            inOID.addSubID(fti);
            vb.setObjectId(inOID);
            av = new AsnValue();
            av.setType(AsnType.ASN_STRING);
            // Only the last path component is stored as the row name, and isFinished and
            // removeExistingFiles look rows up by that value.
            av.setOctStrAsString(new File(fileName).getName());
            vb.setAsnValue(av);
            rowVBL.add(vb);

            // 3. set server address.
            vb = new Varbind();
            inOID = new ObjectId(FILETRANSFER_SERVERADDR);
            inOID.addSubID(fti);
            vb.setObjectId(inOID);
            av = new AsnValue();
            av.setType(AsnType.ASN_STRING);
            av.setOctStrAsString(_serverIP.toString());
            vb.setAsnValue(av);
            rowVBL.add(vb);

            // 4. set server port.
            vb = new Varbind();
            inOID = new ObjectId(FILETRANSFER_REMOTEPORT);
            inOID.addSubID(fti);
            vb.setObjectId(inOID);
            av = new AsnValue();
            av.setType(AsnType.ASN_INTEGER);
            av.setVal(new Long(_serverPort));
            vb.setAsnValue(av);
            rowVBL.add(vb);

            // 5. set http mode.
            vb = new Varbind();
            inOID = new ObjectId(FILETRANSFER_FILEMODE);
            inOID.addSubID(fti);
            vb.setObjectId(inOID);
            av = new AsnValue();
            av.setType(AsnType.ASN_INTEGER);
            if (_useHttps) {
                av.setVal(new Long(2));
            } else {
                av.setVal(new Long(1));
            }
            vb.setAsnValue(av);
            rowVBL.add(vb);

            // Unlike the row name, the remote path keeps the file name as passed. For example,
            // _httpPath "fw" with "img/a.bin" gives "fw/img/a.bin".
            String remoteFilePath = fileName;
            logger.info("fti [" + fileName + "]");

            if ((_httpPath != null) && (_httpPath.length() > 0)) {
                // 6. set remote path.
                remoteFilePath = _httpPath + "/" + fileName;
            }
            logger.info("remoteFilePath [" + remoteFilePath + "]");

            vb = new Varbind();
            inOID = new ObjectId(FILETRANSFER_REMOTEPATH);
            inOID.addSubID(fti);
            vb.setObjectId(inOID);
            av = new AsnValue();
            av.setType(AsnType.ASN_STRING);
            av.setOctStrAsString(remoteFilePath);
            vb.setAsnValue(av);
            rowVBL.add(vb);

            // 7. start upload.
            vb = new Varbind();
            inOID = new ObjectId(FILETRANSFER_FILECONTROL);
            inOID.addSubID(fti);
            vb.setObjectId(inOID);
            av = new AsnValue();
            av.setType(AsnType.ASN_INTEGER);
            av.setVal(new Long(FILE_CONTROL_GET));
            vb.setAsnValue(av);
            controlVBL.add(vb);

            // The OIDs for this file already hold the old index, so incrementing here only moves
            // the next file to the following row.
            ++fti;
            try {
                // The row's settings go in one set, and the start value goes in a second set sent
                // after it, so the control write follows the row configuration.
                _snmpModule.snmpSet(node.getIPAddress(), node.getSNMPConnection(), rowVBL);
                _snmpModule.snmpSet(node.getIPAddress(), node.getSNMPConnection(), controlVBL);
            } catch (SNMPException e) {
                logger.error("", e);
                throw ManagementException.createSNMPError("startUploadFiles", e);
            }
        }
    }


    public boolean isFinished(SSMNode node, List<String> startUploadFiles) throws ManagementException {
        List<FileTransferRow> transferTable = getTransferTable(node);
        Set<String> nameSet = new HashSet<String>();

        for (String startUploadFile : startUploadFiles) {
            // Names are reduced to their last path component so they match the names stored in the
            // rows.
            nameSet.add(new File(startUploadFile).getName());
        }

        // Rows are checked in table order, and rows of any base whose name matches are included. A
        // file that has no row at all does not hold the result back.
        for (FileTransferRow r : transferTable) {
            if (nameSet.contains(r._filename)) {
                if (r._fileStatus == FILE_STATUS_FAILED) {
                    // A failed row ends polling at once with an error that carries the file name
                    // and the status number.
                    throw new ManagementException(ManagementErrorIdentifier.C_FILE_TRANSFER_FAILED,
                            new String[]{r._filename, Integer.toString(r._fileStatus)});
                } else if (r._fileStatus == FILE_STATUS_TRANSFERRING) {
                    // One matching row still transferring is enough to report not finished, even
                    // if other files are done.
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * Returns one more than the largest row index, or 1 for an empty table. For example, rows 2
     * and 7 give 8.
     */
    private int findNextHighestIndex(List<FileTransferRow> transferTable) {
        int val = 0;

        for (FileTransferRow r : transferTable) {
            if (r._index > val) {
                val = r._index;
            }
        }

        return val + 1;
    }


    /**
     * Method will start the file transfer and then block, checking every 3 seconds to see if the transfer has
     * finished.
     *
     * @param node  the node to upload from.
     * @param files the file names.
     * @param fti   the first file transfer table index to use.
     * @throws ManagementException if a transfer fails or the wait is interrupted.
     */
    public void upload(SSMNode node, List<String> files, int fti) throws ManagementException {
        // This form clears no old rows and uses the index chosen by the caller. It polls until
        // isFinished returns true or throws, with no time limit.
        startUploadFiles(node, files, fti);
        boolean finished = false;
        while (!finished) {
            finished = isFinished(node, files);
            if (finished)
                break;

            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                logger.error("", e);
                String fileNamesString = "";

                for (String file : files) {
                    // Each name is followed by ", ", so ["a", "b"] becomes "a, b, " in the error
                    // arguments.
                    fileNamesString += file + ", ";
                }
                throw new ManagementException(ManagementErrorIdentifier.C_FILE_TRANSFER_INTERRUPTED,
                        new String[]{node.getIPAddress().toString(), fileNamesString}, e);
            }
        }
    }


    /**
     * Removes existing rows for the files, starts the transfer at the next free index and then checks every
     * 3 seconds whether it has finished, giving up with a ManagementException after 20 checks.
     */
    public void upload(SSMNode node, List<String> fileNames) throws ManagementException {
        // The table is read once and cleaned in place by removeExistingFiles, so the start index
        // below is based only on the rows that remain.
        List<FileTransferRow> transferTable = getTransferTable(node);

        removeExistingFiles(node, transferTable, fileNames);
        int fti = 0;

        // This check runs after removal. An empty result gives 1, the same value
        // findNextHighestIndex would return.
        if (transferTable.size() == 0) {
            fti = 1;
        } else {
            fti = findNextHighestIndex(transferTable);
        }

        startUploadFiles(node, fileNames, fti);
        boolean finished = false;
        int delayInterval = 3;
        int maxLoopCount = 20;
        int count = 0;
        while (!finished) {
            finished = isFinished(node, fileNames);
            if (finished)
                break;

            try {
                Thread.sleep(delayInterval * 1000);
            } catch (InterruptedException e) {
                logger.error("", e);
                String fileNamesString = "";

                for (String file : fileNames) {
                    fileNamesString += file + ", ";
                }
                throw new ManagementException(ManagementErrorIdentifier.C_FILE_TRANSFER_INTERRUPTED,
                        new String[]{node.getIPAddress().toString(), fileNamesString}, e);
            }
            // The counter rises after each sleep, so the 21st sleep (about 63 seconds after
            // starting) pushes it to 21. The method then throws without checking again, and the
            // error reports 3 × 20 = 60.
            ++count;
            if (count > maxLoopCount) {
                logger.error("Timeout on file transfer");
                String fileNamesString = "";

                for (String file : fileNames) {
                    fileNamesString += file + ", ";
                }
                throw new ManagementException(ManagementErrorIdentifier.C_FILE_TRANSFER_TIMEDOUT,
                        new String[]{node.getIPAddress().toString(), fileNamesString, Integer.toString(delayInterval
                                * maxLoopCount)});
            }
        }
    }


    /**
     * Holds one row read by buildTransferRowList. _fileStatus holds a FILE_STATUS value and
     * _filebase holds a FILE_BASE value. The private constructor means rows are created only by
     * HTTPUpload.
     */
    public static final class FileTransferRow {
        public int _index;
        public int _fileStatus;
        public int _filebase;
        public String _filename;

        private FileTransferRow(Integer index) {
            _index = index.intValue();
        }
    }
}
