package com.ibm.tivoli.encoding.kdyman;

/**
 * Installs the OS agent. It carries the same fields, in the same wire layout, as
 * CheckPrereqCommand: node, params, archCount, arches.
 */
public class OSInstallCommand extends CheckPrereqCommand {
}
