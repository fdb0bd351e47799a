/*
 * Stand-in for the SSM agent, the SNMP agent that the manage server installs on a node. It runs
 * in its own process on loopback, from the directory the sample depot's install script puts it in,
 * and answers SNMP v1/v2c (community "public" or the install's CONF_DEFCOM) and v3 USM. It keeps
 * an OID -> value map of the enterprise MIB that the server's code reads and writes:
 * identity, liveness and reboot, the run-command scalar, the programmable table, whose console
 * mode adds v3 users (kept in cfg/usm.users across restarts), the config file table, the file
 * transfer table (a real HTTP fetch into cfg/ or bin/), LogMonX, and the product and patch tables
 * (the patch list that bin/patchman keeps in cfg/patches).
 *
 * Usage: java -cp <lib>/* ssmagent.SSMAgent <install dir>
 */
package ssmagent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SSMAgent implements CommandResponder {

    static final String ENTERPRISE = "1.3.6.1.4.1.1977";
    static final OID SYS_DESCR = new OID("1.3.6.1.2.1.1.1.0");
    static final OID VERSION = oid("1.1.1.2.0");
    static final OID BUILD = oid("1.1.1.3.0");
    static final OID PLATFORM = oid("1.1.2.4.0");
    static final OID REBOOT = oid("1.3.1.0");
    static final OID RESTORE = oid("1.2.1.0");
    static final OID RUN = oid("20.3.0");
    static final OID NEXT_INDEX = oid("2.1.0");
    static final OID PROG_ENTRY = oid("2.3.1");
    static final int PROG_STATUS = 2, PROG_VM = 3, PROG_APP = 4, PROG_RC = 5, PROG_ROW_STATUS = 19;
    static final OID PROG_DATA = oid("2.4.1.2");
    static final OID PROG_OUT = oid("2.6.1.2");
    static final OID PROG_ERR = oid("2.7.1.2");
    static final int RUNNING = 2, SUCCESS = 3, FAILED = 4, CONSOLE = 5, DESTROY = 6;
    /** Config files: 2 status, 3 owner, 5 file name, 6 control. */
    static final OID CONFIG_ENTRY = oid("1.9.1");
    /** File transfer: 2 base (1 cfg, 2 bin), 3 name, 5 control, 6 status, 11 server, 12 port, 13 path. */
    static final OID TRANSFER_ENTRY = oid("44.1.1");
    static final int START = 2, DELETE = 3, IDLE = 1, BUSY = 2, DONE = 3;
    /** LogMonX: 2 status, 3 file, 4 filter; the position and matched lines are indexed by row. */
    static final OID LOGMON_ENTRY = oid("30.1.1");
    static final OID LOGMON_POSITION = oid("30.2.1.9");
    static final OID LOGMON_LINE = oid("30.3.1.3");
    static final OID PRODUCT_NAME = oid("46.10.1.2");
    static final OID PATCH_NAME = oid("46.11.1.2");
    /** How long a reboot keeps the agent silent. */
    static final long REBOOT_MILLIS = 5000;

    final File _dir;
    final Properties _conf = new Properties();
    final TreeMap<OID, Variable> _mib = new TreeMap<OID, Variable>();
    USM _usm;
    volatile long _silentUntil;

    static OID oid(String suffix) {
        return new OID(ENTERPRISE + "." + suffix);
    }

    SSMAgent(File dir) throws IOException {
        _dir = dir;
        try (InputStream in = new FileInputStream(file("cfg/agent.properties"))) {
            _conf.load(in);
        }
        _mib.put(VERSION, new OctetString(_conf.getProperty("version")));
        _mib.put(BUILD, new OctetString(_conf.getProperty("build")));
        _mib.put(PLATFORM, new Integer32(2));
        _mib.put(SYS_DESCR, new OctetString(run("uname -a", null).get(0)));
        _mib.put(REBOOT, new Integer32(1));
        _mib.put(RESTORE, new Integer32(1));
        _mib.put(NEXT_INDEX, new Integer32(1));
        _mib.put(cell(PRODUCT_NAME, 1), new OctetString("SSM"));
    }

    File file(String path) {
        return new File(_dir, path);
    }

    public static void main(String[] args) throws Exception {
        new SSMAgent(new File(args[0]).getAbsoluteFile()).listen();
        new CountDownLatch(1).await();
    }

    /** Opens the USM with this install's engine id and boots, and listens on CONF_UDPPORT. */
    void listen() throws IOException {
        File idFile = file("cfg/engine.id");
        if (!idFile.exists())
            Files.writeString(idFile.toPath(), new OctetString(MPv3.createLocalEngineID(
                new OctetString(UUID.randomUUID().toString().substring(0, 8)))).toHexString());
        OctetString engineId = OctetString.fromHexString(Files.readString(idFile.toPath()).trim());
        File bootsFile = file("cfg/engine.boots");
        int boots = bootsFile.exists() ? Integer.parseInt(Files.readString(bootsFile.toPath()).trim()) + 1 : 1;
        Files.writeString(bootsFile.toPath(), Integer.toString(boots));

        _usm = new USM(SecurityProtocols.getInstance().addDefaultProtocols(), engineId, boots);
        File users = file("cfg/usm.users");
        if (users.exists())
            for (String line : Files.readAllLines(users.toPath()))
                addUser(line.trim().split("\\s+"), false);

        MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
        dispatcher.addMessageProcessingModel(new MPv1());
        dispatcher.addMessageProcessingModel(new MPv2c());
        dispatcher.addMessageProcessingModel(new MPv3(_usm));
        int port = Integer.parseInt(_conf.getProperty("port"));
        Snmp snmp = new Snmp(dispatcher,
            new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getLoopbackAddress(), port)));
        snmp.addCommandResponder(this);
        snmp.listen();
        System.out.println("ssmagent listening on port " + port);
    }

    /** Adds a USM user from "NAME [MD5|SHA KEY [DES KEY]]"; saves it when asked. */
    void addUser(String[] words, boolean save) throws IOException {
        if (words.length < 1 || words[0].isEmpty())
            throw new IllegalArgumentException("no user name");
        // Keys are localized to this engine, as an authoritative agent holds them.
        byte[] engineId = _usm.getLocalEngineID().getValue();
        SecurityProtocols protocols = SecurityProtocols.getInstance();
        OID auth = null, priv = null;
        byte[] authKey = null, privKey = null;
        if (words.length >= 3) {
            auth = words[1].equals("SHA") ? AuthSHA.ID : AuthMD5.ID;
            authKey = protocols.passwordToKey(auth, new OctetString(words[2]), engineId);
        }
        if (words.length >= 5) {
            priv = PrivDES.ID;
            privKey = protocols.passwordToKey(priv, auth, new OctetString(words[4]), engineId);
        }
        OctetString name = new OctetString(words[0]);
        _usm.removeAllUsers(name);
        _usm.addLocalizedUser(engineId, name, auth, authKey, priv, privKey);
        if (save)
            Files.writeString(file("cfg/usm.users").toPath(), String.join(" ", words) + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    @Override
    public void processPdu(CommandResponderEvent event) {
        if (System.currentTimeMillis() < _silentUntil || event.getPDU() == null)
            return;
        int model = event.getSecurityModel();
        if (model == SecurityModel.SECURITY_MODEL_SNMPv1 || model == SecurityModel.SECURITY_MODEL_SNMPv2c) {
            String community = new String(event.getSecurityName(), StandardCharsets.ISO_8859_1);
            if (!community.equals("public") && !community.equals(_conf.getProperty("community")))
                return;
        }
        boolean v1 = event.getMessageProcessingModel() == MessageProcessingModel.MPv1;
        PDU response = (PDU)event.getPDU().clone();
        response.setType(PDU.RESPONSE);
        response.setErrorStatus(0);
        response.setErrorIndex(0);
        synchronized (_mib) {
            refreshPatches();
            for (int i = 0; i < response.size(); i++) {
                VariableBinding vb = response.get(i);
                // Bindings are applied one at a time and the loop stops at the first error, so
                // SETs made before the failing binding stay in the map, whereas SNMP has a SET
                // take effect for all of its bindings or none.
                int status = answer(event.getPDU().getType(), vb, v1);
                if (status != 0) {
                    response.setErrorStatus(status);
                    response.setErrorIndex(i + 1);
                    break;
                }
            }
        }
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), model,
                event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
                event.getStateReference(), new StatusInformation());
        } catch (Exception e) {
            e.printStackTrace();
        }
        event.setProcessed(true);
    }

    /** Fills one binding of the response; returns an SNMP error status, 0 for none. */
    int answer(int type, VariableBinding vb, boolean v1) {
        if (type == PDU.SET) {
            try {
                return set(vb.getOid(), vb.getVariable());
            } catch (Exception e) {
                e.printStackTrace();
                return PDU.genErr;
            }
        }
        if (type == PDU.GET) {
            Variable v = _mib.get(vb.getOid());
            if (v == null && v1)
                return PDU.noSuchName;
            vb.setVariable(v == null ? Null.noSuchInstance : v);
        } else {
            // Every request type other than GET and SET, GETBULK included, lands here and yields
            // exactly one successor per binding; in SNMP, GETBULK returns up to max-repetitions
            // successors for the repeating bindings, which this stub ignores.
            Map.Entry<OID, Variable> next = _mib.higherEntry(vb.getOid());
            if (next == null && v1)
                return PDU.noSuchName;
            if (next == null) {
                vb.setVariable(Null.endOfMibView);
            } else {
                vb.setOid(next.getKey());
                vb.setVariable(next.getValue());
            }
        }
        return 0;
    }

    /** Applies one SET; returns an SNMP error status, 0 for none. */
    int set(OID oid, Variable value) throws IOException {
        if (oid.equals(NEXT_INDEX)) {
            // A SET of the current value claims that index.
            int next = _mib.get(NEXT_INDEX).toInt();
            if (value.toInt() != next)
                return PDU.inconsistentValue;
            _mib.put(NEXT_INDEX, new Integer32(next + 1));
            return 0;
        }
        if (oid.equals(REBOOT) && value.toInt() == 2) {
            _silentUntil = System.currentTimeMillis() + REBOOT_MILLIS;
            return 0;
        }
        if (oid.equals(RUN)) {
            start(value.toString());
            return 0;
        }
        if (isCell(oid, PROG_ENTRY)) {
            int column = oid.get(PROG_ENTRY.size());
            int row = oid.last();
            if (column == PROG_ROW_STATUS && value.toInt() == DESTROY) {
                removeCells(PROG_ENTRY, row);
                removeLines(PROG_DATA, row);
                removeLines(PROG_OUT, row);
                removeLines(PROG_ERR, row);
                return 0;
            }
            _mib.put(oid, value);
            if (column == PROG_ROW_STATUS) {
                if (row >= _mib.get(NEXT_INDEX).toInt())
                    _mib.put(NEXT_INDEX, new Integer32(row + 1));
            } else if (column == PROG_STATUS && value.toInt() == RUNNING) {
                runProgram(row);
            }
            return 0;
        }
        if (isCell(oid, CONFIG_ENTRY))
            return setConfig(oid, value);
        if (isCell(oid, TRANSFER_ENTRY))
            return setTransfer(oid, value);
        if (isCell(oid, LOGMON_ENTRY))
            return setLogMon(oid, value);
        if (oid.startsWith(LOGMON_POSITION) && oid.size() == LOGMON_POSITION.size() + 2) {
            _mib.put(oid, value);
            matchLog(oid.get(LOGMON_POSITION.size()), value.toLong());
            return 0;
        }
        // Any other OID is stored as given, with no type check, read-only objects such as sysDescr
        // included; an SNMP agent answers such a SET with notWritable or wrongType instead.
        _mib.put(oid, value);
        return 0;
    }

    /** True for <entry>.<column>.<row>. */
    static boolean isCell(OID oid, OID entry) {
        return oid.startsWith(entry) && oid.size() == entry.size() + 2;
    }

    /** Removes every <entry>.<column>.<row> of a row. */
    void removeCells(OID entry, int row) {
        _mib.keySet().removeIf(o -> isCell(o, entry) && o.last() == row);
    }

    /** Removes every <base>.<row>.<line> of a row. */
    void removeLines(OID base, int row) {
        _mib.keySet().removeIf(o -> isCell(o, base) && o.get(base.size()) == row);
    }

    /** Config files: DESTROY in the status column removes the row; a new row starts IDLE. */
    int setConfig(OID oid, Variable value) {
        int row = oid.last();
        if (oid.get(CONFIG_ENTRY.size()) == 2 && value.toInt() == DESTROY) {
            removeCells(CONFIG_ENTRY, row);
            return 0;
        }
        _mib.put(oid, value);
        _mib.putIfAbsent(cell(CONFIG_ENTRY, 2, row), new Integer32(IDLE));
        return 0;
    }

    /** File transfer: START fetches the file over HTTP, DELETE removes the file and the row. */
    int setTransfer(OID oid, Variable value) {
        int row = oid.last();
        boolean control = oid.get(TRANSFER_ENTRY.size()) == 5;
        if (control && value.toInt() == DELETE) {
            transferTarget(row).delete();
            removeCells(TRANSFER_ENTRY, row);
            return 0;
        }
        _mib.put(oid, value);
        _mib.putIfAbsent(cell(TRANSFER_ENTRY, 2, row), new Integer32(1));
        _mib.putIfAbsent(cell(TRANSFER_ENTRY, 3, row), new OctetString(""));
        _mib.putIfAbsent(cell(TRANSFER_ENTRY, 6, row), new Integer32(IDLE));
        if (control && value.toInt() == START) {
            _mib.put(cell(TRANSFER_ENTRY, 6, row), new Integer32(BUSY));
            String url = "http://" + _mib.get(cell(TRANSFER_ENTRY, 11, row)) + ":"
                + _mib.get(cell(TRANSFER_ENTRY, 12, row)) + _mib.get(cell(TRANSFER_ENTRY, 13, row));
            File target = transferTarget(row);
            new Thread(() -> {
                boolean ok;
                try (InputStream in = new URL(url).openStream()) {
                    File part = new File(target.getPath() + ".part");
                    Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    ok = part.renameTo(target);
                } catch (IOException e) {
                    System.out.println("transfer of " + url + " failed: " + e);
                    ok = false;
                }
                synchronized (_mib) {
                    _mib.put(cell(TRANSFER_ENTRY, 6, row), new Integer32(ok ? DONE : FAILED));
                }
            }).start();
        }
        return 0;
    }

    /** Where a transfer row's file goes: cfg/ for base 1, bin/ for base 2. */
    File transferTarget(int row) {
        Variable base = _mib.get(cell(TRANSFER_ENTRY, 2, row));
        Variable name = _mib.get(cell(TRANSFER_ENTRY, 3, row));
        return file((base != null && base.toInt() == 2 ? "bin/" : "cfg/") + new File(String.valueOf(name)).getName());
    }

    /** LogMonX: activating a row reports its file's size; DESTROY removes the row. */
    int setLogMon(OID oid, Variable value) {
        int row = oid.last();
        boolean status = oid.get(LOGMON_ENTRY.size()) == 2;
        if (status && value.toInt() == DESTROY) {
            removeCells(LOGMON_ENTRY, row);
            removeLines(LOGMON_POSITION, row);
            removeLines(LOGMON_LINE, row);
            return 0;
        }
        _mib.put(oid, value);
        if (status && value.toInt() == IDLE) {
            long size = new File(String.valueOf(_mib.get(cell(LOGMON_ENTRY, 3, row)))).length();
            _mib.put(cell(LOGMON_POSITION, row, 1), new Integer32((int)size));
        }
        return 0;
    }

    /** Lists the lines of a LogMonX row's file after position that match its filter. */
    void matchLog(int row, long position) throws IOException {
        removeLines(LOGMON_LINE, row);
        File log = new File(String.valueOf(_mib.get(cell(LOGMON_ENTRY, 3, row))));
        Variable filter = _mib.get(cell(LOGMON_ENTRY, 4, row));
        byte[] bytes = log.exists() ? Files.readAllBytes(log.toPath()) : new byte[0];
        int from = (int)Math.min(Math.max(position, 0), bytes.length);
        int n = 0;
        for (String line : new String(bytes, from, bytes.length - from, StandardCharsets.UTF_8).split("\n")) {
            if (!line.isEmpty() && (filter == null || line.matches(filter.toString())))
                _mib.put(cell(LOGMON_LINE, row, ++n), new OctetString(line + "\n"));
        }
    }

    /** Reads the patch list that bin/patchman keeps into the patch table of product 1. */
    void refreshPatches() {
        removeLines(PATCH_NAME, 1);
        try {
            File list = file("cfg/patches");
            int n = 0;
            if (list.exists())
                for (String name : Files.readAllLines(list.toPath()))
                    if (!name.isBlank())
                        _mib.put(cell(PATCH_NAME, 1, ++n), new OctetString(name.trim()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static OID cell(OID base, int... subs) {
        OID o = new OID(base);
        for (int s : subs)
            o.append(s);
        return o;
    }

    /** Runs a row: its data lines in console mode, its command line otherwise. */
    void runProgram(int row) {
        Variable vm = _mib.get(cell(PROG_ENTRY, PROG_VM, row));
        if (vm != null && vm.toInt() == CONSOLE) {
            List<String> out = new ArrayList<String>();
            boolean ok = true;
            for (Map.Entry<OID, Variable> e : _mib.subMap(cell(PROG_DATA, row), cell(PROG_DATA, row + 1)).entrySet()) {
                String line = e.getValue().toString().trim();
                if (!line.isEmpty())
                    ok &= console(line, out);
            }
            finish(row, ok ? 0 : 1, out, new ArrayList<String>());
            _mib.put(cell(PROG_ENTRY, PROG_STATUS, row), new Integer32(ok ? SUCCESS : FAILED));
            return;
        }
        Variable app = _mib.get(cell(PROG_ENTRY, PROG_APP, row));
        String command = app == null ? "" : app.toString();
        new Thread(() -> {
            List<String> err = new ArrayList<String>();
            int rc;
            List<String> out;
            try {
                File errFile = File.createTempFile("ssmagent", ".err");
                out = run(command, errFile);
                rc = Integer.parseInt(out.remove(out.size() - 1));
                err.addAll(Files.readAllLines(errFile.toPath()));
                errFile.delete();
            } catch (Exception e) {
                out = new ArrayList<String>();
                err.add(e.toString());
                rc = -1;
            }
            synchronized (_mib) {
                finish(row, rc, out, err);
                _mib.put(cell(PROG_ENTRY, PROG_STATUS, row), new Integer32(SUCCESS));
            }
        }).start();
    }

    void finish(int row, int rc, List<String> out, List<String> err) {
        _mib.put(cell(PROG_ENTRY, PROG_RC, row), new Integer32(rc));
        for (int i = 0; i < out.size(); i++)
            _mib.put(cell(PROG_OUT, row, i + 1), new OctetString(out.get(i)));
        for (int i = 0; i < err.size(); i++)
            _mib.put(cell(PROG_ERR, row, i + 1), new OctetString(err.get(i)));
    }

    /** Runs one console line; adds its output to out and says whether it succeeded. */
    boolean console(String line, List<String> out) {
        String[] words = line.split("\\s+");
        try {
            if (line.startsWith("user add ")) {
                addUser(Arrays.copyOfRange(words, 2, words.length), true);
                out.add("user " + words[2] + " added");
                return true;
            }
            if (line.startsWith("vacm add ")) {
                // The line only answers ok and no access control exists in this stub, so every v3
                // user that the USM accepts can read and write the whole map, where an SNMP agent
                // applying VACM limits each user to its views.
                out.add("ok");
                return true;
            }
            out.add("unknown command: " + line);
        } catch (Exception e) {
            out.add(e.toString());
        }
        return false;
    }

    ProcessBuilder shell(String command) {
        ProcessBuilder pb = new ProcessBuilder("/bin/sh", "-c", command).directory(_dir);
        pb.environment().put("AGENTDIR", file("bin").getPath());
        return pb.redirectInput(new File("/dev/null"));
    }

    /** Runs command and returns its output lines, then its exit code as the last line. */
    List<String> run(String command, File errFile) throws IOException {
        File outFile = File.createTempFile("ssmagent", ".out");
        try {
            int rc = shell(command).redirectOutput(outFile).redirectError(errFile == null
                ? ProcessBuilder.Redirect.DISCARD : ProcessBuilder.Redirect.to(errFile)).start().waitFor();
            List<String> lines = new ArrayList<String>(Files.readAllLines(outFile.toPath()));
            lines.add(Integer.toString(rc));
            return lines;
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            outFile.delete();
        }
    }

    /** Starts command and does not wait for it. */
    void start(String command) throws IOException {
        File log = file("log/run.log");
        shell(command).redirectOutput(ProcessBuilder.Redirect.appendTo(log))
            .redirectError(ProcessBuilder.Redirect.appendTo(log)).start();
    }
}
