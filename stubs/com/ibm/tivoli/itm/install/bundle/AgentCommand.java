/*
 * Stand-in for the agent depot's bundle command: a type, a command line with tags such as
 * |DEPLOYDIR|, |PARAMS| and |BINDIR|, and what to do when it fails.
 */
package com.ibm.tivoli.itm.install.bundle;

public class AgentCommand {

    private final int _type;
    private final String _command;
    private final String _failType;

    public AgentCommand(int type, String command, String failType) {
        _type = type;
        _command = command;
        _failType = failType;
    }

    public int getType() {
        return _type;
    }

    public String getCommand() {
        return _command;
    }

    public String getFailType() {
        return _failType;
    }
}
