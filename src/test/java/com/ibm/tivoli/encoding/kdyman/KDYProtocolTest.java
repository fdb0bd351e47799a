/*
 * Checks that commands and results survive an encode and a decode through the shared wire format.
 * The cases are every command part, null strings and passwords, every result type, the header
 * length word, and hand-built buffers with little-endian integers or EBCDIC text. Round trips
 * mostly compare toString output, so a field that toString leaves out is checked only where a test
 * reads it directly.
 */
package com.ibm.tivoli.encoding.kdyman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.tivoli.encoding.DataRep;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class KDYProtocolTest {

    private static ManageProperty prop(String name, String value) {
        ManageProperty p = new ManageProperty();
        p.name = name;
        p.value = value;
        return p;
    }

    /**
     * Returns a new CredNode on each call, so no two parts filled from it share a node object.
     */
    private static CredNode node() {
        CredNode node = new CredNode();
        node.address = "127.0.0.1";
        node.snmpport = 1161;
        // Characters above 0x7F go out as one byte each, as they come back.
        node.directory = "/opt/ssm-\u00e9";
        node.credentials.username = "ren\u00e9";
        node.credentials.protocol = ProtocolType.SSH;
        node.credentials.password = "s\u00e9cret";
        node.credentials.propcount = 1;
        node.credentials.properties = new ManageProperty[] {prop("EXECPREREQCHECK", "YES")};
        return node;
    }

    private static KDYCommand roundTrip(KDYCommand command) {
        byte[] buffer = new byte[4096];
        // encode returns the absolute end position, which is also the encoded length here because
        // the offset is 0.
        int end = command.encode(buffer, 0);
        // Checks that endEncode patched the length word: the fixed header plus the declared length
        // must reach exactly the end.
        assertEquals(end, DataRep.ENC_HEADER_LENGTH + DataRep.decodeLength(buffer, 0));
        KDYCommand decoded = new KDYCommand();
        // decode must stop where encode stopped, so both sides agree on every alignment pad.
        assertEquals(end, decoded.decode(buffer, 0));
        assertEquals(command.type, decoded.type);
        assertEquals(command.taskid, decoded.taskid);
        return decoded;
    }

    /**
     * Fills every part, then compares only the part that the type selects; the type name is the
     * failure message.
     */
    private static void assertPartRoundTrips(CommandType type, Function<KDYCommand, Object> part) {
        KDYCommand command = new KDYCommand();
        command.type = type;
        command.taskid = "task-" + type;
        fill(command);
        // toString masks the v3 passwords, so those are checked separately in
        // passwordsAndNullStringsComeBack.
        assertEquals(part.apply(command).toString(), part.apply(roundTrip(command)).toString(), type.toString());
    }

    private static void fill(KDYCommand c) {
        // One arches array is shared by all parts, which encoding only reads.
        String[] arches = {"li6213", "lx8266\u00e9"};
        c.osInst.node = node();
        c.osInst.params.propcount = 1;
        c.osInst.params.properties = new ManageProperty[] {prop("A", "1")};
        c.osInst.archCount = 2;
        c.osInst.arches = arches;
        c.checkPrereq.node = node();
        // checkPrereq shares osInst's params object, and since each test encodes only one part,
        // the sharing does not affect either check.
        c.checkPrereq.params = c.osInst.params;
        c.checkPrereq.archCount = 2;
        c.checkPrereq.arches = arches;
        c.ssmInst.node = node();
        c.ssmInst.params.version = "040000000";
        c.ssmInst.params.propcount = 1;
        c.ssmInst.params.properties = new ManageProperty[] {prop("CONF_UDPPORT", "1161")};
        c.ssmInst.archCount = 2;
        c.ssmInst.arches = arches;
        c.ssmUninst.node = node();
        c.ssmUninst.archCount = 2;
        c.ssmUninst.arches = arches;
        c.ssmStart.node = node();
        c.ssmStart.archCount = 2;
        c.ssmStart.arches = arches;
        c.ssmStop.address = "127.0.0.1";
        c.ssmStop.port = 1161;
        c.ssmStop.archCount = 2;
        c.ssmStop.arches = arches;
        c.ssmRestart.address = "localhost";
        c.ssmRestart.port = 1162;
        c.ssmRestart.archCount = 2;
        c.ssmRestart.arches = arches;
        c.ssmConfig.address = "127.0.0.1";
        c.ssmConfig.port = 1161;
        c.ssmConfig.params.configcount = 1;
        c.ssmConfig.params.configlist = new String[] {"snmp\u00e9.cfg"};
        c.ssmConfig.params.filecount = 2;
        c.ssmConfig.params.filelist = new String[] {"a.txt", "b.txt"};
        c.ssmConfig.params.propcount = 1;
        c.ssmConfig.params.initprop = new ManageProperty[] {prop("K", "V")};
        // reboot is true so that the trailing one-byte flag is exercised with a nonzero value.
        c.ssmConfig.params.reboot = true;
        c.ssmConfig.archCount = 2;
        c.ssmConfig.arches = arches;
        c.ssmManage.address = "127.0.0.1";
        c.ssmManage.connection.port = 1161;
        c.ssmManage.connection.timeout = 3000;
        c.ssmManage.connection.retries = 2;
        // V3, MD5, DES and encpass true each differ from their defaults, so a lost ordinal or flag
        // would show in the comparison.
        c.ssmManage.connection.version = SNMPVersionType.V3;
        c.ssmManage.connection.v3user.username = "itmkdyuser";
        c.ssmManage.connection.v3user.authtype = AuthType.AUTH_MD5;
        c.ssmManage.connection.v3user.privtype = PrivType.PRIV_DES;
        c.ssmManage.connection.v3user.encpass = true;
        SSMPatch patch = new SSMPatch();
        patch.name = "PATCH\u00e91";
        patch.propcount = 1;
        patch.properties = new ManageProperty[] {prop("P", "Q")};
        c.ssmAddPatch.node.address = "127.0.0.1";
        c.ssmAddPatch.node.port = 1161;
        c.ssmAddPatch.node.patchcount = 1;
        c.ssmAddPatch.node.patches = new SSMPatch[] {patch};
        c.ssmAddPatch.archCount = 2;
        c.ssmAddPatch.arches = arches;
        // The remove-patch part shares the add-patch node object.
        c.ssmRemPatch.node = c.ssmAddPatch.node;
        c.ssmRemPatch.archCount = 2;
        c.ssmRemPatch.arches = arches;
        // true differs from the default false, so a dropped flag would show.
        c.kdyStop.force = true;
    }

    @Test
    void everyCommandPartRoundTrips() {
        assertPartRoundTrips(CommandType.OSINSTALL, c -> c.osInst);
        assertPartRoundTrips(CommandType.CHECKPREREQ, c -> c.checkPrereq);
        assertPartRoundTrips(CommandType.SSMINSTALL, c -> c.ssmInst);
        assertPartRoundTrips(CommandType.SSMUNINSTALL, c -> c.ssmUninst);
        assertPartRoundTrips(CommandType.SSMSTART, c -> c.ssmStart);
        assertPartRoundTrips(CommandType.SSMSTOP, c -> c.ssmStop);
        assertPartRoundTrips(CommandType.SSMRESTART, c -> c.ssmRestart);
        assertPartRoundTrips(CommandType.SSMCONFIGURE, c -> c.ssmConfig);
        assertPartRoundTrips(CommandType.SSMMANAGE, c -> c.ssmManage);
        assertPartRoundTrips(CommandType.SSMADDPATCH, c -> c.ssmAddPatch);
        assertPartRoundTrips(CommandType.SSMREMOVEPATCH, c -> c.ssmRemPatch);
        assertPartRoundTrips(CommandType.KDYSTOP, c -> c.kdyStop);
        // SSMVIEWPATCH carries no part, so only its type is compared.
        assertPartRoundTrips(CommandType.SSMVIEWPATCH, c -> c.type);
    }

    @Test
    void passwordsAndNullStringsComeBack() {
        KDYCommand command = new KDYCommand();
        command.type = CommandType.SSMMANAGE;
        // Null strings are sent with length 0 and must decode as empty strings.
        command.taskid = null;
        command.ssmManage.address = null;
        // Passwords are compared field by field because toString prints them masked.
        command.ssmManage.connection.v3user.apassword = "authpass";
        command.ssmManage.connection.v3user.ppassword = "privpass";
        byte[] buffer = new byte[1024];
        command.encode(buffer, 0);
        KDYCommand decoded = new KDYCommand();
        decoded.decode(buffer, 0);
        assertEquals("", decoded.taskid);
        assertEquals("", decoded.ssmManage.address);
        assertEquals("authpass", decoded.ssmManage.connection.v3user.apassword);
        assertEquals("privpass", decoded.ssmManage.connection.v3user.ppassword);
    }

    private static KDYResult roundTrip(KDYResult result) {
        byte[] buffer = new byte[10000];
        int end = result.encode(buffer, 0);
        KDYResult decoded = new KDYResult();
        // decode must end at the same absolute position that encode returned.
        assertEquals(end, decoded.decode(buffer, 0));
        assertEquals(result.type, decoded.type);
        return decoded;
    }

    @Test
    void everyResultTypeRoundTrips() {
        // The type stays at its default, KDYINITRESULT.
        KDYResult init = new KDYResult();
        init.initResult.msgid = "SVR_INIT_SUCCESS";
        assertEquals("SVR_INIT_SUCCESS", roundTrip(init).initResult.msgid);

        KDYResult started = new KDYResult();
        started.type = ResultType.KDYTASKSTARTED;
        started.taskStarted.taskid = "t1";
        started.taskStarted.address = "127.0.0.1";
        assertEquals(started.taskStarted.toString(), roundTrip(started).taskStarted.toString());

        KDYResult task = new KDYResult();
        task.type = ResultType.KDYTASKRESULT;
        task.taskResult = new KDYTaskResult();
        task.taskResult.taskid = "t1";
        task.taskResult.address = "127.0.0.1";
        task.taskResult.task = CommandType.SSMINSTALL;
        task.taskResult.msgid = "KDY3012E";
        task.taskResult.paramcount = 2;
        task.taskResult.params = new String[] {"li6213", "x"};
        task.taskResult.platform = "li6213";
        task.taskResult.version = null;
        task.taskResult.product = "ITM";
        KDYTaskResult back = roundTrip(task).taskResult;
        // Changed only after the round trip: the decoded copy already holds "" for the null that
        // was sent, and this makes the expected toString match it.
        task.taskResult.version = "";
        assertEquals(task.taskResult.toString(), back.toString());

        KDYResult stop = new KDYResult();
        stop.type = ResultType.KDYSTOPRESULT;
        stop.stopResult = new KDYStopResult();
        stop.stopResult.msgid = "SVR_STOP_SUCCESS";
        assertEquals("SVR_STOP_SUCCESS", roundTrip(stop).stopResult.msgid);
    }

    @Test
    void decodeLengthRejectsABadHeaderId() {
        // A default KDYINIT command, so the body is just the type and an empty taskid.
        KDYCommand command = new KDYCommand();
        byte[] buffer = new byte[256];
        int end = command.encode(buffer, 0);
        // decodeLength reads back the length word, which counts the bytes after the fixed header.
        assertEquals(end - DataRep.ENC_HEADER_LENGTH, DataRep.decodeLength(buffer, 0));
        // Changing the first id byte makes the header unrecognizable, and decodeLength reports -1.
        buffer[0] = 0;
        assertEquals(-1, DataRep.decodeLength(buffer, 0));
    }

    /** A KDYINIT... header with the given representation byte, then type and taskid. */
    private static byte[] handMade(byte representation, ByteOrder order, byte[] taskid) {
        // The int and short below follow the given byte order, while the header bytes are put as
        // raw bytes and do not.
        ByteBuffer bb = ByteBuffer.allocate(64).order(order);
        // The header id bytes, the representation byte, then three zero bytes; the test below
        // expects 0x10 to mean little-endian integers and 0x01 EBCDIC characters.
        bb.put(new byte[] {0x62, 0x0C, 0x4C, 0x34, representation, 0, 0, 0});
        // The length word: decode skips it and decodeLength returns it as written, so for "abc"
        // the test expects 8 + 3 = 11.
        bb.putInt(8 + taskid.length);
        // SSMVIEWPATCH has no part, so the structure ends after the taskid.
        bb.putInt(CommandType.SSMVIEWPATCH.ordinal());
        // The two-byte taskid length comes straight after the four-byte type and is already
        // two-byte aligned.
        bb.putShort((short)taskid.length);
        bb.put(taskid);
        return bb.array();
    }

    @Test
    void littleEndianAndEbcdicBuffersDecode() {
        // The type and taskid come back right only if the decoder switches to little-endian when
        // it reads representation 0x10.
        byte[] little = handMade((byte)0x10, ByteOrder.LITTLE_ENDIAN, "abc".getBytes());
        assertEquals(11, DataRep.decodeLength(little, 0));
        KDYCommand command = new KDYCommand();
        command.decode(little, 0);
        assertEquals(CommandType.SSMVIEWPATCH, command.type);
        assertEquals("abc", command.taskid);

        // "Task 1" in EBCDIC: the letters are bytes above 0x80.
        byte[] ebcdic = {(byte)0xE3, (byte)0x81, (byte)0xA2, (byte)0x92, 0x40, (byte)0xF1};
        // Representation 0x01 with big-endian integers: each taskid byte is converted from EBCDIC
        // one character at a time.
        command.decode(handMade((byte)0x01, ByteOrder.BIG_ENDIAN, ebcdic), 0);
        assertEquals("Task 1", command.taskid);
        // toString prints the converted taskid.
        assertTrue(command.toString().contains("Task 1"));
    }
}
