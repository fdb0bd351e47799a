/*
 * Supplies the text that replaces the PARAMS tag in each install command.
 */
package com.velvedex.smconfig.itm.install;

public interface InstallParameters {
	public String getInstallPath();

	public String generateCLIParameters();
}
