package com.velvedex.smconfig.itm.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.tivoli.encoding.DataRep;
import com.ibm.tivoli.encoding.kdyman.CommandType;
import com.ibm.tivoli.encoding.kdyman.KDYCommand;
import com.ibm.tivoli.encoding.kdyman.KDYResult;
import com.ibm.tivoli.encoding.kdyman.KDYTaskResult;
import com.ibm.tivoli.encoding.kdyman.ResultType;
import com.velvedex.smconfig.itm.task.InitValues;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

/**
 * A client of the manage server, as a console would be, and a server on a loopback port for it.
 */
class ManageClient implements AutoCloseable {

    private final Socket _socket;
    private final DataInputStream _in;

    ManageClient(int port) throws IOException {
        _socket = new Socket(InetAddress.getLoopbackAddress(), port);
        _socket.setSoTimeout(600000);
        _in = new DataInputStream(_socket.getInputStream());
    }

    /** Loads settings into InitValues, runs a ManageServerImpl on a free loopback port, returns the port. */
    static int startServer(Properties settings, Thread[] runner) throws IOException {
        InitValues.getInstance().setConfig(settings);
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The server checks its idle timeout each time accept gives up.
        socket.setSoTimeout(200);
        ManageServerImpl server = new ManageServerImpl(socket);
        runner[0] = new Thread(server::run, "manage server " + socket.getLocalPort());
        runner[0].setDaemon(true);
        runner[0].start();
        return socket.getLocalPort();
    }

    static Properties settings(String... extra) {
        Properties p = new Properties();
        p.setProperty("KDY_MANAGE_TIMEOUT", "600000");
        p.setProperty("KDY_MANAGE_POOLSIZE", "4");
        for (int i = 0; i + 1 < extra.length; i += 2)
            p.setProperty(extra[i], extra[i + 1]);
        return p;
    }

    void send(KDYCommand command) throws IOException {
        byte[] buffer = new byte[65536];
        int length = command.encode(buffer, 0);
        _socket.getOutputStream().write(buffer, 0, length);
        _socket.getOutputStream().flush();
    }

    /** Sends a command in two writes a moment apart, the first of first bytes. */
    void send(KDYCommand command, int first) throws Exception {
        byte[] buffer = new byte[65536];
        int length = command.encode(buffer, 0);
        _socket.setTcpNoDelay(true);
        _socket.getOutputStream().write(buffer, 0, first);
        _socket.getOutputStream().flush();
        Thread.sleep(200);
        _socket.getOutputStream().write(buffer, first, length - first);
        _socket.getOutputStream().flush();
    }

    /** Reads one result; throws EOFException when the server has closed the connection. */
    KDYResult read() throws IOException {
        byte[] header = new byte[DataRep.ENC_HEADER_LENGTH];
        _in.readFully(header);
        int length = DataRep.decodeLength(header, 0);
        byte[] whole = new byte[header.length + length];
        System.arraycopy(header, 0, whole, 0, header.length);
        _in.readFully(whole, header.length, length);
        KDYResult result = new KDYResult();
        result.decode(whole, 0);
        return result;
    }

    static KDYCommand command(CommandType type) {
        KDYCommand command = new KDYCommand();
        command.type = type;
        command.taskid = type + "-" + System.nanoTime();
        return command;
    }

    ManageClient init() throws IOException {
        send(command(CommandType.KDYINIT));
        KDYResult result = read();
        assertEquals(ResultType.KDYINITRESULT, result.type);
        assertEquals("SVR_INIT_SUCCESS", result.initResult.msgid);
        return this;
    }

    /** Sends a task command and returns its result, after the task-started answer. */
    KDYTaskResult run(KDYCommand command) throws IOException {
        send(command);
        KDYResult started = read();
        assertEquals(ResultType.KDYTASKSTARTED, started.type);
        assertEquals(command.taskid, started.taskStarted.taskid);
        KDYResult result = read();
        assertEquals(ResultType.KDYTASKRESULT, result.type);
        assertEquals(command.taskid, result.taskResult.taskid);
        assertEquals(command.type, result.taskResult.task);
        return result.taskResult;
    }

    @Override
    public void close() throws IOException {
        _socket.close();
    }
}
