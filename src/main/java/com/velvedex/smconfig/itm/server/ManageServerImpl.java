/*
 * Runs a listening server that accepts management connections, passes task results to the newest
 * connection and stops once it has been idle long enough. run() binds (with retries), then loops
 * on accept() with a short timeout so it can check isTimeout() when no connection is open.
 * waitExistingTask() and taskFinished() keep tasks for the same address in turn by priority and
 * record when the last task ended. Results that cannot be delivered are kept and replayed to the
 * next connection. All shared state is guarded by this object's monitor.
 */
package com.velvedex.smconfig.itm.server;

import com.ibm.tivoli.encoding.kdyman.KDYResult;
import com.ibm.tivoli.encoding.kdyman.ResultType;
import com.velvedex.smconfig.itm.task.InitValues;
import com.velvedex.smconfig.itm.task.ManagementException;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ManageServerImpl implements IManageServer {
  private static final Log logger = LogFactory.getLog(ManageServerImpl.class);

  private ServerSocket _socket = null;
  private InetSocketAddress _listenpoint = null;
  /**
   * Insertion order is kept, so the last element iterated is the most recently accepted
   * connection, which sendResult relies on.
   */
  private Set<ManageServerConnection> _connections =
      new LinkedHashSet<ManageServerConnection>();
  private List<KDYResult> _oldTaskResults = new ArrayList<KDYResult>();
  /**
   * Set to -1 while any task is registered; otherwise it holds the time the last task finished, or
   * the construction time, and isTimeout measures idleness from it.
   */
  private long _noTaskTime = System.currentTimeMillis();
  /**
   * Maps each address to the priorities of its pending tasks; a lower value is served first
   * because it sorts first.
   */
  private Map<String, SortedSet<Long>> _taskAddresses =
      new HashMap<String, SortedSet<Long>>();

  /**
   * In milliseconds: accept() and each client socket wake after 10 seconds so the idle check can
   * run.
   */
  private static final int SOCK_CHECK = 10000;

  public ManageServerImpl(ServerSocket socket) throws UnknownHostException {
    _socket = socket;
  }

  /**
   * Resolves the local host with java.net.preferIPv4Stack forced to true, then in finally restores
   * the earlier value, or clears it if none was set, leaving the JVM-wide property as it was
   * found.
   */
  public ManageServerImpl() throws UnknownHostException, ManagementException {
    InetAddress hostname;
    String ipv4 = "java.net.preferIPv4Stack";
    String orig4flag = null;

    try {
      orig4flag = System.getProperty(ipv4);
      logger.info("Orig IPV4 flag " + orig4flag);
      System.setProperty(ipv4, "true");
      hostname = InetAddress.getLocalHost();
      // A port value that is not a number surfaces as NumberFormatException and is rethrown to the
      // caller.
      int port=InitValues.getInstance().getConfigInteger("KDY_MANAGE_PORT").intValue();
      _listenpoint = new InetSocketAddress(hostname, port);
    } catch (UnknownHostException e) {
      logger.error("Failed to find local address to " + _listenpoint, e);
      throw e;
    }  catch (NumberFormatException e) {
        logger.error("Failed to find local address to " + _listenpoint, e);
        throw e;
    }finally {
      if (orig4flag == null) {
        System.clearProperty(ipv4);
        logger.info("Clear IPV4 Property");
      } else {
        System.setProperty(ipv4, orig4flag);
        logger.info("Restore IPV4 Property to " + orig4flag);
      }
    }
  }

  public IManageServer.ServerResult run() {
    // A socket passed to the constructor is used as given; binding happens only for the
    // no-argument form.
    if (_socket == null) {
      int cnt = 0;
      // Up to 10 attempts with a 10-second pause between them, so binding gives up after about 100
      // seconds.
      while (cnt < 10) {
        try {
          // This value is only logged here; the actual idle limit is read in isTimeout.
          int timeout=InitValues.getInstance().getConfigInteger("KDY_MANAGE_TIMEOUT").intValue();
          logger.info("Server timeout is " + (timeout / 1000) + " seconds");
          _socket = new ServerSocket();
          _socket.setReuseAddress(false);
          _socket.setSoTimeout(SOCK_CHECK);
          _socket.bind(_listenpoint);
          logger.info("Manage server started listening on " + _listenpoint);
          break;
        } catch (Exception e) {
          logger.info("Failed to bind to " + _listenpoint + " try again");
          try {
            if (_socket != null)
              _socket.close();
          } catch (Exception ignore) {
          }
          try {
            Thread.sleep(10000);
          } catch (InterruptedException ignore) {
          }
          _socket = null;
          cnt++;
        }
      }
      if (_socket == null) {
        logger.error("Timed out binding to " + _listenpoint);
        return IManageServer.ServerResult.BIND_PORT_FAILURE;
      }
    }

    try {
      while (true) {
        ManageServerConnection connection = null;
        Socket s = null;
        try {
          // Blocks for at most SOCK_CHECK ms; the timeout branch is the only place the idle exit
          // can happen.
          s = _socket.accept();
        } catch (SocketTimeoutException e) {
          synchronized (this) {
            if (_connections.size() == 0) {
              logger.debug("No active connections to server");
              // The server stops only when no connection is open and isTimeout reports enough idle
              // time.
              if (isTimeout()) {
                logger.info("Timeout so exit server");
                _socket.close();
                break;
              } else {
                logger.debug("No active connections waiting for timeout");
              }
            } else {
              logger.debug("Active connections so continuing");
            }
          }
          continue;
        }

        synchronized (this) {
          logger.info("New connection from " + s);
          s.setSoLinger(false, 0);
          s.setSoTimeout(SOCK_CHECK);
          connection = new ManageServerConnection(s, this);
          try {
            connection.initialize();
          } catch (Exception e) {
            logger.error("Failed to initialize connection " + _listenpoint, e);
            s.close();
            continue;
          }
          // Task results stored while no connection was open are replayed to the new connection
          // before it starts; those it could not take stay stored.
          List<KDYResult> unsent = new ArrayList<KDYResult>();
          for (KDYResult r : _oldTaskResults) {
            logger.info("Sending old result of task for host " +
                        r.taskResult.address + " result " + r.taskResult.msgid);
            if (!connection.sendResult(r))
              unsent.add(r);
          }
          _oldTaskResults = unsent;
          // Replay finishes before start() and before the connection joins the set, so sendResult
          // cannot pick this connection while the replay is still running.
          connection.start();
          _connections.add(connection);
        }
      }
    } catch (Exception e) {
      logger.error("Connection error", e);
      try {
        _socket.close();
      } catch (Exception e1) {
        logger.error("", e1);
      }
    }
    logger.info("Manage server finished listening on " + _listenpoint);
    return IManageServer.ServerResult.SUCCESS;
  }

  public synchronized void removeConnection(ManageServerConnection connection) {
    _connections.remove(connection);
  }

  /**
   * Asks every open connection to shut down and, if no task is pending, moves the idle start back
   * by one timeout so the next isTimeout check passes; for example, with a timeout of 600000 ms
   * and _noTaskTime = T, it becomes T − 600000, so now − that is at least 600000.
   */
  public synchronized void shutdownServer() {
    Iterator<ManageServerConnection> it = _connections.iterator();

    while (it.hasNext()) {
      ManageServerConnection con = it.next();
      con.shutdown();
    }
    if (_taskAddresses.size() == 0) {
      long timeout = InitValues.getInstance().getConfigInteger("KDY_MANAGE_TIMEOUT").intValue();
      _noTaskTime -= timeout;
    }
  }

  public synchronized boolean isTimeout() {
    // -1 means tasks are pending, so the server never times out during work.
    if (_noTaskTime == -1) {
      return false;
    }
    long now = System.currentTimeMillis();
    long nosecs = now -_noTaskTime;
    long timeout = InitValues.getInstance().getConfigInteger("KDY_MANAGE_TIMEOUT").intValue();

    logger.info((nosecs / 1000) + " seconds since activity");
    if (nosecs >= (timeout)) {
      return true;
    }
    return false;
  }

  /**
   * The first caller for an address registers it and returns at once; later callers add their
   * priority and wait until taskFinished wakes them and theirs is the lowest in the set. Example:
   * 5 is running, 3 and 7 arrive giving {3,5,7}; when 5 finishes the set is {3,7} and the caller
   * with 3 proceeds.
   */
  public synchronized void waitExistingTask(String address, Long priority) throws
      Exception {
    logger.debug("Starting task for address " + address + ", priority " +
                 priority);
    if (_taskAddresses.containsKey(address)) {
      SortedSet<Long> prios = _taskAddresses.get(address);
      prios.add(priority);
      while (true) {
        logger.debug("Existing task for address " + address +
                     " so sleeping, priority " + priority);
        wait();
        Long t = prios.first();
        if (priority == t) {
          break;
        }
      }
      logger.debug("Wake up for address " + address + ", priority " + priority);
    } else {
      SortedSet<Long> prios = new TreeSet<Long>();
      prios.add(priority);
      _taskAddresses.put(address, prios);
    }
    _noTaskTime = -1;
  }

  /**
   * Expects the address to have been registered by waitExistingTask. The last entry removes the
   * whole address, and notifyAll lets every waiter recheck whether its priority is now first.
   */
  public synchronized void taskFinished(String address, Long priority) {
    logger.debug("A task has finished address " + address + ", priority " +
                 priority);
    SortedSet<Long> prios = _taskAddresses.get(address);
    if (prios.size() == 1) {
      _taskAddresses.remove(address);
    } else {
      prios.remove(priority);
    }
    if (_taskAddresses.size() == 0) {
      _noTaskTime = System.currentTimeMillis();
    }
    notifyAll();
  }

  public synchronized void sendResult(KDYResult result) {
    ManageServerConnection con = null;
    Iterator<ManageServerConnection> it = _connections.iterator();

    // Walks to the end so that con is the newest connection; older connections never receive
    // results here.
    while (it.hasNext()) {
      con = it.next();
    }
    if (con == null) {
      // Only task results are kept for later replay; other result types are dropped when no
      // connection can take them.
      if (result.type.equals(ResultType.KDYTASKRESULT)) {
        logger.info("No connection, storing result of task for host " +
                    result.taskResult.address + " result " +
                    result.taskResult.msgid);
        _oldTaskResults.add(result);
      }
    } else {
      if (con.sendResult(result)) {
        if (result.type.equals(ResultType.KDYTASKRESULT)) {
          logger.info("Sent result of task for host " +
                      result.taskResult.address + " result " +
                      result.taskResult.msgid);
        } else {
          logger.info("Sent result of command " + result.type);
        }
      } else if (result.type.equals(ResultType.KDYTASKRESULT)) {
        logger.info("No connection, storing result of task for host " +
                    result.taskResult.address + " result " +
                    result.taskResult.msgid);
        _oldTaskResults.add(result);
      }
    }
  }
}
