/*
 * Holds the login data that RXARemoteAccessImpl reads when it opens a connection: the protocol
 * choice, user name, password, optional SSH key file and passphrase, port, and options carrying
 * the timeouts. Unset fields keep defaults that the setup code treats as "not chosen".
 */
package com.velvedex.smconfig.itm.services.remoteaccess;

public class RemoteAccessCredentials {
    /**
     * Defaulting to ANY makes remoteLoginSetup offer SSH, Windows, RSH and REXEC to the protocol
     * selector.
     */
    private RemoteAccessProtocol _protocol = RemoteAccessProtocol.ANY;
    private String _username;
    private String _password;
    private String _keyPass;
    /**
     * getSSHSession uses the key file only when options are set and the path is non-empty;
     * otherwise it logs in with the password.
     */
    private String _keyFile;
    /**
     * -1 keeps each protocol's own port, because setup calls setPortNumber only for values of 0 or
     * more.
     */
    private int _port = -1;
    private RemoteAccessOptions _options;

    public RemoteAccessCredentials() {}

    public RemoteAccessCredentials(RemoteAccessProtocol protocol, String username, String password, RemoteAccessOptions options) {
        _protocol = protocol;
        _username = username;
        _password = password;
        _options = options;
    }

    public RemoteAccessProtocol getProtocol() {
        return _protocol;
    }

    public void setProtocol(RemoteAccessProtocol protocol) {
        _protocol = protocol;
    }

    public String getUsername() {
        return _username;
    }

    public void setUsername(String username) {
        _username = username;
    }

    public String getPassword() {
        return _password;
    }

    public void setPassword(String password) {
        _password = password;
    }
    
    public void setPort(int port) {
    	_port = port;
    }
    
    public int getPort() {
    	return _port;
    }

    public RemoteAccessOptions getOptions() {
        return _options;
    }

    public void setOptions(RemoteAccessOptions myOptions) {
        _options = myOptions;
    }

	public String getKeyPass() {
		return _keyPass;
	}

	public void setKeyPass(String keyPass) {
		_keyPass = keyPass;
	}

	public String getKeyFile() {
		return _keyFile;
	}

	public void setKeyFile(String keyFile) {
		_keyFile = keyFile;
	}
}
