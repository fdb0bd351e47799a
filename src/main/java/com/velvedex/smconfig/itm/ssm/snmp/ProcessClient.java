package com.velvedex.smconfig.itm.ssm.snmp;

import com.velvedex.smconfig.itm.core.snmp.AsnType;
import com.velvedex.smconfig.itm.core.snmp.AsnValue;
import com.velvedex.smconfig.itm.core.snmp.ObjectId;
import com.velvedex.smconfig.itm.core.snmp.Varbind;
import com.velvedex.smconfig.itm.core.snmp.VarbindList;
import com.velvedex.smconfig.itm.services.snmp.ISNMPService;
import com.velvedex.smconfig.itm.services.snmp.SNMPException;
import com.velvedex.smconfig.itm.ssm.SSMNode;
import com.velvedex.smconfig.itm.task.ManagementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/***
 * ProcessClient
 * A class which wraps
 * functionality related to the remote process execution Mib.
 * This mib provides an easy means for remotely running commands on
 * Netcool ITM nodes.
 */
public class ProcessClient
{
  private static final Log logger = LogFactory.getLog(ProcessClient.class);
  /**
   * Scalar object; execute writes its single instance.
   */
  public static final ObjectId PS_EXECUTE = new ObjectId(".1.3.6.1.4.1.1977.20.3");
  private ISNMPService _service;

  /***
   * @param service -
   *          The SNMP service to be used to communicate with the node.
   */
  public ProcessClient(ISNMPService service)
  {
    this._service = service;
  }

  /***
   * execute - executes the desired command on the remote host.
   * @param node - The host to execute the command on.
   * @param cmd - The command to run.
   * NB: The output, or whether the command executed properly, is not
   * checked; only that no exception was thrown.
   */
  public void execute(SSMNode node, String cmd) throws ManagementException {
    VarbindList vbl = new VarbindList();
    Varbind vb = new Varbind();
    ObjectId oid = new ObjectId(PS_EXECUTE);
    // Sub-ID 0 addresses the scalar's one instance, as SNMP requires for scalar objects.
    oid.addSubID(0L);
    vb.setObjectId(oid);

    AsnValue val = new AsnValue();
    val.setType(AsnType.ASN_STRING);
    // The command is passed unchanged as an octet string; no quoting or escaping is applied here.
    val.setOctStrAsString(cmd);
    vb.setAsnValue(val);
    vbl.add(vb);

    try
    {
      _service.snmpSet(node.getIPAddress(), node.getSNMPConnection(), vbl);
    }
    catch (SNMPException e) {
      // Logged only at debug level, then rethrown with "ProcessClient/execute" as context.
      logger.debug("", e);
      throw ManagementException.createSNMPError("ProcessClient/execute", e);
    }
  }
}
