package com.velvedex.smconfig.itm.server;

import com.ibm.tivoli.encoding.DataRep;
import com.ibm.tivoli.encoding.kdyman.CommandType;
import com.ibm.tivoli.encoding.kdyman.KDYCommand;
import com.ibm.tivoli.encoding.kdyman.KDYResult;
import com.ibm.tivoli.encoding.kdyman.KDYStopResult;
import com.ibm.tivoli.encoding.kdyman.ResultType;
import com.velvedex.smconfig.itm.task.InitValues;
import com.velvedex.smconfig.itm.task.ManagementErrorIdentifier;
import com.velvedex.smconfig.itm.task.Task;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The connection to a client from the Management server. This thread is created
 * for a given connection, and deals with all communication across that
 * connection until it is terminated.
 */
public class ManageServerConnection extends Thread {

	private static final Log logger = LogFactory.getLog(ManageServerConnection.class);

	private static AtomicLong priority = new AtomicLong(0L);

	/**
	 * Each task request from a ManageServerConnection runs in a thread.
	 * When the task is due to be run it must wait for other tasks on the
	 * same node to complete. Then the result of the task is sent to
	 * the Managemenet client and other threads are woken.
	 */
	public class ManageThread extends Thread {
		ManageServerConnection _connection;
		Task _task;
		long _priority;

		public ManageThread(ManageServerConnection connection, Task task, long priority) {
			_connection = connection;
			_task = task;
			_priority = priority;
		}

		@Override
		public void run() {
			try {
				runTask();
			} catch (Exception e) {
				logger.error("Error in control logic for task " + _task.getTaskId() + " address " +
							 _task.getAddress(), e);
			}
		}

		public void runTask() throws Exception {
			if (_pool.isShutdown()) {
				return ;
			}
			_server.waitExistingTask(_task.getAddress(), _priority);
			if (_pool.isShutdown()) {
				logger.info("Shutdown is received. return for address " +
						_task.getAddress() + " priority " + _priority);
				_server.taskFinished(_task.getAddress(), _priority);
				return ;
			}

			KDYResult result = new KDYResult();
			result.type = ResultType.KDYTASKSTARTED;
			result.taskStarted.taskid = _task.getTaskId();
			result.taskStarted.address = _task.getAddress();
			_connection.sendResult(result);

			_task.run();

			_server.taskFinished(_task.getAddress(), _priority);
			result = new KDYResult();
			result.type = ResultType.KDYTASKRESULT;
			result.taskResult = _task.getTaskResult();
			logger.info("Sending result for task: " + result.taskResult.task);
			_server.sendResult(result);
		}
	}

	// The socket for this connection.
	private Socket _socket;
	
	/**
	 * The stream for reading from the client..
	 */
	private InputStream _in = null;

	/**
	 * The stream for writing to the client.
	 */
	private OutputStream _out = null;

	private ExecutorService _pool;

	// flag for if the connection should keep being serviced.
	private boolean _keepRun = true;

	IManageServer _server;

	/**
	 * Creates a new connection thread.
	 * 
	 * @param socket - the socket connecting to the client
	 * @param server - the server that spawned this connection
	 * @throws Exception
	 */
	public ManageServerConnection(Socket socket, IManageServer server) throws Exception {
		super("Connection " + socket);
		this._socket = socket;

		_in = _socket.getInputStream();
		_out = _socket.getOutputStream();
		int poolSize = InitValues.getInstance().getConfigInteger("KDY_MANAGE_POOLSIZE");
		logger.info("Pool size is " + poolSize);
		_pool = Executors.newFixedThreadPool(poolSize);
		this._server = server;
	}

	/**
	 * Runs initialization check for the client, where the first command received
	 * must be a Init message.
	 */
	public void initialize() throws Exception {
		KDYCommand command = null;
		KDYResult result = new KDYResult();
		result.type = ResultType.KDYINITRESULT;
		result.initResult.msgid = ManagementErrorIdentifier.SVR_INIT_SUCCESS.toString();
		logger.info("Waiting for initialization packet");
		try {
			command = readCommand();
			if (!command.type.equals(CommandType.KDYINIT)) {
				if (command.type.equals(CommandType.KDYSTOP)) {
					logger.info("Manage server finished");
					sendStopResult();
					System.exit(0);
				} else {
					logger.error("Bad message type sent from client " + command.type);
					result.initResult.msgid = ManagementErrorIdentifier.G_CONNECTION_FAILURE
						.toString();
				}
			}
		} catch (Exception e) {
			logger.error("Exception in initialize", e);
			result.initResult.msgid = ManagementErrorIdentifier.G_CONNECTION_FAILURE.toString();
		}

		sendResult(result);

		if (!result.initResult.msgid.equals(ManagementErrorIdentifier.SVR_INIT_SUCCESS.toString())) {
			throw new Exception(result.initResult.msgid);
		}
		logger.info("Initialization packet received");
	}

	/**
	 * Run the thread.
	 */
	@Override
	public void run() {
		try {
			runRequests();
		} catch (Throwable e) {
			logger.error("Connection threw exception",e);
		} finally {
			_server.removeConnection(this);
		}

	}

	/**
	 * Runs the set of received requests.
	 */
	public void runRequests() {
		KDYCommand command = null;

		while (_keepRun) {
			/*
			 * read the command object
			 */
			try {
				logger.debug("Waiting for messages");
				command = readCommand();
			} catch (SocketTimeoutException e) {
				if (_server.isTimeout()) {
					logger.info("No tasks for a while so shutting down connection");
					_keepRun = false;
					socketClose();
					awaitPool();
					break;
				} else {
					// keep waiting
					continue;
				}
			} catch (InterruptedException e) {
				logger.error("Read interupted, remove connection " + _socket);
				_keepRun = false;
				socketClose();
				awaitPool();
				break;
			} catch (EOFException e) {
				logger.error("Client has disconnected, remove connection " + _socket);
				_keepRun = false;
				socketClose();
				awaitPool();
				break;
			} catch (SocketException e) {
				logger.error("Socket Exception, remove connection " + _socket, e);
				_keepRun = false;
				socketClose();
				awaitPool();
				break;
			} catch (Exception e) {
				logger.error("General Exception, remove connection " + _socket, e);
				_keepRun = false;
				socketClose();
				awaitPool();
				break;
			}

			processRequest(command);
		}
		// A shutdown from another connection ends the loop without closing this one.
		socketClose();
		awaitPool();
		logger.info("Connection Exiting");
	}

	/**
	 * Read a command from the socket.
	 * @return The received command.
	 * @throws Exception
	 */
	private KDYCommand readCommand() throws Exception {

		byte buffer[] = new byte[DataRep.ENC_HEADER_LENGTH];
		int result;
		for (;;) {
			// The header may arrive in several pieces, so reading goes on until all of it is here.
			result = _in.readNBytes(buffer, 0, buffer.length);

			if (result < buffer.length) {
				logger.error("Couldn't read all bytes of header");
				throw new SocketException();
			}

			result = DataRep.decodeLength(buffer, 0);

			if (result != -1) {
				break;
			}
			long skipped = _in.skip(Long.MAX_VALUE);
			logger.error("Bad header on socket, flushing and trying again, skipped " + skipped + " bytes");
		}
		if (result < 0 || result > Integer.MAX_VALUE - DataRep.ENC_HEADER_LENGTH) {
			logger.error("Invalid command length " + result);
			throw new SocketException();
		}
		logger.debug("Length of command is " + result);

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(buffer, 0, DataRep.ENC_HEADER_LENGTH);
		byte chunk[] = new byte[Math.min(result, 8192)];
		int remaining = result;
		while (remaining > 0) {
			int n = _in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0) {
				break;
			}
			body.write(chunk, 0, n);
			remaining -= n;
		}
		logger.debug("Numer of bytes read is " + (result - remaining));

		if (remaining > 0) {
			logger.error("Couldn't read all bytes of command");
			throw new SocketException();
		}
		byte cmdbuffer[] = body.toByteArray();

		KDYCommand command = new KDYCommand();
		command.decode(cmdbuffer, 0);
		logger.info("Received command: " + command.type);
		logger.debug("Command is : " + command);

		return command;
	}

	/**
	 * Process an incoming command. A stop command shuts the connection down;
	 * otherwise a task is created and added to the thread pool.
	 * 
	 * @param command
	 */
	private void processRequest(KDYCommand command) {

		if (command.type.equals(CommandType.KDYSTOP)) {
			if (command.kdyStop.force == true) {
				logger.info("Manage server finished");
				sendStopResult();
				System.exit(0);
			}
			logger.info("Recieved stop message shutting down");
			_keepRun = false;

			_server.shutdownServer();

			sendStopResult();
			socketClose();
			awaitPool();
		} else {
			// create and run the task
			Task task = Task.generateTask(command);

			logger.info("Task " + task._message.task + " to be processed");
			Thread manageThread = new ManageThread(this, task, priority.incrementAndGet());
			_pool.execute(manageThread);
		}
	}

	/**
	 * Send a stop result back to the client that sent the stop, on this connection.
	 */
	private void sendStopResult() {
		KDYStopResult stopResult = new KDYStopResult();

		stopResult.msgid = ManagementErrorIdentifier.SVR_STOP_SUCCESS.toString();

		KDYResult result = new KDYResult();
		result.type = ResultType.KDYSTOPRESULT;
		result.stopResult = stopResult;

		sendResult(result);
	}

	/**
	 * This method allows results to be sent back across the socket. The
	 * KDYResult is encoded into a byte buffer and sent back.
	 * 
	 * @param result
	 *            The result of a task
	 * @return true if the result was written to the output stream. false if an
	 *         error occurs
	 */
	public synchronized boolean sendResult(KDYResult result) {

		if (_socket == null) {
			return false;
		}

		int length;
		byte[] buffer = new byte[10000];
		length = result.encode(buffer, 0);

		try {
			_out.write(buffer, 0, length);
			_out.flush();
		} catch (IOException e) {
			logger.error("", e);
			socketClose();
			return false;
		}

		return true;
	}

	/**
	 * If the socket is connected, then close it.
	 */
	private void socketClose() {
		if (_socket == null) {
			return;
		}
		try {
			_socket.close();
		} catch (IOException e) {
			logger.error("", e);
		}
		_socket = null;
	}

	/**
	 * Shutdown the pool and wait for all tasks to finish.
	 */
	private void awaitPool() {
		_pool.shutdown();
		try {
			_pool.awaitTermination(3600, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			logger.error("Interuption waiting for threads shutdown", e);
		}
	}

	/**
	 * Shutdown all processing and terminat the connection
	 */
	public void shutdown() {
		logger.error("Shutdown of connection " + _socket);
		if (_keepRun) {
			_keepRun = false;
			interrupt();
		}
		return;
	}
}
