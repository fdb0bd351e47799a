package com.velvedex.smconfig.itm.services.remoteaccess;

import com.velvedex.smconfig.itm.core.Arch;
import com.velvedex.smconfig.itm.core.IPAddress;

/***************************************************************************
 * Remote Access / Execution methods that remote systems may implement.
 ***************************************************************************/

public interface IRemoteAccessService {

    /***********************************************************************
     * Setup a command execution channel session.
     * 
     * @param host The host to create the session to.
     * @param credentials User / Password or other set of credentials used to
     *            auth to the host.
     ***********************************************************************/
    public RemoteSessionID remoteLoginSetup(IPAddress host,
      RemoteAccessCredentials credentials) throws RemoteAccessException,
      RemoteAccessAuthenticationFailure;

    /***********************************************************************
     * Execute a command on the remote host via the command execution channel
     * (session).
     ***********************************************************************/
    public ExecuteResponse remoteLoginExecute(RemoteSessionID session,
      String command) throws RemoteAccessException;

    /***********************************************************************
     * Tear down or clean up a command line execution session.
     * 
     * @param session Session identifier.
     ***********************************************************************/
    public void remoteLoginTeardown(RemoteSessionID session);

    /***********************************************************************
     * Copy a file from a host to a remote host via the session that is
     * currently open to that host.
     * 
     * @param session Previously allocated session.
     * @param from Host file path to copy from.
     * @param to Destination of the copied file.
     ***********************************************************************/
    public void remoteLoginCopy(RemoteSessionID session, String from, String to)
      throws RemoteAccessException;

    /***********************************************************************
     * Determine the platform for the remote host in the provided session.
     * 
     * @param session Previously allocated session.
     * @return The platform of the remote host.
     **********************************************************************/
    public Arch determineRemotePlatform(RemoteSessionID session)
      throws RemoteAccessException;

    /***********************************************************************
     * Get a suitable temporary directory on the remote host for the copy
     * operation.
     * 
     * @param session Previously allocated session id.
     **********************************************************************/
    public String getRemoteTempDir(RemoteSessionID session)
      throws RemoteAccessException;

    /***********************************************************************
     * Allocate a temporary directory on the remote host.
     * 
     * @param session The session to use for this operation.
     **********************************************************************/
    public String createRemoteTempDir(RemoteSessionID session)
      throws RemoteAccessException;

    /***********************************************************************
     * Set the remote directory to the provided path.
     * 
     * @param session The session to use for this operation.
     **********************************************************************/
    public void setRemoteDir(RemoteSessionID session, String path)
      throws RemoteAccessException;

    /***********************************************************************
     * Returns true if a file on the remote system exists, otherwise returns
     * false.
     **********************************************************************/
    public boolean remotePathExists(RemoteSessionID session, String path)
      throws RemoteAccessException;

    /***********************************************************************
     * Delete a file or set of files over remote.
     **********************************************************************/
    public void remoteLoginDelete(RemoteSessionID session, String path,
      boolean recurse, boolean force) throws RemoteAccessException;
}
