/*
 * Shared base for SSM patch tasks that turns requested patch names into Patch objects taken from a
 * TEMS depot. convertPatchList matches each requested name against every depot bundle whose
 * product code is ssm and whose arch equals the node's. It keeps those bundles whose version the
 * node's agent runs and that pass isPatchApplicable, then builds the depot-relative paths for
 * each. An empty request or an empty result ends in a ManagementException.
 */
package com.velvedex.smconfig.itm.task;

import com.ibm.tivoli.encoding.kdyman.SSMPatch;
import com.ibm.tivoli.itm.install.bundle.AgentBundleDescriptor;
import com.ibm.tivoli.itm.install.bundle.BundleVersion;
import com.ibm.tivoli.itm.install.depot.TEMSDepot;
import com.velvedex.smconfig.itm.core.Arch;
import com.velvedex.smconfig.itm.ssm.SSMNode;
import com.velvedex.smconfig.itm.ssm.update.Patch;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class SSMPatchTask extends SSMTask
{
	private static final Log	logger	= LogFactory.getLog(SSMPatchTask.class);

	public SSMPatchTask(String taskId, String address)
	{
		super(taskId, address);
	}

	/**
	 * Results are keyed by the bundle's product description, so a later bundle with the same name
	 * replaces the earlier Patch but keeps the earlier key's position in the iteration order.
	 */
	protected LinkedHashMap<String, Patch> convertPatchList(SSMNode node, TEMSDepot depot, SSMPatch[] patches)
			throws ManagementException
	{
		LinkedHashMap<String, Patch> ret = new LinkedHashMap<String, Patch>();

		if (patches == null || patches.length == 0)
			throw new ManagementException(ManagementErrorIdentifier.P_NO_PATCH_SPECIFIED);

		for (SSMPatch spatch : patches)
		{
			// Arch.valueOf throws IllegalArgumentException when a bundle's arch type is not an
			// Arch constant.
			for (AgentBundleDescriptor desc : depot.getBundles())
			{
				/* Check if the bundle is for SSM and Right Platform */
				if ((desc.getProductCode().compareToIgnoreCase("ssm") == 0)
						&& node.getArch() == Arch.valueOf(desc.getArchType()))
				{
					String patchName = desc.getProductDescription();

					/* Determine if this bundle is the correct one */
					if (patchName.equalsIgnoreCase(spatch.name))
					{
						/* Only add the patch if they have it installed */
						if (node.getAgent() != null
								&& node.getAgent().getVersion().getVersion()
										.equals(desc.getVersion().getVersion())
								&& isPatchApplicable(node, desc.getVersion()))
						{
							/* Collect everything to create the Patch object */
							String version = desc.getVersion().getVersion() + desc.getVersion().getRelease()
									+ desc.getVersion().getMod() + desc.getVersion().getLevel();
							// Example: arch WINNT with version parts 6, 2, 3 and 0 gives version
							// 6230 and component path WINNT, SSM, 6230 joined by the platform
							// separator, with the product code upper-cased; other arches keep the
							// code as the depot gives it.
							String archPath = desc.getArchType() + File.separatorChar;
							logger.info("bundle archType is [" + desc.getArchType() + "].");
							String tempStr;
							if (desc.getArchType().equals(Arch.WINNT.toString())) {
								// if architecture path is WINNT, product code has to be uppercase
								logger.info("WINNT archType bundles will have "
										+ "prodCode in uppercase [" + desc.getProductCode().toUpperCase(Locale.ENGLISH) + "].");
								tempStr = archPath + desc.getProductCode().toUpperCase(Locale.ENGLISH);
							} else {
								tempStr = archPath + desc.getProductCode();
							}
							String componentPath = tempStr + File.separatorChar + version;
							logger.info("patchDir [" + componentPath + "]");
							String patchBinary = null;
							List<String> patchExtras = new ArrayList<String>();
							for (String file : desc.getFiles())
							{
								// Files ending in dsc, in any case, are skipped. The first other
								// file becomes the patch binary, joined to the component path when
								// the Patch is built, and each further file becomes an extra with
								// its full path.
								if (file.toLowerCase().endsWith("dsc"))
									continue;

								if (patchBinary == null) {
									patchBinary = file;
									logger.info("patchBinary [" + patchBinary + "]");
								}
								else
								{
									patchExtras.add(componentPath + File.separatorChar + file);
									logger.info("patchExtras [" + componentPath + File.separatorChar + file + "]");
								}
							}

							/* Add to the hash map for returning to the caller */
							ret.put(patchName, new Patch(patchName, componentPath + File.separatorChar
									+ patchBinary, version, patchExtras, desc.getCommands(), convertProperties(spatch.properties)));
						}
					}
				}
			}
		}

		/* Check that we have some */
		if (ret.size() <= 0)
		{
			// The error names the node arch, the agent version with its dots removed and all
			// requested names joined by commas, using n/a where the node has no arch or no agent.
			String platform = node.getArch() != null ? node.getArch().toString() : "n/a";
			String version = node.getAgent() != null ? node.getAgent().getVersionString() : "n/a";
			if (version != null)
				version = version.replace(".", "");
			String patchName = null;
			for (SSMPatch patch : patches)
			{
				if (patchName == null)
					patchName = patch.name;
				else
					patchName += ", " + patch.name;
			}
			throw new ManagementException(ManagementErrorIdentifier.P_PATCHES_NOT_FOUND_IN_DEPOT, new String[] {
					platform, version, patchName });
		}

		return ret;
	}

	/**
	 * Needs the same version number, then either a higher release or the same release with a mod
	 * at least the patch's. For example, agent 6.2.1 accepts patch 6.2.0 while agent 6.1.5 rejects
	 * it. A non-numeric part makes Integer.parseInt throw NumberFormatException.
	 */
	private boolean isPatchApplicable(SSMNode node, BundleVersion patchVersion)
	{
		boolean isApplicable = false;
		if (node.getAgent() != null && patchVersion != null)
		{
			int nodeVersion = Integer.parseInt(node.getAgent().getVersion().getVersion());
			int nodeRelease = Integer.parseInt(node.getAgent().getVersion().getRelease());
			int nodeMod = Integer.parseInt(node.getAgent().getVersion().getMod());

			int patchRev = Integer.parseInt(patchVersion.getVersion());
			int patchRel = Integer.parseInt(patchVersion.getRelease());
			int patchMod = Integer.parseInt(patchVersion.getMod());

			if (nodeVersion == patchRev)
			{
				if (nodeRelease == patchRel)
				{
					if (nodeMod >= patchMod)
						isApplicable = true;
				}
				else if (nodeRelease > patchRel)
					isApplicable = true;
			}
		}
		return isApplicable;
	}

}
