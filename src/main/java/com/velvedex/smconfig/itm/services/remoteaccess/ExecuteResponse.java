/*
 * Holds the outcome of a command run through the remote access service: its return code and the
 * captured standard output and standard error text, filled through setters and read back through
 * getters.
 */
package com.velvedex.smconfig.itm.services.remoteaccess;

public class ExecuteResponse {
    private int returnCode;

    private String stdout;

    private String stderr;

    public int getReturnCode() {
        return returnCode;
    }

    public String getStdout() {
        return stdout;
    }

    public void setStdout(String value) {
        stdout = value;
    }

    public void setStderr(String value) {
        stderr = value;
    }

    public String getStderr() {
        return stderr;
    }

    public void setReturnCode(int value) {
        returnCode = value;
    }
}
