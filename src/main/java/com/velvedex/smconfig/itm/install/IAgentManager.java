package com.velvedex.smconfig.itm.install;

import com.ibm.tivoli.itm.install.bundle.AgentBundleDescriptor;
import com.velvedex.smconfig.itm.task.ManagementException;

/**
 * The AgentManager interface.
 * 
 * Mechanism for installing or uninstalling an agent.
 */
public interface IAgentManager {

	/**
	 * Installs the agent.
	 * 
	 * @param descriptor
	 *            - bundle descriptor
	 * @param parameters
	 *            - bundle parameters
	 * @throws ManagementException
	 */
	public void install(AgentBundleDescriptor descriptor, InstallParameters parameters) throws ManagementException;

	/**
	 * Uninstalls the agent.
	 * 
	 * @param descriptor
	 *            - bundle descriptor
	 * @param installPath
	 *            - the path where this bundle is installed
	 * @throws ManagementException
	 */
	public void uninstall(AgentBundleDescriptor descriptor, String installPath) throws ManagementException;

	/**
	 * Starts the agent.
	 * 
	 * @param agentId
	 *            - string identifier of this agent
	 * @throws ManagementException
	 */
	public void start(String agentId) throws ManagementException;

	/**
	 * Stops the agent.
	 * 
	 * @param agentId
	 *            - string identifier of the agent
	 * @throws ManagementException
	 */
	public void stop(String agentId) throws ManagementException;

}
