/*
 * Runs one in-process manage server for all tests of the class and checks its console protocol.
 * Init must come first, headers may arrive split, and a task command is answered with task-started
 * and then a result carrying a message id. The OS-install and prereq-check tests target this
 * machine over loopback or localhost as the current user. They vary host, user, arch list and
 * credential properties to reach each message. The last test launches the program as a separate
 * JVM on a new port and checks that a stop ends it with exit status 0.
 */
package com.velvedex.smconfig.itm.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.tivoli.encoding.kdyman.CheckPrereqCommand;
import com.ibm.tivoli.encoding.kdyman.CommandType;
import com.ibm.tivoli.encoding.kdyman.KDYCommand;
import com.ibm.tivoli.encoding.kdyman.KDYResult;
import com.ibm.tivoli.encoding.kdyman.KDYTaskResult;
import com.ibm.tivoli.encoding.kdyman.ManageProperty;
import com.ibm.tivoli.encoding.kdyman.ResultType;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ManageServerTest {

    private static final Thread[] runner = new Thread[1];
    private static int port;

    @BeforeAll
    static void start() throws IOException {
        port = ManageClient.startServer(ManageClient.settings(), runner);
    }

    @AfterAll
    static void stop() throws Exception {
        try (ManageClient client = new ManageClient(port).init()) {
            KDYCommand stop = ManageClient.command(CommandType.KDYSTOP);
            client.send(stop);
            KDYResult result = client.read();
            assertEquals(ResultType.KDYSTOPRESULT, result.type);
            assertEquals("SVR_STOP_SUCCESS", result.stopResult.msgid);
        }
        // join returns after at most 30 seconds even if the thread still runs; the next assertion
        // tells the two cases apart.
        runner[0].join(30000);
        assertFalse(runner[0].isAlive(), "the server ends after a stop once no task runs");
    }

    @Test
    void aFirstMessageOtherThanInitIsRefused() throws IOException {
        try (ManageClient client = new ManageClient(port)) {
            client.send(ManageClient.command(CommandType.SSMVIEWPATCH));
            KDYResult result = client.read();
            assertEquals(ResultType.KDYINITRESULT, result.type);
            assertEquals("KDY3003E", result.initResult.msgid);
            // After the refusal the server closes the connection, so the next read meets end of
            // stream.
            assertThrows(EOFException.class, client::read);
        }
    }

    @Test
    void aHeaderThatArrivesInPiecesIsRead() throws Exception {
        try (ManageClient client = new ManageClient(port)) {
            // The first 5 bytes go out alone and the rest after a 200 ms pause, so the server has
            // to join a header split across reads.
            client.send(ManageClient.command(CommandType.KDYINIT), 5);
            KDYResult result = client.read();
            assertEquals("SVR_INIT_SUCCESS", result.initResult.msgid);
        }
    }

    @Test
    void viewPatchRunsTheDefaultTask() throws IOException {
        try (ManageClient client = new ManageClient(port).init()) {
            assertEquals("KDY3901I", client.run(ManageClient.command(CommandType.SSMVIEWPATCH)).msgid);
        }
    }

    private static void node(CheckPrereqCommand c, String address, String user, String... props) {
        c.node.address = address;
        c.node.credentials.username = user;
        // props holds name/value pairs, and an odd count drops the last name: three strings give
        // one property.
        c.node.credentials.propcount = props.length / 2;
        c.node.credentials.properties = new ManageProperty[props.length / 2];
        for (int i = 0; i < props.length / 2; i++) {
            c.node.credentials.properties[i] = new ManageProperty();
            c.node.credentials.properties[i].name = props[2 * i];
            c.node.credentials.properties[i].value = props[2 * i + 1];
        }
    }

    private static KDYTaskResult osInstall(String address, String user, String[] arches, String... props)
            throws IOException {
        KDYCommand command = ManageClient.command(CommandType.OSINSTALL);
        node(command.osInst, address, user, props);
        command.osInst.archCount = arches.length;
        command.osInst.arches = arches;
        try (ManageClient client = new ManageClient(port).init()) {
            return client.run(command);
        }
    }

    private static final String USER = System.getProperty("user.name");
    private static final String[] NO_ARCH = {};
    /**
     * This arch list does not name this node's platform, so a prereq check against it fails.
     */
    private static final String[] AIX = {"aix526"};

    @Test
    void osInstallRunsWithOrWithoutThePrereqCheck() throws IOException {
        KDYTaskResult plain = osInstall("127.0.0.1", USER, AIX);
        assertEquals("KDY2065I", plain.msgid);
        assertNotEquals("", plain.platform);
        // YES here, and Y and true below, all switch the check on, and both addresses reach the
        // same node.
        assertEquals("KDY2065I", osInstall("localhost", USER, NO_ARCH, "EXECPREREQCHECK", "YES").msgid);

        // The check fails on an arch list without this node, unless the user ignores it.
        KDYTaskResult failed = osInstall("127.0.0.1", USER, AIX, "EXECPREREQCHECK", "Y");
        assertEquals("KDY3012E", failed.msgid);
        // The failure names the node's platform, which has to equal the one reported by the plain
        // install.
        assertEquals(plain.platform, failed.params[0]);
        assertEquals("KDY2065I",
            osInstall("127.0.0.1", USER, AIX, "EXECPREREQCHECK", "true", "IGNOREPREREQCHECK", "T").msgid);
    }

    @Test
    void osInstallReportsABadHostOrUser() throws IOException {
        // A name under .invalid never resolves, so the host lookup fails and params[0] names the
        // host.
        KDYTaskResult unknown = osInstall("no-such-host.invalid", USER, NO_ARCH);
        assertEquals("KDY3013E", unknown.msgid);
        assertEquals("no-such-host.invalid", unknown.params[0]);
        assertEquals("KDY3006E", osInstall("127.0.0.1", "nobody-here", NO_ARCH).msgid);

        // A non-ASCII user name has to come back unchanged in params[1], which tests string
        // encoding in both directions.
        KDYTaskResult accented = osInstall("127.0.0.1", "nobody-h\u00e9re", NO_ARCH);
        assertEquals("KDY3006E", accented.msgid);
        assertEquals("nobody-h\u00e9re", accented.params[1]);
    }

    private static KDYTaskResult checkPrereq(String address, String user, String... arches) throws IOException {
        KDYCommand command = ManageClient.command(CommandType.CHECKPREREQ);
        node(command.checkPrereq, address, user);
        command.checkPrereq.archCount = arches.length;
        command.checkPrereq.arches = arches;
        try (ManageClient client = new ManageClient(port).init()) {
            KDYTaskResult result = client.run(command);
            // Every check echoes the address it was given, whether it passes or fails.
            assertEquals(address, result.address);
            return result;
        }
    }

    @Test
    void checkPrereqReportsTheNode() throws IOException {
        KDYTaskResult result = checkPrereq("127.0.0.1", USER);
        assertEquals("KDY4001I", result.msgid);
        assertNotEquals("", result.platform);
        // The node is this machine, so the reported version has to match the test JVM's
        // os.version.
        assertEquals(System.getProperty("os.version"), result.version);
        assertEquals("ITM", result.product);
        // A list that includes the node's own platform passes even though it also names aix526.
        assertEquals("KDY4001I", checkPrereq("localhost", USER, result.platform, "aix526").msgid);

        assertEquals("KDY3012E", checkPrereq("127.0.0.1", USER, "aix526").msgid);
        assertEquals("KDY3013E", checkPrereq("no-such-host.invalid", USER).msgid);
        assertEquals("KDY3006E", checkPrereq("127.0.0.1", "nobody-here").msgid);
    }

    /** Starts the program as its README does, on port free, and waits until it listens. */
    private static Process startProgram(int free) throws Exception {
        File settings = File.createTempFile("manage", ".properties");
        settings.deleteOnExit();
        Files.writeString(settings.toPath(), "KDY_MANAGE_PORT=" + free + "\nKDY_MANAGE_TIMEOUT=600000\n");
        File log = File.createTempFile("manage", ".log");
        log.deleteOnExit();
        // The child JVM reuses this JVM's java binary and class path and writes both output
        // streams to the log file.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), ManageServerMain.class.getName(), settings.getPath())
            .redirectErrorStream(true).redirectOutput(log).start();
        // Polls up to 200 times at 100 ms, about 20 seconds. A refused connect is a
        // SocketException, and the first connect that succeeds means the program is listening.
        for (int i = 0; i < 200; i++) {
            try {
                new ManageClient(free).close();
                return p;
            } catch (SocketException e) {
                Thread.sleep(100);
            }
        }
        p.destroyForcibly();
        throw new IOException("the program did not start");
    }

    private static void assertStopEndsProgram(boolean init, boolean force) throws Exception {
        int free;
        // Binding to port 0 and closing finds a port that was free a moment ago for the child to
        // use.
        try (ServerSocket s = new ServerSocket(0)) {
            free = s.getLocalPort();
        }
        Process p = startProgram(free);
        try (ManageClient client = new ManageClient(free)) {
            // Without init the stop is the first message, and the program has to accept it rather
            // than refuse it as it does other first messages.
            if (init)
                client.init();
            KDYCommand stop = ManageClient.command(CommandType.KDYSTOP);
            stop.kdyStop.force = force;
            client.send(stop);
            assertEquals("SVR_STOP_SUCCESS", client.read().stopResult.msgid);
            assertTrue(p.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, p.exitValue());
        } finally {
            // Runs on failure too, so a child that did not stop is killed.
            p.destroyForcibly();
        }
    }

    @Test
    void theProgramStopsOnAFirstMessageStopOrAForcedStop() throws Exception {
        assertStopEndsProgram(false, false);
        assertStopEndsProgram(true, true);
    }
}
