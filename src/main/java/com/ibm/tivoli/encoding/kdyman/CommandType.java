package com.ibm.tivoli.encoding.kdyman;

/**
 * Inserting or reordering constants shifts the ordinal of every later one. This matters wherever
 * ordinals are written as integers, as Credentials does for ProtocolType.
 */
public enum CommandType
{
    /** Installs the OS agent. */
    OSINSTALL,

    /** Installs a SSM on a managed node. */
    SSMINSTALL,

    /** Uninstalls a SSM from a managed node. */
    SSMUNINSTALL,

    /** Applies a patch to a managed node. */
    SSMADDPATCH,

    /** Removes a patch from a managed node. */
    SSMREMOVEPATCH,

    /** Lists the patches of the SSMs installed on a managed node. */
    SSMVIEWPATCH,

    /** SSM specific configuration. */
    SSMCONFIGURE,

    /** Start the SSM service on a managed node. */
    SSMSTART,

    /** Stops the SSM service on a managed node. */
    SSMSTOP,

    /** Restarts the SSM service on a managed node. */
    SSMRESTART,

    /** Get the Managed node properties. */
    SSMMANAGE,

    /** Initiate a Distributor for PUSH method implementation. */
    KDYINIT,

    /** Stops a Distributor. */
    KDYSTOP,

    /** Check prerequisites on a managed node. */
    CHECKPREREQ
}
