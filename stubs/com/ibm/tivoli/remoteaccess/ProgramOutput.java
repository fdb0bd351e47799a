/*
 * Stand-in for the remote execution library's command result: see RemoteAccess.
 */
package com.ibm.tivoli.remoteaccess;

public class ProgramOutput {

    private final int _returnCode;
    private final String _stdout;
    private final String _stderr;

    public ProgramOutput(int returnCode, String stdout, String stderr) {
        _returnCode = returnCode;
        _stdout = stdout;
        _stderr = stderr;
    }

    public int getReturnCode() {
        return _returnCode;
    }

    public String getStdout() {
        return _stdout;
    }

    public String getStderr() {
        return _stderr;
    }
}
