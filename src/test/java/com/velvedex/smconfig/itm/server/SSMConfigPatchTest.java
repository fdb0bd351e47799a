/*
 * Installs one SSM agent on this machine before the tests and serves the depot over HTTP, then
 * drives configure and patch commands against that agent through the manage server. The tests run
 * in a fixed order and share the agent's state. The configure tests leave config files in place,
 * and the remove-patch test takes off the patch the add-patch test installed. Results are checked
 * both by message id and by reading the files the agent holds under its cfg directory. After all
 * tests the HTTP service is stopped and the agent is stopped and removed.
 */
package com.velvedex.smconfig.itm.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.tivoli.encoding.kdyman.CommandType;
import com.ibm.tivoli.encoding.kdyman.KDYCommand;
import com.ibm.tivoli.encoding.kdyman.KDYTaskResult;
import com.ibm.tivoli.encoding.kdyman.ManageProperty;
import com.ibm.tivoli.encoding.kdyman.SSMPatch;
import com.ibm.tivoli.encoding.kdyman.SSMUpdateNode;
import com.sun.net.httpserver.HttpServer;
import com.velvedex.smconfig.itm.task.InitValues;

import depothttp.DepotHttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Configuration and patches: the agent fetches the depot's files from the depot HTTP service.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SSMConfigPatchTest {

    static final String PATCH = "4.0.0-SSM-FP0001";
    static AgentNode node;
    static HttpServer http;

    @BeforeAll
    static void start() throws IOException {
        node = new AgentNode();
        http = DepotHttpServer.start(new File("target/depot"));
        assertEquals("KDY3902I", node.install().msgid);
    }

    @AfterAll
    static void stop() throws Exception {
        http.stop(0);
        node.cleanUp();
    }

    /**
     * Sends an SSMCONFIGURE to the agent's SNMP port on loopback with the given config and file
     * names, always adding one LogMonXStateFile property.
     */
    static KDYTaskResult configure(String[] configs, String[] files) throws IOException {
        KDYCommand command = ManageClient.command(CommandType.SSMCONFIGURE);
        command.ssmConfig.address = "127.0.0.1";
        command.ssmConfig.port = node.snmpPort;
        command.ssmConfig.params.configcount = configs.length;
        command.ssmConfig.params.configlist = configs;
        command.ssmConfig.params.filecount = files.length;
        command.ssmConfig.params.filelist = files;
        ManageProperty p = new ManageProperty();
        p.name = "LogMonXStateFile";
        p.value = "LogMonXStateFile.txt";
        command.ssmConfig.params.propcount = 1;
        command.ssmConfig.params.initprop = new ManageProperty[] {p};
        return node.run(command);
    }

    static void assertAgentHolds(String name) throws IOException {
        // Compares the bytes of the source file under depot/ssmconfig with the copy in the agent's
        // cfg directory.
        assertArrayEquals(Files.readAllBytes(new File("depot/ssmconfig", name).toPath()),
            Files.readAllBytes(new File(node.inst, "cfg/" + name).toPath()), name);
    }

    @Test
    @Order(1)
    void configureLoadsTheDepotFilesOnce() throws IOException {
        String[] config = {"logfile.cfg"};
        assertEquals("KDY3904I", configure(config, new String[] {"thresholds.txt"}).msgid);
        assertAgentHolds("logfile.cfg");
        assertAgentHolds("thresholds.txt");

        File loaded = new File(node.inst, "cfg/logfile.cfg");
        // A fixed old modification time marks the file; if the second configure sent it again, the
        // time would change.
        assertTrue(loaded.setLastModified(1000000000000L));
        assertEquals("KDY3904I", configure(config, new String[0]).msgid);
        assertEquals(1000000000000L, loaded.lastModified(), "an unchanged config file is not sent again");

        // A config name absent from the depot fails with KDY3201E.
        KDYTaskResult missing = configure(new String[] {"missing.cfg"}, new String[0]);
        assertEquals("KDY3201E", missing.msgid);
    }

    @Test
    @Order(2)
    void configureStagesFilesWhenTheHttpDirectoryIsNotTheDepot() throws IOException {
        // A separate empty directory is served and named as KDY_CONFIG_DIR, so the file has to be
        // copied there before the agent can fetch it.
        File httpDir = new File(node.top, "http");
        assertTrue(httpDir.mkdir());
        http.stop(0);
        http = DepotHttpServer.start(httpDir);
        InitValues.getInstance().setConfigVal("KDY_CONFIG_DIR", httpDir.getPath());
        try {
            // Deleting the agent's copy forces the file to be sent again.
            assertTrue(new File(node.inst, "cfg/thresholds.txt").delete());
            assertEquals("KDY3904I", configure(new String[0], new String[] {"thresholds.txt"}).msgid);
            assertAgentHolds("thresholds.txt");
            assertEquals(0, httpDir.list().length, "the staged copy is removed");
        } finally {
            InitValues.getInstance().setConfigVal("KDY_CONFIG_DIR", "target/depot");
            http.stop(0);
            http = DepotHttpServer.start(new File("target/depot"));
        }
    }

    static KDYTaskResult patch(CommandType type, String name) throws IOException {
        KDYCommand command = ManageClient.command(type);
        // Any type other than SSMADDPATCH fills the remove-patch node.
        SSMUpdateNode target = type == CommandType.SSMADDPATCH ? command.ssmAddPatch.node : command.ssmRemPatch.node;
        target.address = "127.0.0.1";
        target.port = node.snmpPort;
        target.patchcount = 1;
        target.patches = new SSMPatch[] {new SSMPatch()};
        target.patches[0].name = name;
        return node.run(command);
    }

    static String agentPatches() throws IOException {
        return Files.readString(new File(node.inst, "cfg/patches").toPath()).trim();
    }

    @Test
    @Order(3)
    void addPatchInstallsTheDepotPatch() throws IOException {
        // An unknown patch name fails with KDY3302E and is reported in params[2].
        KDYTaskResult unknown = patch(CommandType.SSMADDPATCH, "NO-SUCH-PATCH");
        assertEquals("KDY3302E", unknown.msgid);
        assertEquals("NO-SUCH-PATCH", unknown.params[2]);

        KDYTaskResult result = patch(CommandType.SSMADDPATCH, PATCH);
        assertEquals("KDY3908I", result.msgid);
        assertEquals("040000001", result.version);
        assertEquals(PATCH, agentPatches());
    }

    @Test
    @Order(4)
    void removePatchTakesItOff() throws IOException {
        assertEquals("KDY3909I", patch(CommandType.SSMREMOVEPATCH, PATCH).msgid);
        // The patches file is left empty, which reads back as an empty string once trimmed.
        assertEquals("", agentPatches());
        // Removing a patch that is no longer installed fails with KDY3303E.
        assertEquals("KDY3303E", patch(CommandType.SSMREMOVEPATCH, PATCH).msgid);
    }
}
