/*
 * Drives one agent through install, manage, stop, start, restart and uninstall, in the order that
 * @Order fixes, and each test relies on the state the one before it left: install leaves an agent
 * running, stop ends it, start brings it back and uninstall removes it. All tests share one
 * AgentNode, built before the first test and cleaned up after the last. The helpers fill a
 * KDYCommand from ManageClient.command and run it through the node. Stop, restart and manage
 * address the agent by loopback address and SNMP port, while start and uninstall address it by
 * node and directory. Each test checks the message id of the result.
 */
package com.velvedex.smconfig.itm.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.tivoli.encoding.kdyman.AuthType;
import com.ibm.tivoli.encoding.kdyman.CommandType;
import com.ibm.tivoli.encoding.kdyman.KDYCommand;
import com.ibm.tivoli.encoding.kdyman.KDYTaskResult;
import com.ibm.tivoli.encoding.kdyman.PrivType;
import com.ibm.tivoli.encoding.kdyman.SNMPVersionType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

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

    /**
     * Given to the node at start and used again as both the V3 authentication and privacy password
     * in manage.
     */
    static final String KEY = "lifecyclekey";
    static AgentNode node;

    @BeforeAll
    static void start() throws IOException {
        node = new AgentNode("KDY_MANAGE_ENTKEY", KEY);
    }

    @AfterAll
    static void stop() throws Exception {
        node.cleanUp();
    }

    /**
     * A pid with no process behind it gives an empty Optional, so it counts as not alive instead
     * of throwing.
     */
    static boolean alive(long pid) {
        return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
    }

    /** True when the process ends within 10 seconds: it may still be exiting when SNMP goes quiet. */
    static boolean ends(long pid) throws Exception {
        // With no handle, the process is already gone and the wait is skipped; alive then gives
        // false, so ends gives true.
        Optional<ProcessHandle> handle = ProcessHandle.of(pid);
        try {
            if (handle.isPresent())
                handle.get().onExit().get(10, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            return false;
        }
        return !alive(pid);
    }

    /**
     * Uses a 2 second timeout with 2 retries. The V3 user fields are filled whatever the version,
     * so one helper serves both the V1 and the V3 checks.
     */
    static KDYTaskResult manage(SNMPVersionType version) throws IOException {
        KDYCommand command = ManageClient.command(CommandType.SSMMANAGE);
        command.ssmManage.address = "127.0.0.1";
        command.ssmManage.connection.port = node.snmpPort;
        command.ssmManage.connection.timeout = 2;
        command.ssmManage.connection.retries = 2;
        command.ssmManage.connection.version = version;
        command.ssmManage.connection.v3user.username = "itmkdyuser";
        command.ssmManage.connection.v3user.authtype = AuthType.AUTH_MD5;
        command.ssmManage.connection.v3user.apassword = KEY;
        command.ssmManage.connection.v3user.privtype = PrivType.PRIV_DES;
        command.ssmManage.connection.v3user.ppassword = KEY;
        return node.run(command);
    }

    /**
     * Reaches the running agent through its SNMP port, so it needs the port that install assigned.
     */
    static KDYTaskResult stopAgent() throws IOException {
        KDYCommand command = ManageClient.command(CommandType.SSMSTOP);
        command.ssmStop.address = "127.0.0.1";
        command.ssmStop.port = node.snmpPort;
        return node.run(command);
    }

    /**
     * Reaches the agent through the node and install directory instead of SNMP, since after a stop
     * there is no agent to answer.
     */
    static KDYTaskResult startAgent() throws IOException {
        KDYCommand command = ManageClient.command(CommandType.SSMSTART);
        node.node(command.ssmStart.node, node.inst.getPath());
        return node.run(command);
    }

    static KDYTaskResult uninstall(String directory) throws IOException {
        KDYCommand command = ManageClient.command(CommandType.SSMUNINSTALL);
        node.node(command.ssmUninst.node, directory);
        return node.run(command);
    }

    /**
     * A plain file stands where the install directory should go. Because new File(file, "ssm")
     * cannot be created, the install fails with KDY3007E.
     */
    @Test
    @Order(1)
    void installPutsARunningAgentOnTheNode() throws IOException {
        // An install directory that can't be made fails the install, which keeps the remote temp
        // directory for its logs: only its owner may write there.
        File tmp = new File(node.top, "tmp");
        File file = new File(node.top, "file");
        assertTrue(tmp.mkdir() && file.createNewFile());
        // File keeps the first temp directory it is asked for, which must stay the real one.
        File.createTempFile("ssm", ".tmp").delete();
        // Saved so that the finally block restores it even when the assertion fails.
        // RemoteAccess.getTempDir reads this property, so the failed install's ~KDYINST directory
        // lands inside tmp, where its permissions can be checked.
        String tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", tmp.getPath());
        try {
            assertEquals("KDY3007E", node.install(new File(file, "ssm")).msgid);
        } finally {
            System.setProperty("java.io.tmpdir", tmpdir);
        }
        Set<PosixFilePermission> perms = Files.getPosixFilePermissions(new File(tmp, "~KDYINST").toPath());
        assertFalse(perms.contains(PosixFilePermission.OTHERS_WRITE), perms.toString());

        // Neither listed architecture matches this node's platform, so the prerequisite check
        // refuses the install and names the platform as the first parameter.
        KDYTaskResult wrongArch = node.install("aix526", "WINNT");
        assertEquals("KDY3012E", wrongArch.msgid);
        assertEquals("li6213", wrongArch.params[0]);

        KDYTaskResult result = node.install("lx8266", "li6213");
        assertEquals("KDY3902I", result.msgid);
        assertEquals("li6213", result.platform);
        assertEquals("040000000", result.version);
        assertTrue(alive(node.agentPid()));

        // A second install while the agent runs is refused with KDY3602E.
        assertEquals("KDY3602E", node.install().msgid);
    }

    @Test
    @Order(2)
    void manageReachesTheAgentOverV1AndV3() throws IOException {
        // The version name is the assertion message, so a failure shows which protocol broke.
        for (SNMPVersionType version : new SNMPVersionType[] {SNMPVersionType.V1, SNMPVersionType.V3}) {
            KDYTaskResult result = manage(version);
            assertEquals("KDY3903I", result.msgid, version.toString());
            assertEquals("040000000", result.version);
            assertFalse(result.platform.isEmpty());
        }
    }

    @Test
    @Order(3)
    void stopEndsTheAgentProcess() throws Exception {
        // Read before the stop, since the process must be watched after the agent has gone.
        long pid = node.agentPid();
        assertEquals("KDY3906I", stopAgent().msgid);
        assertTrue(ends(pid));
        // Stopping an agent that has already stopped gives KDY3604E rather than success.
        assertEquals("KDY3604E", stopAgent().msgid);
    }

    @Test
    @Order(4)
    void startBringsTheAgentBackWithItsV3User() throws IOException {
        assertEquals("KDY3905I", startAgent().msgid);
        // A V3 manage after the start shows that the user set up at install survived the stop.
        assertEquals("KDY3903I", manage(SNMPVersionType.V3).msgid);
        // Starting an agent that is already running gives KDY3603E.
        assertEquals("KDY3603E", startAgent().msgid);
    }

    @Test
    @Order(5)
    void restartRebootsTheAgent() throws IOException {
        KDYCommand command = ManageClient.command(CommandType.SSMRESTART);
        command.ssmRestart.address = "127.0.0.1";
        command.ssmRestart.port = node.snmpPort;
        assertEquals("KDY3907I", node.run(command).msgid);
    }

    @Test
    @Order(6)
    void uninstallRemovesTheAgent() throws Exception {
        // A directory that does not exist is refused with KDY3502E before anything is touched.
        KDYTaskResult missing = uninstall(new File(node.top, "missing").getPath());
        assertEquals("KDY3502E", missing.msgid);

        // Captured before the uninstall, which both ends this process and deletes node.inst.
        long pid = node.agentPid();
        assertEquals("KDY3910I", uninstall(node.inst.getPath()).msgid);
        assertTrue(ends(pid));
        assertFalse(node.inst.exists());
    }
}
