/*
 * Creates, polls and removes rows of a remote log-monitoring table over SNMP, with every request
 * sent through the injected ISNMPService to the node's address and connection. A new row takes the
 * index one above the last index found by walking the file column. Its file column, optional
 * settings and the fixed filter are set in one request, and its status column is set to 1 in a
 * later request. getFileSize builds a temporary row, polls its position column and then removes
 * the row. monitorFile leaves its row in place and returns the index for later grabLog and
 * removeRow calls.
 */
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

/***
 * LogMonXClient
 * A class which wraps
 * functionality related to the log monitoring Mib.
 * This mib provides an easy means for remotely monitoring log files on
 * Netcool ITM nodes.
 */
public class LogMonXClient
{
  private static final Log logger = LogFactory.getLog(ProgrammableClient.class);

  public static final ObjectId LOGMON_STATUS = new ObjectId(
      ".1.3.6.1.4.1.1977.30.1.1.2");
  public static final ObjectId LOGMON_FILE = new ObjectId(
      ".1.3.6.1.4.1.1977.30.1.1.3");
  public static final ObjectId LOGMON_FILTER = new ObjectId(
      ".1.3.6.1.4.1.1977.30.1.1.4");
  /**
   * As a regular expression this matches any line that contains [E] with whitespace on both sides;
   * monitorFile writes it into every row it creates.
   */
  public static final String LOGMON_FILTER_REGEX = ".*\\s\\[E\\]\\s.*";
  public static final ObjectId LOGMON_INTERVAL = new ObjectId(
      ".1.3.6.1.4.1.1977.30.1.1.7");
  public static final ObjectId LOGMON_WINDOW_SIZE = new ObjectId(
      ".1.3.6.1.4.1.1977.30.1.1.9");
  public static final ObjectId LOGMON_POSITION = new ObjectId(
      ".1.3.6.1.4.1.1977.30.2.1.9");
  public static final ObjectId LOGMON_LINE = new ObjectId(
      ".1.3.6.1.4.1.1977.30.3.1.3");
  /**
   * Set once by the constructor and used by every request in this class.
   */
  ISNMPService _service;

  /***
   * LogMonXClient
   * @param service - The SNMP service to be used to communicate with the node.
   */
  public LogMonXClient(ISNMPService service)
  {
    this._service = service;
  }

  /***
   * getFileSize(SSMNode node, String filename)
   * @param node - Node to be connected to.
   * @param filename - full path to the file to determine the size of.
   * @return Long - total size of the file in bytes (1 if it could not be read).
   */
  public Long getFileSize(SSMNode node, String filename)
      throws ManagementException
  {
    // The new index is one past the last index the walk returns; with rows 3 and 7 present the
    // walk ends at 7, so the new row is 8.
    Long id = getHighestIndex(node);
    id = Long.valueOf(id.longValue() + 1L);

    VarbindList vbl = new VarbindList();
    Varbind vb = new Varbind();
    ObjectId oid = new ObjectId(LOGMON_FILE);
    oid.addSubID(id.longValue());
    vb.setObjectId(oid);

    AsnValue val = new AsnValue();
    val.setType(AsnType.ASN_STRING);
    val.setOctStrAsString(filename);
    vb.setAsnValue(val);
    vbl.add(vb);

    try
    {
      // The file name is written on its own, before the status, so the row has its file column
      // when the status is set.
      _service.snmpSet(node.getIPAddress(), node.getSNMPConnection(), vbl);
    }
    catch (SNMPException e)
    {
      throw ManagementException.createSNMPError("logmonCreate", e);
    }

    vbl = new VarbindList();
    vb = new Varbind();
    oid = new ObjectId(LOGMON_STATUS);
    oid.addSubID(id.longValue());
    vb.setObjectId(oid);

    val = new AsnValue();
    val.setType(AsnType.ASN_INTEGER);
    val.setVal(Long.valueOf(1L));
    vb.setAsnValue(val);
    vbl.add(vb);

    try
    {
      _service.snmpSet(node.getIPAddress(), node.getSNMPConnection(), vbl);
    }
    catch (SNMPException e)
    {
      // The row holds the file name already, so it is removed.
      removeRow(node, id);
      throw ManagementException.createSNMPError("logmonCreate", e);
    }

    // Polls up to ten times, half a second apart, until the agent reports a non-zero position for
    // the row.
    Long size = getFilePosition(node, id);

    // The temporary row is removed whether or not a position was read.
    removeRow(node, id);
    // A position of 0 comes back when no positive value was read, and it is reported as 1 so
    // callers get no zero size.
    if (size.longValue() == 0L) {
      size = Long.valueOf(1L);
    }
    return size;
  }

  /**
   * Reads the row's position through getFilePosVB and falls back to 0 when the returned varbind
   * carries no value.
   */
  protected Long getFilePosition(SSMNode node, Long id)
  {
    Long size = Long.valueOf(0L);

    Varbind vb = getFilePosVB(node, id);

    if ((vb != null) && (vb.getAsnValue() != null))
    {
      size = vb.getAsnValue().getVal();
    }
    return size;
  }

  /***
   * Polls the position of the given row until it is non-zero or the
   * attempts run out; returns the last varbind read.
   */
  protected Varbind getFilePosVB(SSMNode node, Long id)
  {
    // Each attempt, failed walk or not, is counted and followed by a 500 ms sleep, so the loop
    // waits about five seconds at worst; interruptions of the sleep are ignored.
    int attempts = 0;
    Varbind vb = null;

    while (attempts < 10)
    {
      VarbindList vbl = new VarbindList();
      vb = new Varbind();
      ObjectId oid = new ObjectId(LOGMON_POSITION);
      oid.addSubID(id.longValue());
      vb.setObjectId(oid);
      vbl.add(vb);
      try
      {
        // The walk starts at the position column plus this row's index, and its results are read
        // back from vbl.
        _service.snmpWalk(node.getIPAddress(), node.getSNMPConnection(), vbl);
      }
      catch (Exception e)
      {
        attempts++;
        try
        {
          Thread.sleep(500L);
        }
        catch (InterruptedException ie)
        {
        }
        continue;
      }

      if (vbl.size() > 0)
      {
        vb = vbl.iterator().next();
        // The loop stops at the first positive position; otherwise the last varbind built or read
        // is returned, which may hold zero or no value.
        if (vb.getAsnValue().getVal().longValue() > 0L)
          break;
      }
      attempts++;
      try
      {
        Thread.sleep(500L);
      }
      catch (InterruptedException ie)
      {
      }
    }

    return vb;
  }

  /***
   * monitorFile
   * @param node - Node to be connected to.
   * @param filename - full path to the file to monitor.
   * @param interval - How often to check the file (in seconds)
   * @param windowSize - Window size for the monitoring row.
   * @param position - Starting position for monitoring the file.
   * @return Long - index of the created monitoring row.
   */
  public Long monitorFile(SSMNode node, String filename, Integer interval,
      Integer windowSize, Integer position) throws ManagementException
  {
    // Uses the same index scheme as getFileSize: one past the last index in the file column.
    Long id = getHighestIndex(node);
    id = Long.valueOf(id.longValue() + 1L);

    VarbindList vbl = new VarbindList();

    Varbind vb = new Varbind();
    ObjectId oid = new ObjectId(LOGMON_FILE);
    oid.addSubID(id.longValue());
    vb.setObjectId(oid);
    AsnValue val = new AsnValue();
    val.setType(AsnType.ASN_STRING);
    val.setOctStrAsString(filename);
    vb.setAsnValue(val);
    vbl.add(vb);

    // Interval and window size are only written when given; a null leaves that column out of the
    // request.
    if (interval != null)
    {
      vb = new Varbind();
      oid = new ObjectId(LOGMON_INTERVAL);
      oid.addSubID(id.longValue());
      vb.setObjectId(oid);

      val = new AsnValue();
      val.setType(AsnType.ASN_INTEGER);
      val.setVal(Long.valueOf(interval.intValue()));
      vb.setAsnValue(val);
      vbl.add(vb);
    }

    if (windowSize != null)
    {
      vb = new Varbind();
      oid = new ObjectId(LOGMON_WINDOW_SIZE);
      oid.addSubID(id.longValue());
      vb.setObjectId(oid);

      val = new AsnValue();
      val.setType(AsnType.ASN_INTEGER);
      val.setVal(Long.valueOf(windowSize.intValue()));
      vb.setAsnValue(val);
      vbl.add(vb);
    }
    vb = new Varbind();
    oid = new ObjectId(LOGMON_FILTER);
    oid.addSubID(id.longValue());
    vb.setObjectId(oid);

    val = new AsnValue();
    val.setType(AsnType.ASN_STRING);
    val.setOctStrAsString(LOGMON_FILTER_REGEX);
    vb.setAsnValue(val);
    vbl.add(vb);

    // File, optional settings and filter go in one request; the status follows in a second one.
    try
    {
      _service.snmpSet(node.getIPAddress(), node.getSNMPConnection(), vbl);
    }
    catch (SNMPException e)
    {
      throw ManagementException.createSNMPError("logmonCreate", e);
    }

    vbl = new VarbindList();
    vb = new Varbind();
    oid = new ObjectId(LOGMON_STATUS);
    oid.addSubID(id.longValue());
    vb.setObjectId(oid);

    val = new AsnValue();
    val.setType(AsnType.ASN_INTEGER);
    val.setVal(Long.valueOf(1L));
    vb.setAsnValue(val);
    vbl.add(vb);

    try
    {
      _service.snmpSet(node.getIPAddress(), node.getSNMPConnection(), vbl);
    }
    catch (SNMPException e)
    {
      throw ManagementException.createSNMPError("logmonCreate", e);
    }

    // The position varbind comes from the walk, so its object id is the one the agent returned for
    // this row; only its value is replaced before it is written back.
    if (position != null)
    {
      vbl = new VarbindList();
      vb = getFilePosVB(node, id);
      val = new AsnValue();
      val.setType(AsnType.ASN_INTEGER);
      val.setVal(Long.valueOf(position.intValue()));
      vb.setAsnValue(val);
      vbl.add(vb);

      try
      {
        _service
            .snmpSet(node.getIPAddress(), node.getSNMPConnection(), vbl);
      }
      catch (SNMPException e)
      {
        throw ManagementException.createSNMPError("logmonCreate", e);
      }
    }

    // The row stays active, and this index is what grabLog and removeRow take.
    return id;
  }

  /**
   * Walks the file column and returns the last sub-ID of the last varbind, since an SNMP walk
   * returns rows in ascending index order; an empty table gives 0, so the first row created is 1.
   */
  protected Long getHighestIndex(SSMNode node) throws ManagementException
  {
    VarbindList vbl = new VarbindList();
    Varbind vb = new Varbind();
    vb.setObjectId(new ObjectId(LOGMON_FILE));
    vbl.add(vb);

    try
    {
      SNMPConnection conn = node.getSNMPConnection();
      _service.snmpWalk(node.getIPAddress(), conn, vbl);
    }
    catch (SNMPException e)
    {
      logger.error("", e);
      throw ManagementException.createSNMPError("getHighestIndex", e);
    }

    vb = null;
    VarbindList.Iterator it = vbl.iterator();
    // The loop body is empty; it only leaves vb on the final element.
    for (; it.hasNext(); vb = it.next());
    if (vb == null) {
      return Long.valueOf(0L);
    }
    ObjectId o = vb.getObjectId();
    return o.getSubID(o.size() - 1);
  }

  public String grabLog(SSMNode node, Long id) throws ManagementException
  {
    // Walks the line column for the row up to 30 times, with a 500 ms pause after each walk, and
    // stops as soon as any line comes back.
    int count = 0;
    VarbindList vbl = new VarbindList();
    VarbindList.Iterator it;
    do
    {
      try
      {
        Varbind vb = new Varbind();
        ObjectId oid = new ObjectId(LOGMON_LINE);
        oid.addSubID(id.longValue());
        vb.setObjectId(oid);
        vbl.add(vb);
        SNMPConnection conn = node.getSNMPConnection();
        _service.snmpWalk(node.getIPAddress(), conn, vbl);
        // The sleep is inside the try, so an interruption is caught below and reported as
        // G_UNKNOWN_ERROR.
        Thread.sleep(500L);
      }
      catch (SNMPException e)
      {
        logger.error("", e);
        throw ManagementException.createSNMPError("grabLog", e);
      }
      catch (Exception e)
      {
        logger.error("", e);
        throw new ManagementException(
            ManagementErrorIdentifier.G_UNKNOWN_ERROR, new String[] { e
                .toString() });
      }
    }
    while ((++count < 30) && (vbl.size() == 0));

    String log = new String();
    Varbind vb = null;

    for (it = vbl.iterator(); it.hasNext();)
    {
      vb = it.next();
      // Lines are joined with no separator, and only the ends of the whole text are trimmed.
      log = log + vb.getAsnValue().getOctStrAsString();
    }
    String ret = log.trim();

    // The fallback depends on the list being empty, not on the text; returned lines that are all
    // blank give an empty string.
    if (vbl.size() == 0) {
      ret = "No errors.";
    }
    return ret;
  }

  /**
   * Removal is requested by writing the value 6 into the row's status column; getFileSize calls
   * this on its temporary row and after a failed status write.
   */
  public void removeRow(SSMNode node, Long id) throws ManagementException
  {
    VarbindList vbl = new VarbindList();

    Varbind vb = new Varbind();
    ObjectId oid = new ObjectId(LOGMON_STATUS);
    oid.addSubID(id.longValue());
    vb.setObjectId(oid);

    AsnValue val = new AsnValue();
    val.setType(AsnType.ASN_INTEGER);
    val.setVal(Long.valueOf(6L));
    vb.setAsnValue(val);

    vbl.add(vb);

    try
    {
      _service.snmpSet(node.getIPAddress(), node.getSNMPConnection(), vbl);
    }
    catch (SNMPException e)
    {
      throw ManagementException.createSNMPError("logmonRemove", e);
    }
  }
}
