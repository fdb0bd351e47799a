/*
 * Gives tests a managed node on this machine: a manage server started in-process on a loopback
 * port, a UDP port for the agent, and a new temporary directory where the agent is installed under
 * ssm. Each run opens its own client connection, sends the init handshake and then the command, so
 * calls share no connection. install has to run before agentPid or cleanUp find anything. cleanUp
 * stops the agent and deletes the whole temporary tree.
 */
package com.velvedex.smconfig.itm.server;

import com.ibm.tivoli.encoding.kdyman.CommandType;
import com.ibm.tivoli.encoding.kdyman.CredNode;
import com.ibm.tivoli.encoding.kdyman.KDYCommand;
import com.ibm.tivoli.encoding.kdyman.KDYTaskResult;
import com.ibm.tivoli.encoding.kdyman.ManageProperty;
import com.ibm.tivoli.encoding.kdyman.ProtocolType;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * This machine as a managed node: a manage server on a loopback port, and the directory and UDP
 * port of the SSM agent that the tests install there from the sample depot.
 */
class AgentNode {

    final Thread[] runner = new Thread[1];
    final int port;
    final int snmpPort;
    final File top;
    final File inst;

    AgentNode(String... settings) throws IOException {
        // The six defaults come first and the caller's name/value pairs after them.
        // ManageClient.settings applies pairs in order, so a caller pair such as KDY_CONFIG_DIR, x
        // overrides the default, and a trailing unpaired string is ignored.
        String[] all = new String[settings.length + 6];
        System.arraycopy(new String[] {"KDY_MANAGE_DEPOTDIR", "target/depot", "KDY_CONFIG_DIR", "target/depot",
            "KDY_MANAGE_HTTPSERVER", "127.0.0.1"}, 0, all, 0, 6);
        System.arraycopy(settings, 0, all, 6, settings.length);
        port = ManageClient.startServer(ManageClient.settings(all), runner);
        // Binding a UDP socket to port 0 lets the system pick a free port. The socket is closed at
        // once, so the port is only known to have been free at this moment.
        try (DatagramSocket s = new DatagramSocket(0)) {
            snmpPort = s.getLocalPort();
        }
        top = Files.createTempDirectory("ssm").toFile();
        inst = new File(top, "ssm");
    }

    KDYTaskResult run(KDYCommand command) throws IOException {
        try (ManageClient client = new ManageClient(port).init()) {
            return client.run(command);
        }
    }

    void node(CredNode node, String directory) {
        node.address = "127.0.0.1";
        node.snmpport = snmpPort;
        node.directory = directory;
        node.credentials.username = System.getProperty("user.name");
        node.credentials.protocol = ProtocolType.SSH;
    }

    KDYTaskResult install(String... arches) throws IOException {
        return install(inst, arches);
    }

    KDYTaskResult install(File directory, String... arches) throws IOException {
        KDYCommand command = ManageClient.command(CommandType.SSMINSTALL);
        node(command.ssmInst.node, directory.getPath());
        ManageProperty p = new ManageProperty();
        p.name = "SNMPPORT";
        p.value = Integer.toString(snmpPort);
        command.ssmInst.params.propcount = 1;
        command.ssmInst.params.properties = new ManageProperty[] {p};
        command.ssmInst.archCount = arches.length;
        command.ssmInst.arches = arches;
        return run(command);
    }

    /** The pid of the installed agent, or -1. */
    long agentPid() throws IOException {
        File pidFile = new File(inst, "log/ssmagent.pid");
        return pidFile.exists() ? Long.parseLong(Files.readString(pidFile.toPath()).trim()) : -1;
    }

    /** Stops any agent installed here, whatever the tests left, and removes its files. */
    void cleanUp() throws Exception {
        // The pid is read before the stop script runs, so the process can still be killed below if
        // the script leaves it running.
        long pid = agentPid();
        File init = new File(inst, "bin/init.ssmagent");
        if (init.exists())
            new ProcessBuilder(init.getPath(), "stop").start().waitFor();
        ProcessHandle.of(pid).ifPresent(ProcessHandle::destroyForcibly);
        try (Stream<java.nio.file.Path> walk = Files.walk(top.toPath())) {
            // Reverse path order puts every file ahead of its parent directory, so each directory
            // is empty by the time it is deleted.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
