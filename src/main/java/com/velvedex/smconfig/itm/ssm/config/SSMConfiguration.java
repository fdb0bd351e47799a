/*
 * Builds a snapshot of an agent's state from two sources: the build number comes from an SNMP get,
 * and ini variables, communities and users come from parsing console command output. Nothing is
 * valid until refreshState() has run, and the getters return the live internal collections, which
 * the next refresh clears and refills.
 */
package com.velvedex.smconfig.itm.ssm.config;

import com.velvedex.smconfig.itm.core.snmp.ObjectId;
import com.velvedex.smconfig.itm.core.snmp.SNMPVersion;
import com.velvedex.smconfig.itm.core.snmp.Varbind;
import com.velvedex.smconfig.itm.core.snmp.VarbindList;
import com.velvedex.smconfig.itm.services.snmp.ISNMPService;
import com.velvedex.smconfig.itm.services.snmp.SNMPException;
import com.velvedex.smconfig.itm.ssm.SSMNode;
import com.velvedex.smconfig.itm.task.ManagementException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SSMConfiguration
{
  private final String DISABLE_V1 = "DisableV1";
  private final String DISABLE_V2 = "DisableV2";
  private final String DISABLE_V3 = "DisableV3";

  /**
   * Agents below this build are not asked for a community list, so getCommunities() stays empty
   * for them.
   */
  private static final int SSM_4_BUILD_VERSION = 850;
  private static final Varbind AGENT_BUILD = new Varbind(new ObjectId(".1.3.6.1.4.1.1977.1.1.1.3.0"), null);
  private ConsoleCommand _cons;
  private ISNMPService _snmpModule;
  private SSMNode _node;
  private Map<String, String> _inivars = new HashMap();
  private Set<String> _communities = new HashSet();
  private Set<String> _users = new HashSet();
  private Map<String, String> _remoteUsers = new HashMap();
  private int _buildNumber;

  public SSMConfiguration(ConsoleCommand cons, SSMNode node, ISNMPService snmpMod)
  {
    this._cons = cons;
    this._node = node;
    this._snmpModule = snmpMod;
  }

  public String getInivar(String inivarName)
  {
    return this._inivars.get(inivarName);
  }

  public Set<String> getUsers() {
    return this._users;
  }

  public Map<String, String> getRemoteUsers() {
    return this._remoteUsers;
  }

  public Set<String> getCommunities()
  {
    return this._communities;
  }

  public int getBuildNumber()
  {
    return this._buildNumber;
  }

  /**
   * A version counts as enabled when its Disable inivar is absent or equals "false" in any case.
   * Any other value, e.g. "TRUE" or "yes", disables it. Versions other than V1, V2C and V3 throw.
   */
  public boolean isVersionEnabled(SNMPVersion version)
  {
    String disabled = null;

    if (version == SNMPVersion.V1)
      disabled = this._inivars.get(DISABLE_V1);
    else if (version == SNMPVersion.V2C)
      disabled = this._inivars.get(DISABLE_V2);
    else if (version == SNMPVersion.V3)
      disabled = this._inivars.get(DISABLE_V3);
    else {
      throw new IllegalArgumentException();
    }

    return (disabled == null) || (disabled.compareToIgnoreCase("false") == 0);
  }

  public void refreshState()
    throws ManagementException
  {
    try
    {
      VarbindList buildVbl = new VarbindList();
      buildVbl.add(AGENT_BUILD);
      this._snmpModule.snmpGet(this._node.getIPAddress(), this._node.getSNMPConnection(), buildVbl);
      // The build is read as an octet string and parsed as a decimal integer; a
      // NumberFormatException from this line is not wrapped.
      this._buildNumber = Integer.parseInt(buildVbl.iterator().next().getAsnValue().getOctStrAsString());
    }
    catch (SNMPException ex) {
      throw ManagementException.createSNMPError("refreshState1", ex);
    }

    // Clearing happens only after the SNMP get succeeded. A later failure, though, leaves these
    // collections empty rather than holding the previous values.
    this._inivars.clear();
    this._communities.clear();
    this._users.clear();
    this._remoteUsers.clear();

    if (!this._cons.isActive())
    {
      throw ManagementException.createSNMPError("refreshState2", null);
    }

    List<String> retVals = new ArrayList<String>();
    if (this._cons.runCommand("set inivar", retVals)) {
      for (String line : retVals) {
        // Lines look like name is "value"; the limit of 2 keeps any further " is " inside the
        // value, and other lines are skipped.
        String[] parts = line.split(" is ", 2);

        if (parts.length != 2) {
          continue;
        }
        String name = parts[0].trim();
        String valueInQuotes = parts[1].trim();
        // Drops the first and last character, assumed to be quotes, e.g. "161" gives 161.
        String value = valueInQuotes.substring(1, valueInQuotes.length() - 1);

        this._inivars.put(name, value);
      }

    }
    else
    {
      throw ManagementException.createSNMPError("refreshState3", null);
    }
    if (this._buildNumber >= SSM_4_BUILD_VERSION) {
      retVals.clear();
      if (this._cons.runCommand("community list", retVals)) {
        for (String line : retVals) {
          // Splits on single whitespace characters, so the token count depends on exact spacing: a
          // 4-token line gives its third token and a 2-token line gives its first.
          String[] parts = line.split("\\s");

          if (parts.length == 4)
            this._communities.add(parts[2]);
          else if (parts.length == 2) {
            this._communities.add(parts[0]);
          }

        }

      }
      else
        throw ManagementException.createSNMPError("refreshState4", null);
    }

    retVals.clear();
    if (this._cons.runCommand("user list", retVals)) {
      for (String line : retVals) {
        String[] words = line.trim().split("\\s+");

        // Only lines of 4 to 6 words are user rows. A first word of "local" (any case) adds the
        // second word as a local user; otherwise the first word maps to the second, and a repeated
        // key overwrites the earlier entry.
        if ((words.length < 4) || (words.length > 6)) {
          continue;
        }
        if (words[0].compareToIgnoreCase("local") == 0)
          this._users.add(words[1]);
        else
          this._remoteUsers.put(words[0], words[1]);
      }
    }
    else
    {
      throw ManagementException.createSNMPError("refreshState5", null);
    }
  }
}
