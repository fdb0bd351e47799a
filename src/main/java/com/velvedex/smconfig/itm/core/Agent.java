package com.velvedex.smconfig.itm.core;

import com.ibm.tivoli.itm.install.bundle.BundleVersion;
import com.velvedex.smconfig.itm.install.InstallAgentManager;

/**
 * Agent
 *
 * Can simply be used as holder / details carrier for
 * an ITM Agent. These are associated with a "Node".
 */

public final class Agent {

    /**
     * Agent Version String
     */
    private String _versionString;


    /**
     * Agent Build Number
     */
    private int _buildNumber;


    /**
     * Returns the agent held by the given node
     *
     * @param node
     * @return the node's agent, or null if none is set
     */
    public static Agent findOnNode(Node node) {
        // Throws NullPointerException when node is null; otherwise returns whatever the node
        // holds, which is null until Node.setAgent is called.
        return node.getAgent();
    }


    /**
     * Agent Build Number Mutator
     *
     * @param build
     */
    public void setBuildNumber(int build) {
        _buildNumber = build;
    }


    /**
     * Agent Build Number Accessor
     */
    public int getBuildNumber() {
        return _buildNumber;
    }


    /**
     * Agent Version String Mutator
     *
     * @param version
     */
    public void setVersionString(String version) {
        _versionString = version;
    }


    /**
     * Agent Version String Accessor
     */
    public String getVersionString() {
        return _versionString;
    }


    /**
     * Agent Bundle Version Mutator
     *
     * @param version
     */
    public void setVersion(BundleVersion version) {
        // Only the string form is kept, so a null version throws NullPointerException, and the
        // build number is left as it was.
        _versionString = version.toString();
    }


    /**
     * Agent Bundle Version Accessor
     */
    public BundleVersion getVersion() {
        // The result is built from the stored string, not taken from any instance given to
        // setVersion.
        return (InstallAgentManager.generateBundleVersion(_versionString));
    }
}
