package com.velvedex.smconfig.itm.ssm.config;

import com.velvedex.smconfig.itm.services.snmp.ISNMPService;
import com.velvedex.smconfig.itm.ssm.SSMNode;
import com.velvedex.smconfig.itm.task.ManagementException;

/**
 * Applies the settings in container to node through the given SNMP service.
 */
public interface IConfigSSMClient {
	void configure(SSMNode node, ISNMPService snmp, ConfigurationContainer container) throws ManagementException;
}
