/*
 * Stand-in for the prerequisite checker, a product of its own. The node is this machine: it checks
 * the node as the OS agent installer stand-in does, reports this node's platform and OS version,
 * and fails when the command lists architectures that do not include this node's platform.
 */
package com.ibm.tivoli.itm.checkprereq.remote;

import com.ibm.tivoli.encoding.kdyman.CheckPrereqCommand;
import com.ibm.tivoli.itm.install.remote.CreateNodeClient;
import com.ibm.tivoli.itm.install.remote.CreateNodeException;

import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Map;

public class CheckPrereqClient {

    /** Message id of a platform that the command's architectures do not include. */
    public static final String WRONG_PLATFORM = "KDY3012E";

    public void run(String taskId, CheckPrereqCommand cmd, Map data)
            throws CreateNodeException, CheckPrereqException, UnknownHostException {
        CreateNodeClient.checkNode(cmd.node);
        String platform = CreateNodeClient.platform();
        data.put("platform", platform);
        data.put("version", System.getProperty("os.version"));
        if (cmd.archCount > 0 && !Arrays.asList(cmd.arches).subList(0, cmd.archCount).contains(platform))
            throw new CheckPrereqException(WRONG_PLATFORM, platform);
    }
}
