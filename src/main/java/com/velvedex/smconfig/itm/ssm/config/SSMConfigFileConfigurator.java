/*
 * Brings a node's agent config table in line with the files of a ConfigurationContainer, with
 * configure() as the entry point. It hashes every local file, removes rows this class owns whose
 * file is gone or whose hash changed, and then uploads and registers the files that are left. The
 * two per-run fields carry state between these steps: _hashes is filled by calcHashes and read by
 * both later steps, and _existFiles is filled by removeConfigurations and read by
 * handleAddConfigRows. The methods must therefore run in that order, and only configure() resets
 * _existFiles.
 */
package com.velvedex.smconfig.itm.ssm.config;

import com.velvedex.smconfig.itm.services.snmp.ISNMPService;
import com.velvedex.smconfig.itm.ssm.SSMNode;
import com.velvedex.smconfig.itm.ssm.snmp.AgentConfigClient;
import com.velvedex.smconfig.itm.task.ManagementErrorIdentifier;
import com.velvedex.smconfig.itm.task.ManagementException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SSMConfigFileConfigurator
{
  private static final transient Log logger = LogFactory.getLog(SSMConfigFileConfigurator.class);
  public static final String KDY = "KDY";

  public static final int KDY_IDX = 0;
  public static final int HASH_IDX = 1;

  private ISNMPService _snmp;
  private Set<String> _existFiles;
  private Map<String, String> _hashes;

  public SSMConfigFileConfigurator(ISNMPService snmp)
    throws ManagementException
  {
    this._snmp = snmp;
  }

  /**
   * Fails before any agent call when there is no transfer client, because both removal and upload
   * go through it.
   */
  public void configure(SSMNode node, ConfigurationContainer container)
    throws ManagementException
  {
    if (container.getTransferClient() == null) {
      logger.error(node.getIPAddress() + ": Null transfer client");
      throw new ManagementException(ManagementErrorIdentifier.G_UNKNOWN_ERROR, new String[] { "Null transfer client" });
    }

    AgentConfigClient agentconfig = new AgentConfigClient(this._snmp);

    // A new set for each run, so rows kept by an earlier run are not treated as present now.
    this._existFiles = new HashSet();
    // Hashes are computed before the table is read, so a missing or unreadable file aborts the run
    // before any row is removed.
    calcHashes(container);

    // Removal must come first: it records which files are still valid, and the add step skips
    // exactly those.
    removeConfigurations(node, agentconfig.getConfigTable(node), container, agentconfig);

    handleAddConfigRows(node, container, agentconfig);
  }

  /**
   * Replaces _hashes with one entry per configured file, keyed by the bare filename and resolved
   * under getConfigDir(). A repeated filename simply overwrites its entry.
   */
  public void calcHashes(ConfigurationContainer conflocs)
    throws ManagementException
  {
    this._hashes = new HashMap();
    for (String filename : conflocs.getConfigFiles()) {
      File file = new File(conflocs.getConfigDir() + File.separator + filename);
      if (!file.exists()) {
        throw new ManagementException(ManagementErrorIdentifier.C_CONFIG_FILE_NOT_FOUND, new String[] { file.toString() });
      }
      try
      {
        FileHash fh = FileHash.getFileHash(file);
        this._hashes.put(filename, fh.toString());
      } catch (IOException e) {
        // The IOException is logged here because the ManagementException thrown next carries only
        // the file path, not the cause.
        logger.error("", e);
        throw new ManagementException(ManagementErrorIdentifier.C_CONFIG_FILE_HASH_ERROR, new String[] { file.toString() });
      }
    }
  }

  public void handleAddConfigRows(SSMNode node, ConfigurationContainer conflocs, AgentConfigClient agentconfig)
    throws ManagementException
  {
    List<String> filesToLoad = new ArrayList<String>();
    for (String filename : conflocs.getConfigFiles()) {
      if (!this._existFiles.contains(filename)) filesToLoad.add(filename);
    }
    // Files are uploaded before their rows are added, so each row points at a file already on the
    // node; upload is called even when the list is empty.
    conflocs.getTransferClient().upload(node, filesToLoad);

    for (String filename : filesToLoad)
      agentconfig.addConfigRow(node, filename, KDY +  ":" + this._hashes.get(filename));
  }

  // Rows owned by this configurator carry "KDY:<hash>" as owner; stale or unknown ones are removed.
  public void removeConfigurations(SSMNode node, List<AgentConfigClient.ConfigRow> rows, ConfigurationContainer container, AgentConfigClient agentconfig)
    throws ManagementException
  {
    List filesToDelete = new ArrayList();
    for (AgentConfigClient.ConfigRow row : rows) {
      int index = row.index;
      String[] words = row.owner.split(":");
      String filename = row.filename;

      // Only owners of exactly two colon parts starting with KDY are handled; "other:x" or
      // "KDY:a:b" are left untouched.
      if ((words[KDY_IDX].equals(KDY)) && (words.length == 2))
      {
        boolean filenameExist = false;
        for (String f0 : container.getConfigFiles()) {
          if (f0.equals(filename)) {
            filenameExist = true;
            break;
          }
        }
        String oldHash = words[HASH_IDX];
        String newHash = this._hashes.get(filename);

        // Example: a row for a.cfg with owner hash h1 while a.cfg now hashes to h2 is removed and
        // its file deleted; the add step then uploads it again with h2.
        if ((newHash == null) || (!newHash.equals(oldHash))) {
          filenameExist = false;
        }
        if (!filenameExist)
        {
          agentconfig.removeConfigRow(node, index);
          filesToDelete.add(filename);
        } else {
          this._existFiles.add(filename);
        }
      }
    }
    container.getTransferClient().removeFiles(node, filesToDelete);
  }
}
