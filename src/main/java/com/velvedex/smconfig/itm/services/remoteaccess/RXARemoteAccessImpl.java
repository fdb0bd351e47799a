package com.velvedex.smconfig.itm.services.remoteaccess;

import com.ibm.tivoli.remoteaccess.OSInfo;
import com.ibm.tivoli.remoteaccess.OSResourceType;
import com.ibm.tivoli.remoteaccess.ProgramOutput;
import com.ibm.tivoli.remoteaccess.ProtocolSelector;
import com.ibm.tivoli.remoteaccess.REXECProtocol;
import com.ibm.tivoli.remoteaccess.RSHProtocol;
import com.ibm.tivoli.remoteaccess.RemoteAccess;
import com.ibm.tivoli.remoteaccess.RemoteAccessAuthException;
import com.ibm.tivoli.remoteaccess.SSHProtocol;
import com.ibm.tivoli.remoteaccess.UNIXProtocol;
import com.ibm.tivoli.remoteaccess.WindowsProtocol;
import com.velvedex.smconfig.itm.core.Arch;
import com.velvedex.smconfig.itm.core.IPAddress;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Tracks open remote sessions by RemoteSessionID. Every operation except setup and teardown
 * rejects a null or unknown id with RemoteAccessException.
 */
public class RXARemoteAccessImpl implements IRemoteAccessService {

	private static final Log logger = LogFactory.getLog(RXARemoteAccessImpl.class);
	
	/**
	 * Timeouts are in seconds and are multiplied by 1000 before reaching the library, which takes
	 * milliseconds. For example, 600 * 1000 = 600000 ms.
	 */
	private static final int DEFAULT_CONNECT_TIMEOUT = 300;
	private static final int DEFAULT_EXECUTE_TIMEOUT = 600;

	/**
	 * A concurrent map lets sessions be added, used and removed from different threads.
	 */
	private Map<RemoteSessionID, RemoteAccessSession> _sessionMap = new ConcurrentHashMap<RemoteSessionID, RemoteAccessSession>();

	/**
	 * Session numbers start at 1 and are drawn only after a connection has succeeded.
	 */
	private AtomicInteger _nextSession = new AtomicInteger(1);

    public RXARemoteAccessImpl() {
    }

    
	/**
	 * Copies a local file to the remote host. One retry follows after 5 seconds, and a second
	 * failure becomes RemoteAccessException.
	 */
	public void remoteLoginCopy(RemoteSessionID session, String srcPath, String destPath) throws RemoteAccessException {
		RemoteAccessSession s = (session == null) ? null : _sessionMap.get(session);
		if (s == null)
			throw new RemoteAccessException("Unknown session id: " + session);

		RemoteAccess remote = s.getRemote();
		int timeout;
		int iRetry = 0;
		
		//
		// Retrieve timeout value
		//
		if(s.getOptions() == null)
			timeout = DEFAULT_EXECUTE_TIMEOUT * 1000;
		else
			timeout = s.getOptions().getTimeout(DEFAULT_EXECUTE_TIMEOUT) * 1000; //Timeout is retrieve in seconds we need to convert to ms

		// The session always holds options, so with no TIMEOUT entry the timeout falls back to
		// 600000 ms.
		try {
			logger.debug("Copying " + srcPath + " to " + remote.getHostname() + ":" + destPath + " with timeout " + timeout);
			remote.putFile(srcPath, destPath, timeout);
		}
		catch (Exception e1) {
			//retrying this command
			logger.error("Initial failure try again srcpath " + srcPath + " dest path " + destPath, e1);
			try {
				// An interrupt during this pause also ends in "putfile failed!".
				Thread.sleep(5000);
				remote.putFile(srcPath, destPath, timeout);
			} catch (Exception e) {
				throw new RemoteAccessException("putfile failed!", e);
			}
		}
		
	
	}

	/**
	 * A nonzero return code is reported in the response, not thrown. Only a failure to run the
	 * command raises RemoteAccessException.
	 */
	public ExecuteResponse remoteLoginExecute(RemoteSessionID session, String cmd) throws RemoteAccessException {
		RemoteAccessSession s = (session == null) ? null : _sessionMap.get(session);
		if (s == null)
			throw new RemoteAccessException("Unknown session id: " + session);

		RemoteAccess remote = s.getRemote();
		ExecuteResponse rv;
		int timeout;

		try {
			logger.debug("Executing cmd: " + cmd + " on " + remote.getHostname());
			if (remote instanceof WindowsProtocol) {
				WindowsProtocol wremote = (WindowsProtocol) remote;
				if(s.getOptions() == null)
					timeout = DEFAULT_EXECUTE_TIMEOUT * 1000;
				else
					timeout = s.getOptions().getTimeout(DEFAULT_EXECUTE_TIMEOUT) * 1000; //Timeout is retrieve in seconds we need to convert to ms
				ProgramOutput progout = wremote.run(cmd, null, timeout, true, false);
				rv = new ExecuteResponse();
				rv.setReturnCode(progout.getReturnCode());
				rv.setStdout(progout.getStdout());
				rv.setStderr(progout.getStderr());
			} else {
				//We need this branch to handle UNIX platforms
				if(s.getOptions() == null)
					timeout = DEFAULT_EXECUTE_TIMEOUT * 1000;
				else
					timeout = s.getOptions().getTimeout(DEFAULT_EXECUTE_TIMEOUT) * 1000;
				
				// Non-Windows protocols use the generic two-argument run.
				ProgramOutput progout = remote.run(cmd, timeout); 

				rv = new ExecuteResponse();
				rv.setReturnCode(progout.getReturnCode());
				rv.setStdout(progout.getStdout());
				rv.setStderr(progout.getStderr());
			}
		} catch(Exception e) {
			throw new RemoteAccessException("exec failed: '" + cmd + "'", e);
		}

		return rv;
	}

	/**
	 * Builds the protocol named in the credentials, opens it and records a new session.
	 * Authentication failures map to RemoteAccessAuthenticationFailure and everything else to
	 * RemoteAccessException.
	 */
	public RemoteSessionID remoteLoginSetup(IPAddress host, RemoteAccessCredentials creds) throws RemoteAccessException, RemoteAccessAuthenticationFailure 
	{
		RemoteAccess remote = null;
		// Used only in log messages.
		String protocolName = "NOT FOUND";
		
		//
		// No we need to determine what type to use 
		//
		if (creds.getProtocol() == RemoteAccessProtocol.REXEC) {
			//Create a REXEC connection
			remote = new REXECProtocol(creds.getUsername(), creds.getPassword().getBytes());
			protocolName = "REXEC";
		} else if (creds.getProtocol() == RemoteAccessProtocol.RSH) {
			//Creates a RSH connection	
			remote = new RSHProtocol(creds.getUsername(), creds.getPassword());
			protocolName = "RSH";
		} else if (creds.getProtocol() == RemoteAccessProtocol.SSH) {
			//Creates a SSH connection	
			remote = getSSHSession(creds);
			protocolName = "SSH";
		} else if (creds.getProtocol() == RemoteAccessProtocol.SMB) {
			//Creates a SMB connection	
			remote = new WindowsProtocol(creds.getUsername(), creds.getPassword().getBytes());
			protocolName = "SMB";
		}
		
		try {
			String hostname = host.toString();
			// Under ANY, the port applies to ssh, rexec and rsh but not to the Windows protocol,
			// and no connect timeout is set here.
			if (creds.getProtocol() == RemoteAccessProtocol.ANY) {
				//Offer every protocol and let the selector pick one that works
				protocolName = "ANY";
				SSHProtocol ssh = getSSHSession(creds);

				if(creds.getPort() >= 0)
					ssh.setPortNumber(creds.getPort());

				REXECProtocol rexec = new REXECProtocol(creds.getUsername(), creds.getPassword().getBytes());
				if(creds.getPort() >= 0)
					rexec.setPortNumber(creds.getPort());

				WindowsProtocol windows = new WindowsProtocol(creds.getUsername(), creds.getPassword().getBytes());

				RSHProtocol rsh = new RSHProtocol(creds.getUsername(), creds.getPassword());
				if(creds.getPort() >= 0)
					rsh.setPortNumber(creds.getPort());
				 
				RemoteAccess[] remotes = {ssh, windows, rsh, rexec};

				remote = ProtocolSelector.selectProtocol(hostname, remotes);
			} else if (remote instanceof UNIXProtocol){
				//Remote is a UNIX type protocol see if we need to look at a specific port number
				UNIXProtocol tmpRemote = null;
				// A fresh instance of the same protocol is built so the port and connect timeout
				// can be set before it goes to ProtocolSelector. The instance created above only
				// decides this branch.
				if (creds.getProtocol() == RemoteAccessProtocol.SSH) {
					//Creates a SSH connection	
					tmpRemote = getSSHSession(creds);
				} else if (creds.getProtocol() == RemoteAccessProtocol.REXEC) {
					//Create a REXEC connection
					tmpRemote = new REXECProtocol(creds.getUsername(), creds.getPassword().getBytes());
				} else if (creds.getProtocol() == RemoteAccessProtocol.RSH) {
					//Creates a RSH connection	
					tmpRemote = new RSHProtocol(creds.getUsername(), creds.getPassword());
				}
				if(tmpRemote != null) {		
					logger.debug("The port number for host [" + hostname + "] of protocol [" + protocolName + "] is [" + creds.getPort() + "]");
					// Port -1, the default, leaves the protocol's own port in place.
					if(creds.getPort() >= 0)
						tmpRemote.setPortNumber(creds.getPort());
					
					if(creds.getOptions() != null) {
						//We need to set a timeout
						//This is in milliseconds this needs to be changed from retrieval in seconds to ms
						tmpRemote.setTimeout(creds.getOptions().getConnectTimeout(DEFAULT_CONNECT_TIMEOUT) * 1000);
					} else {
						tmpRemote.setTimeout(DEFAULT_CONNECT_TIMEOUT * 1000);
					}
					
					RemoteAccess[] remotes = {tmpRemote};
					remote = ProtocolSelector.selectProtocol(hostname, remotes);
				} else if(remote != null) { 
					//Open the session directly on the protocol created above
					logger.debug("Use begin session for host [" + hostname + "] of protocol [" + protocolName + "] of [" + creds.getPort() + "]");
					if(creds.getOptions() != null) {
						//We need to set a timeout
						//This is in milliseconds this needs to be changed from retrieval in seconds to ms
						remote.setTimeout(creds.getOptions().getConnectTimeout(DEFAULT_CONNECT_TIMEOUT) * 1000);
					} else {
						remote.setTimeout(DEFAULT_CONNECT_TIMEOUT * 1000);
					}
					remote.beginSession(hostname);
				}
			} else {
				//Set the connect timeout and open the session directly
				if(creds.getOptions() != null) {
					//We need to set a timeout
					//This is in milliseconds this needs to be changed from retrieval in seconds to ms
					remote.setTimeout(creds.getOptions().getConnectTimeout(DEFAULT_CONNECT_TIMEOUT) * 1000);
				} else {
					remote.setTimeout(DEFAULT_CONNECT_TIMEOUT * 1000);
				}
				// SMB sessions are opened here, and the credentials' port is not applied to them.
				remote.beginSession(hostname);
			}

			// Stops a null connection from being recorded as a session.
			if (remote == null)
				throw new RemoteAccessException("Failed to establish conneciton to remote host.");

			RemoteSessionID id = new RemoteSessionID(getNextSessionNumber());

			RemoteAccessSession s = new RemoteAccessSession(id, remote, creds.getOptions());

			_sessionMap.put(id, s);

			return id;
		} catch(RemoteAccessAuthException e) {
			throw new RemoteAccessAuthenticationFailure();
		} catch(Exception e) {
			throw new RemoteAccessException("Remote login setup failed!", e);
		}
	}
	
	/**
	 * The key file is considered only when options are set. Otherwise, or when the key file is
	 * null or empty, password authentication is used. A null key passphrase is passed on as null.
	 */
	public  SSHProtocol getSSHSession(RemoteAccessCredentials remoteAccessCredentials)
	{
	        SSHProtocol sshProtocol = null;

	  	if(remoteAccessCredentials.getOptions()== null)
		{
			sshProtocol = new SSHProtocol(remoteAccessCredentials.getUsername(),  remoteAccessCredentials.getPassword().getBytes());
		} 
		else if ( remoteAccessCredentials.getKeyFile() != null &&  remoteAccessCredentials.getKeyFile().length() != 0)
		{
			String keyPass = remoteAccessCredentials.getKeyPass();
			File file = new File(remoteAccessCredentials.getKeyFile() );
			byte[] passPhrase = null;
			if(keyPass!=null)
			{
				passPhrase = keyPass.getBytes();
			}
			sshProtocol = new SSHProtocol(file, remoteAccessCredentials.getUsername(), (passPhrase));
		} 
		else 
		{
			sshProtocol = new SSHProtocol(remoteAccessCredentials.getUsername(),  remoteAccessCredentials.getPassword().getBytes());
		}

		return sshProtocol;

	}
	

	/**
	 * A null or unknown id is a no-op. endSession runs before removal, so if it throws, the entry
	 * stays in the map.
	 */
	public void remoteLoginTeardown(RemoteSessionID session) {
		RemoteAccessSession s = (session == null) ? null : _sessionMap.get(session);
		if (s == null)
			return; //Throwing execption not valid we should just return.

		RemoteAccess remote = s.getRemote();

		remote.endSession();
		_sessionMap.remove(session);
	}

	/**
	 * Maps the reported OS type to an Arch. HP-UX, Linux and Solaris run uname to tell the CPU
	 * apart, and anything unmatched is UNKNOWN.
	 */
	public Arch determineRemotePlatform(RemoteSessionID session) throws RemoteAccessException {
		RemoteAccessSession s = (session == null) ? null : _sessionMap.get(session);
		if (s == null)
			throw new RemoteAccessException("Unknown session id: " + session);

		RemoteAccess remote = s.getRemote();

		OSInfo info;

		try {
			info = remote.getOS();
		} catch(Exception e) {
			throw new RemoteAccessException("Failed to determine remote OS", e);
		}

		OSResourceType ort = info.getOSResourceType();

		try {
			if(ort == OSResourceType.HPUX) {
				//Determine if this is an IA64 or PARISC
				if(remote.run("uname -m").getStdout().indexOf("ia64") != -1)
					return Arch.HPUX_IA64;

				return Arch.HPUX_PARISC;
			}

			if(ort == OSResourceType.IBMAIX)
				return Arch.AIX;

			if(ort == OSResourceType.MicrosoftWindows ||
		        	 ort == OSResourceType.MicrosoftWindows2000 ||
		        	 ort == OSResourceType.MicrosoftWindows2003 ||
		        	 ort == OSResourceType.MicrosoftWindowsNT ||
		        	 ort == OSResourceType.MicrosoftWindowsVista ||
		        	 ort == OSResourceType.MicrosoftWindows2008 ||
                     ort == OSResourceType.MicrosoftWindows2008R2 ||
                     ort == OSResourceType.MicrosoftWindows7 ||
		        	 ort == OSResourceType.MicrosoftWindowsXP)
				return Arch.WINNT;

			if(ort == OSResourceType.OtherLinux ||
					   ort == OSResourceType.RedHatLinux ||
					   ort == OSResourceType.SUSELinux) {
				// "ppc" is checked before "x86_64". Any other output, including an empty one,
				// gives LINUX_X86.
				ProgramOutput out = remote.run("uname -i"); //ppc,i386,x86_64
				if(out.getStdout().indexOf("ppc") != -1)
					return Arch.LINUX_PPC; 

				if(out.getStdout().indexOf("x86_64") != -1)
					return Arch.LINUX_X86_64;

				return Arch.LINUX_X86;
			}

			if(ort == OSResourceType.SunSolaris) {
				// Any output without "sparc" gives SOLARIS_X86.
				ProgramOutput out = remote.run("uname -p"); //i386, sparc
				if(out.getStdout().indexOf("sparc") != -1)
					return Arch.SOLARIS_SPARC;

				return Arch.SOLARIS_X86;
			}

			if(info.getFreeformOSName().startsWith("OSF"))
				return Arch.TRU64;

		} catch(Exception e) {
			throw new RemoteAccessException("Failed to determine remote OS", e);
		}

		return Arch.UNKNOWN;
	}

	
	public String getRemoteTempDir(RemoteSessionID session) throws RemoteAccessException {
		RemoteAccessSession s = (session == null) ? null : _sessionMap.get(session);
		if (s == null)
			throw new RemoteAccessException("Unknown session id: " + session);

		RemoteAccess remote = s.getRemote();

		
		try {
			// Backslashes become forward slashes, so C:\TEMP is returned as C:/TEMP.
			return remote.getTempDir().replace('\\', '/');
		} catch(Exception e) {
			throw new RemoteAccessException("Failed to get temp dir", e); 
		}
	}
	
	/**
	 * Changes the remote working directory, retrying once after 5 seconds.
	 */
	public void setRemoteDir(RemoteSessionID session, String path) throws RemoteAccessException {
		RemoteAccessSession s = (session == null) ? null : _sessionMap.get(session);
		if (s == null)
			throw new RemoteAccessException("Unknown session id: " + session);

		RemoteAccess remote = s.getRemote();

		try {
			remote.setCurrentDirectory(path);
		} catch (Exception e) {
			logger.error("Initial failure try again path " + path, e);
			try {
				Thread.sleep(5000);
				remote.setCurrentDirectory(path);
			} catch (Exception e1) {
				throw new RemoteAccessException("Failed to get temp dir", e1); 
			}
		}
	}
	
	
	/**
	 * Simple check to see if a file/path exists
	 */
	public boolean remotePathExists(RemoteSessionID session, String remoteFile) throws RemoteAccessException
	{
		RemoteAccessSession s = (session == null) ? null : _sessionMap.get(session);
		if (s == null)
			throw new RemoteAccessException("Unknown session id: " + session);

		RemoteAccess remote = s.getRemote();
		
		
		
		
		// A failed check is retried once after 5 seconds before being reported.
		try {
			return remote.exists(remoteFile);
		} catch (Exception e) {
			logger.error("Initial failure try again path " + remoteFile, e);
			try {
				Thread.sleep(5000);
				return remote.exists(remoteFile);
			} catch (Exception e1) {
				throw new RemoteAccessException("Failed to check remote path", e1); 
			}
		}
		
	}

	
	/** 
	 * Deletes a remote file without sanity checks.
	 * A FileNotFoundException is only logged as a warning; other failures are rethrown.
	 */
	public void remoteLoginDelete(RemoteSessionID session, String destFile, boolean rec, boolean ignoreError) throws RemoteAccessException {
		RemoteAccessSession s = (session == null) ? null : _sessionMap.get(session);
		if (s == null)
			throw new RemoteAccessException("Unknown session id: " + session);

		RemoteAccess remote = s.getRemote();

		
		// A missing file is only logged. Other failures are rethrown with the host and path.
		try {
			logger.debug("Deleting file " + remote.getHostname() + ":" + destFile);
			remote.rm(destFile, rec, ignoreError);
		} catch(FileNotFoundException e) {
			logger.warn("File not found: " + remote.getHostname() + ":" + destFile);
		} catch(Exception ee) {
			throw new RemoteAccessException("Deleting file " + remote.getHostname() + ":" + destFile + " failed." , ee);
		}		
		
	
	}
	
	/**
	 * Returns the value before incrementing, so the first call gives 1.
	 */
	private synchronized int getNextSessionNumber() {
		//Next session is atomic but we do not atomicly update session id
		//and next session together, thus we retrieve the current session
		//number before that session is incremented.
		return _nextSession.getAndIncrement();
	}

	
	/**
	 * Returns the temp directory plus ~KDYINST, e.g. /tmp/ becomes /tmp/~KDYINST and C:\TEMP
	 * becomes C:/TEMP/~KDYINST. The path is returned even if creating it failed.
	 */
	public String createRemoteTempDir(RemoteSessionID sessionID) throws RemoteAccessException {
		RemoteAccessSession s = (sessionID == null) ? null : _sessionMap.get(sessionID);
		if (s == null)
			throw new RemoteAccessException("Unknown session id: " + sessionID);

		RemoteAccess remote = s.getRemote();
		String remoteTempDir = "";
		
		
		
		
		//
		// Get the location of the temp dir on the remote machine
		// Windows wont have a slash at the end but UNIX will. Try to get windows
		// to come in as UNIX.
		//
		try {
			remoteTempDir = remote.getTempDir().replace('\\', '/');
			
			if(!(remoteTempDir.endsWith("\\") || remoteTempDir.endsWith("/"))) {
				remoteTempDir = remoteTempDir + "/~KDYINST";
			} else
				remoteTempDir = remoteTempDir + "~KDYINST";
		} catch (Exception e) {
			logger.error("Initial failure try again " + remoteTempDir, e);
			try {
				Thread.sleep(5000);
				remoteTempDir = remote.getTempDir().replace('\\', '/');
				
				if(!(remoteTempDir.endsWith("\\") || remoteTempDir.endsWith("/"))) {
					remoteTempDir = remoteTempDir + "/~KDYINST";
				} else
					remoteTempDir = remoteTempDir + "~KDYINST";
			} catch (Exception e1) {
				throw new RemoteAccessException("Create Temp Dir ", e1);
			}
		}
		
		
		//
		// Create the temp dir on the remote machine
		//
		createRecursiveRemoteDir(remote, remoteTempDir);
		
		return remoteTempDir;

	}
	
	
	
	/**
	 * Recursively creates a directory, parents first.
	 * Failures are only logged.
	 **/
	protected String createRecursiveRemoteDir(RemoteAccess remote, String path)
	{
		
		// Returns path when it already exists. Otherwise it returns the parent's result, e.g. the
		// existing /tmp after creating /tmp/~KDYINST, or null if a failure occurs first.
		String localPath = null;
		
		
		try
		{
			//
			// See if this directory exists.
			//
			if(remote.exists(path))
			{
				localPath = path;
				return localPath;
			}

			
			//
			// Otherwise create the parent directory first then construct this file, if a parent directory
			// is returned
			//
			File f = new File(path);
			// The parent comes from local java.io.File rules, so separators follow the local
			// platform. Recursion stops at the first existing ancestor.
			String parentPath = f.getParent();
			if(parentPath == null)
			{
				logger.error(path);
				// Reaching a root that does not exist ends the attempt, and the exception is
				// logged below.
				throw new IOException();
			
			}
			localPath = createRecursiveRemoteDir(remote, parentPath);
			
			remote.mkDir(path);
			// Mode 755 lets only the owner write to each created level; others may read and enter it.
			remote.chmod(path,"755");
			
	
		} 
		catch (Exception e1)
		{
			logger.debug("", e1);
		}
		
		
		return localPath;
	}
	
}
