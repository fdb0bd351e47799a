package com.velvedex.smconfig.itm.server;

import com.ibm.tivoli.encoding.kdyman.KDYResult;

/**
 * The interface for the Manage Server.
 * 
 * The manage server is responsible for forwarding requests to appropriate tasks
 * and managing connections.
 */
public interface IManageServer {

	/**
	 * This result is sent to the user. This enum explains the result
	 */
	enum ServerResult {
		/**
		 * The binding to port failed.
		 */
		BIND_PORT_FAILURE,

		/**
		 * The server has finished successfully.
		 */
		SUCCESS
	};

	/**
	 * Runs the server until it has been shut down.
	 * 
	 * @return - a server result explaining what happened during the run.
	 */
	ServerResult run();

	/**
	 * Removes a connection, this will terminate the connection.
	 * 
	 * @param connection - the connect to remove
	 */
	void removeConnection(ManageServerConnection connection);

	/**
	 * For updating the server status to shutdown, to avoid new connection
	 */
	public void shutdownServer();

	/**
	 * Wait for the existing task that operate on the same endpoint.
	 * @param address - endpoint address string.
	 * @param priority - task priority.
	 * @throws Exception
	 */
	public void waitExistingTask(String address, Long priority) throws Exception ;

	/**
	 * @param address - endpoint address string.
	 * @param priority - task priority.
	 */
	void taskFinished(String address, Long priority);

	/**
     * get server timeout for connection.
	 * @return true if timeout.
	 */
	public boolean isTimeout();

	/**
	 * Send the KDYResult back to the client, it writes KDYResult onto the socket.
	 * @param result - the KDYResult.
	 */
	void sendResult(KDYResult result);

}
