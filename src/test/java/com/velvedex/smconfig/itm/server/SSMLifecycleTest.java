package com.velvedex.smconfig.itm.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.tivoli.encoding.kdyman.AuthType;
import com.ibm.tivoli.encoding.kdyman.CommandType;
import com.ibm.tivoli.encoding.kdyman.CredNode;
import com.ibm.tivoli.encoding.kdyman.KDYCommand;
import com.ibm.tivoli.encoding.kdyman.KDYTaskResult;
import com.ibm.tivoli.encoding.kdyman.ManageProperty;
import com.ibm.tivoli.encoding.kdyman.PrivType;
import com.ibm.tivoli.encoding.kdyman.ProtocolType;
import com.ibm.tivoli.encoding.kdyman.SNMPVersionType;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The SSM jobs in lifecycle order, against this machine as the node and the sample depot's agent.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SSMLifecycleTest {

    static final String KEY = "lifecyclekey";
    static final Thread[] runner = new Thread[1];
    static int port;
    static int snmpPort;
    static File top;
    static File inst;

    @BeforeAll
    static void start() throws IOException {
        port = ManageClient.startServer(ManageClient.settings("KDY_MANAGE_DEPOTDIR", "target/depot",
            "KDY_CONFIG_DIR", "target/depot", "KDY_MANAGE_ENTKEY", KEY), runner);
        try (DatagramSocket s = new DatagramSocket(0)) {
            snmpPort = s.getLocalPort();
        }
        top = Files.createTempDirectory("ssm").toFile();
        inst = new File(top, "ssm");
    }

    /** Stops any agent this class started, whatever the tests left, and removes its files. */
    @AfterAll
    static void stop() throws Exception {
        long pid = agentPid();
        File init = new File(inst, "bin/init.ssmagent");
        if (init.exists())
            new ProcessBuilder(init.getPath(), "stop").start().waitFor();
        ProcessHandle.of(pid).ifPresent(ProcessHandle::destroyForcibly);
        try (Stream<java.nio.file.Path> walk = Files.walk(top.toPath())) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    /** The pid of the installed agent, or -1. */
    static long agentPid() throws IOException {
        File pidFile = new File(inst, "log/ssmagent.pid");
        return pidFile.exists() ? Long.parseLong(Files.readString(pidFile.toPath()).trim()) : -1;
    }

    static boolean alive(long pid) {
        return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
    }

    static KDYTaskResult run(KDYCommand command) throws IOException {
        try (ManageClient client = new ManageClient(port).init()) {
            return client.run(command);
        }
    }

    static void node(CredNode node, String directory) {
        node.address = "127.0.0.1";
        node.snmpport = snmpPort;
        node.directory = directory;
        node.credentials.username = System.getProperty("user.name");
        node.credentials.protocol = ProtocolType.SSH;
    }

    static KDYTaskResult install(String... arches) throws IOException {
        KDYCommand command = ManageClient.command(CommandType.SSMINSTALL);
        node(command.ssmInst.node, inst.getPath());
        ManageProperty p = new ManageProperty();
        p.name = "SNMPPORT";
        p.value = Integer.toString(snmpPort);
        command.ssmInst.params.propcount = 1;
        command.ssmInst.params.properties = new ManageProperty[] {p};
        command.ssmInst.archCount = arches.length;
        command.ssmInst.arches = arches;
        return run(command);
    }

    static KDYTaskResult manage(SNMPVersionType version) throws IOException {
        KDYCommand command = ManageClient.command(CommandType.SSMMANAGE);
        command.ssmManage.address = "127.0.0.1";
        command.ssmManage.connection.port = snmpPort;
        command.ssmManage.connection.timeout = 2;
        command.ssmManage.connection.retries = 2;
        command.ssmManage.connection.version = version;
        command.ssmManage.connection.v3user.username = "itmkdyuser";
        command.ssmManage.connection.v3user.authtype = AuthType.AUTH_MD5;
        command.ssmManage.connection.v3user.apassword = KEY;
        command.ssmManage.connection.v3user.privtype = PrivType.PRIV_DES;
        command.ssmManage.connection.v3user.ppassword = KEY;
        return run(command);
    }

    static KDYTaskResult stopAgent() throws IOException {
        KDYCommand command = ManageClient.command(CommandType.SSMSTOP);
        command.ssmStop.address = "127.0.0.1";
        command.ssmStop.port = snmpPort;
        return run(command);
    }

    static KDYTaskResult startAgent() throws IOException {
        KDYCommand command = ManageClient.command(CommandType.SSMSTART);
        node(command.ssmStart.node, inst.getPath());
        return run(command);
    }

    static KDYTaskResult uninstall(String directory) throws IOException {
        KDYCommand command = ManageClient.command(CommandType.SSMUNINSTALL);
        node(command.ssmUninst.node, directory);
        return run(command);
    }

    @Test
    @Order(1)
    void installPutsARunningAgentOnTheNode() throws IOException {
        KDYTaskResult wrongArch = install("aix526", "WINNT");
        assertEquals("KDY3012E", wrongArch.msgid);
        assertEquals("li6213", wrongArch.params[0]);

        KDYTaskResult result = install("lx8266", "li6213");
        assertEquals("KDY3902I", result.msgid);
        assertEquals("li6213", result.platform);
        assertEquals("040000000", result.version);
        assertTrue(alive(agentPid()));

        assertEquals("KDY3602E", install().msgid);
    }

    @Test
    @Order(2)
    void manageReachesTheAgentOverV1AndV3() throws IOException {
        for (SNMPVersionType version : new SNMPVersionType[] {SNMPVersionType.V1, SNMPVersionType.V3}) {
            KDYTaskResult result = manage(version);
            assertEquals("KDY3903I", result.msgid, version.toString());
            assertEquals("040000000", result.version);
            assertFalse(result.platform.isEmpty());
        }
    }

    @Test
    @Order(3)
    void stopEndsTheAgentProcess() throws IOException {
        long pid = agentPid();
        assertEquals("KDY3906I", stopAgent().msgid);
        assertFalse(alive(pid));
        assertEquals("KDY3604E", stopAgent().msgid);
    }

    @Test
    @Order(4)
    void startBringsTheAgentBackWithItsV3User() throws IOException {
        assertEquals("KDY3905I", startAgent().msgid);
        assertEquals("KDY3903I", manage(SNMPVersionType.V3).msgid);
        assertEquals("KDY3603E", startAgent().msgid);
    }

    @Test
    @Order(5)
    void restartRebootsTheAgent() throws IOException {
        KDYCommand command = ManageClient.command(CommandType.SSMRESTART);
        command.ssmRestart.address = "127.0.0.1";
        command.ssmRestart.port = snmpPort;
        assertEquals("KDY3907I", run(command).msgid);
    }

    @Test
    @Order(6)
    void uninstallRemovesTheAgent() throws IOException {
        KDYTaskResult missing = uninstall(new File(top, "missing").getPath());
        assertEquals("KDY3502E", missing.msgid);

        long pid = agentPid();
        assertEquals("KDY3910I", uninstall(inst.getPath()).msgid);
        assertFalse(alive(pid));
        assertFalse(inst.exists());
    }
}
