/*
 * Lists patch names for every product whose name ends in SSM by walking a product-name table and a
 * patch-name table on the node. For each matching product, its last sub-ID serves as a reference,
 * and every patch whose second-to-last sub-ID equals it is kept. The LinkedHashSet drops duplicate
 * names and keeps the order found.
 */
package com.velvedex.smconfig.itm.ssm.snmp;

import com.velvedex.smconfig.itm.core.snmp.ObjectId;
import com.velvedex.smconfig.itm.core.snmp.SNMPConnection;
import com.velvedex.smconfig.itm.core.snmp.Varbind;
import com.velvedex.smconfig.itm.core.snmp.VarbindList;
import com.velvedex.smconfig.itm.services.snmp.ISNMPService;
import com.velvedex.smconfig.itm.services.snmp.SNMPException;
import com.velvedex.smconfig.itm.ssm.SSMNode;
import com.velvedex.smconfig.itm.task.ManagementException;

import java.util.LinkedHashSet;
import java.util.Set;

public class PatchClient
{
  /**
   * Matched against the end of the product name with endsWith.
   */
  public static final String PRODUCT_CONTAINS = "SSM";
  public static final ObjectId PRODUCT_NAME = new ObjectId(
      ".1.3.6.1.4.1.1977.46.10.1.2");
  public static final ObjectId PATCH_NAME = new ObjectId(
      ".1.3.6.1.4.1.1977.46.11.1.2");
  private ISNMPService _service;

  /***
   * @param service -
   *          The SNMP service to be used to communicate with the node.
   */
  public PatchClient(ISNMPService service)
  {
    this._service = service;
  }

  public Set<String> getPatches(SSMNode node) throws ManagementException
  {
    Set patches = new LinkedHashSet();
    try
    {
      SNMPConnection conn = node.getSNMPConnection();
      // -1 marks a product that does not match, so its patches are skipped.
      long ref = -1L;
      VarbindList products = new VarbindList();
      Varbind product = new Varbind();
      product.setObjectId(PRODUCT_NAME);
      products.add(product);
      _service.snmpWalk(node.getIPAddress(), conn, products);

      VarbindList patchNames = new VarbindList();
      Varbind patch = new Varbind();
      patch.setObjectId(PATCH_NAME);
      patchNames.add(patch);

      _service.snmpWalk(node.getIPAddress(), conn, patchNames);

      for (Varbind prod : products.toArray()) {
        if ((prod.getAsnValue() != null)
            && (prod.getAsnValue().getOctStrAsString()
                .endsWith(PRODUCT_CONTAINS)))
        {
          ref = prod.getObjectId().getSubID(prod.getObjectId().size() - 1);
        }
        else
        {
          ref = -1L;
        }
        if (ref <= -1L) continue;
        for (Varbind p : patchNames.toArray())
        {
          // For example, a patch at PATCH_NAME.4.2 has 4 as its second-to-last sub-ID and belongs
          // to the product at PRODUCT_NAME.4.
          if (p.getObjectId().getSubID(p.getObjectId().size() - 2) == ref)
          {
            patches.add(p.getAsnValue().getOctStrAsString());
          }
        }

      }

      return patches;
    }
    catch (SNMPException e) {
      // A failure in either walk ends the call with no partial result.
      throw ManagementException.createSNMPError("getPatches", e);
    }
  }
}
