/*
 * Stand-in for the OS agent installer, a product of its own. The node is this machine: it checks
 * that the address names this machine and that the credentials' user is this process's user, and
 * reports this node's platform and OS version.
 */
package com.ibm.tivoli.itm.install.remote;

import com.ibm.tivoli.encoding.kdyman.CredNode;
import com.ibm.tivoli.encoding.kdyman.OSInstallCommand;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Map;

public class CreateNodeClient {

    /** Message ids of this stand-in's failures. */
    public static final String NOT_REACHABLE = "KDY3003E";
    public static final String BAD_LOGIN = "KDY3006E";

    public static void runCreateNode(String taskId, OSInstallCommand cmd, Map data)
            throws CreateNodeException, UnknownHostException {
        checkNode(cmd.node);
        data.put("platform", platform());
        data.put("version", System.getProperty("os.version"));
    }

    /** Fails unless node names this machine and this process's user. */
    public static void checkNode(CredNode node) throws CreateNodeException, UnknownHostException {
        InetAddress address = InetAddress.getByName(node.address);
        try {
            if (!address.isLoopbackAddress() && NetworkInterface.getByInetAddress(address) == null)
                throw new CreateNodeException(NOT_REACHABLE, node.address);
        } catch (SocketException e) {
            throw new CreateNodeException(NOT_REACHABLE, node.address);
        }
        if (!System.getProperty("user.name").equals(node.credentials.username))
            throw new CreateNodeException(BAD_LOGIN, node.address, node.credentials.username);
    }

    /** This machine's platform code. */
    public static String platform() {
        String arch = System.getProperty("os.arch");
        if (arch.equals("amd64") || arch.equals("x86_64"))
            return "lx8266";
        return arch.matches("i.86|x86") ? "li6213" : "lpp246";
    }
}
