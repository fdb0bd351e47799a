/*
 * Supplies the Windows-specific install settings for the SSM installer: a default install
 * directory and the command-line parameters it accepts. The parameter set is built once in a
 * static block when the class loads. Every instance shares that set, and
 * getCLIParameterDefinitions returns the same object each time, so any change a caller makes to it
 * is seen by all instances.
 */
package com.velvedex.smconfig.itm.ssm.install;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Class which overrides the Windows install path and CLIParameterDefs
 */
public class WindowsSSMInstallParameters extends SSMInstallParameters {
    /**
     * LinkedHashSet keeps insertion order, so iterating the definitions yields them in the order
     * they are added below.
     */
    private static final Set<CLIParameter> _cliSet = new LinkedHashSet<CLIParameter>();
    
    // The CLI parameter definitions for Windows
    static {
        _cliSet.add(new CLIStringParameter("INST_PATH", "--TargetDir"));
        _cliSet.add(new CLIStringParameter("SVCUSERNAME", "--SvcUser"));
        _cliSet.add(new CLIStringParameter("SVCPASSWORD", "--SvcUserPassword"));
        // The bounds 0 and 65535 cover the full 16-bit range of a UDP port number.
        _cliSet.add(new CLIIntegerParameter("SNMPPORT", "--UDPPort", 0, 65535));
        _cliSet.add(new CLIStringParameter("SNMPCOMMUNITY", "--Community"));
        _cliSet.add(new CLIBooleanParameter("OVERWRITE", "--Force", true));
        _cliSet.add(new CLIBooleanParameter("SERVER_GUI", "--Desktop", true));
        _cliSet.add(new CLIBooleanParameter("MS_SNMP_OVERRIDE", "--OverrideSNMP", true));
        _cliSet.add(new CLIStringParameter("V3USER", "--SecName"));
        _cliSet.add(new CLIV3AuthProtocolParameter("V3AUTHPROTOCOL", "--AuthProto"));
        _cliSet.add(new CLIStringParameter("V3AUTHPASSWORD", "--AuthPass"));
        _cliSet.add(new CLIV3PrivProtocolParameter("V3PRIVPROTOCOL", "--PrivProto"));
        _cliSet.add(new CLIStringParameter("V3PRIVPASSWORD", "--PrivPass"));
        _cliSet.add(new CLIBooleanParameter("CORE_ONLY", "--Minimal", true));
        _cliSet.add(new CLIBooleanParameter("MANUAL_SERVICE", "--SvcManual", true));
        _cliSet.add(new CLIBooleanParameter("CLUSTER_INST", "--ClusterInstall", true));
        _cliSet.add(new CLIStringParameter("CLUSTER_GROUP", "--ClusterGroup"));
        _cliSet.add(new CLIStringParameter("CORE_CONFIG_DISK", "--ClusterStorageResource"));
        _cliSet.add(new CLIBooleanParameter("BYPASS_RECONFIG", "--NoReconfig", true));
        _cliSet.add(new CLIBooleanParameter("DISABLE_SNMPV1", "--DisableV1", true));
        _cliSet.add(new CLIBooleanParameter("DISABLE_SNMPV2", "--DisableV2", true));
        _cliSet.add(new CLIBooleanParameter("DISABLE_SNMPV3", "--DisableV3", true));
    }
    
    public WindowsSSMInstallParameters(Map<String, String> baseProperties) {
        // The property map goes to the base class unchanged; this subclass adds no state of its
        // own.
        super(baseProperties);
    }

    @Override
    public String getDefaultInstallPath() {
        // Each backslash is doubled for Java string escaping, so the actual path is C:\Program
        // Files\Netcool\SSM.
        return "C:\\Program Files\\Netcool\\SSM";
    }

    @Override
    public Set<CLIParameter> getCLIParameterDefinitions() {
        // This returns the shared static set itself, not a copy.
        return _cliSet;
    }

}
