/*
 * Applies a configuration container to an SSM node in a fixed order: config files are activated,
 * then transfer files are uploaded, then an AgentClient sets restore, writes init vars and, if
 * asked, reboots the agent. Each file or init-var step runs only when its collection is non-null
 * and non-empty. A separate path adds an SNMPv3 user through a console session opened over the
 * node's current connection, running the commands SNMPUtils builds.
 */
package com.velvedex.smconfig.itm.ssm.config;

import com.velvedex.smconfig.itm.core.snmp.SNMPV3User;
import com.velvedex.smconfig.itm.services.snmp.ISNMPService;
import com.velvedex.smconfig.itm.ssm.SSMNode;
import com.velvedex.smconfig.itm.ssm.snmp.AgentClient;
import com.velvedex.smconfig.itm.task.ManagementException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SSMConfigClient implements IConfigSSMClient
{
    private static final transient Log logger = LogFactory.getFactory().getInstance(SSMConfigClient.class);

    /** {@inheritDoc} */
    public void configure(SSMNode node, ISNMPService snmpService, ConfigurationContainer container)
            throws ManagementException
    {
        logger.debug("Configuring " + node.getIPAddress());

        // configure files
        if (container.getConfigFiles() != null && container.getConfigFiles().size() > 0)
        {
            logger.debug("Config file activation started");
            SSMConfigFileConfigurator configClient = new SSMConfigFileConfigurator(snmpService);
            configClient.configure(node, container);
            logger.debug("Config file activation complete");
        }

        // upload transfer files
        if (container.getTransFiles() != null && container.getTransFiles().size() > 0)
        {
            logger.debug("Transfer file started");
            container.getTransferClient().upload(node, container.getTransFiles());
            logger.debug("Transfer file complete");
        }

        AgentClient agentClient = new AgentClient(snmpService);
        // setRestore runs on every call, even when there are no init vars and no reboot.
        agentClient.setRestore(node);
        // set init vars
        if (container.getInitProp() != null && container.getInitProp().size() > 0)
        {
            agentClient.setInitVar(node, container.getInitProp());
        }
        // reboot the agent
        if (container.isReboot())
        {
            // The reboot comes last, so files and init vars have already been sent when the agent
            // restarts.
            agentClient.rebootAgent(node);
        }

    }

    public void addUser(SSMNode node, ISNMPService snmpModule, SNMPV3User newUser) throws ManagementException
    {
        ConsoleCommand cons = new ConsoleCommand();

        cons.openSession(node.getIPAddress(), node.getSNMPConnection(), snmpModule);
        List cmds = new ArrayList();
        ArrayList results = new ArrayList();

        try
        {
            // createAddUserVacmCommands throws for a null or unnamed user, or for an auth or
            // privacy password that is missing or under 8 trimmed characters. Nothing is then
            // sent, and the finally block still closes the session.
            cmds.addAll(SNMPUtils.createAddUserVacmCommands(newUser));

            if (!cons.runCommand(cmds, results))
            {
                throw ManagementException.createAddV3UserFailed(node.getSNMPConnection(), newUser.getUserName());
            }
        }
        finally
        {
            cons.closeSession();
        }

    }
}
