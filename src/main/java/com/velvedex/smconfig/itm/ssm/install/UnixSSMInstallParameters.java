/*
 * Describes the command-line install parameters for a Unix install and a fixed default install
 * path. Each definition pairs a command-line name with a second key, and is built once when the
 * class loads into one static set that every instance shares. The superclass receives the initial
 * parameter map, and reaches these definitions through the overridden getters.
 */
package com.velvedex.smconfig.itm.ssm.install;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class UnixSSMInstallParameters extends SSMInstallParameters {

    /**
     * A LinkedHashSet keeps insertion order, so callers see the definitions in the order the
     * static block adds them.
     */
    private static final Set<CLIParameter> _cliSet = new LinkedHashSet<CLIParameter>();

    static {
        _cliSet.add(new CLIStringParameter("INST_PATH", "INST_PATH"));

        // agent config
        _cliSet.add(new CLIIntegerParameter("SNMPPORT", "CONF_UDPPORT", 0, 65535));
        _cliSet.add(new CLIStringParameter("SNMPCOMMUNITY", "CONF_DEFCOM"));
        _cliSet.add(new CLIBooleanParameter("DISABLE_SNMPV1", "CONF_DISABLE_V1", false));
        _cliSet.add(new CLIBooleanParameter("DISABLE_SNMPV2", "CONF_DISABLE_V2", false));
        _cliSet.add(new CLIBooleanParameter("DISABLE_SNMPV3", "CONF_DISABLE_V3", false));
        _cliSet.add(new CLIStringParameter("V3USER", "SECNAME"));
        _cliSet.add(new CLIV3AuthProtocolParameter("V3AUTHPROTOCOL", "AUTHPROTO"));
        _cliSet.add(new CLIStringParameter("V3AUTHPASSWORD", "AUTHPASS"));
        _cliSet.add(new CLIV3PrivProtocolParameter("V3PRIVPROTOCOL", "PRIVPROTO"));
        _cliSet.add(new CLIStringParameter("V3PRIVPASSWORD", "PRIVPASS"));
        _cliSet.add(new CLIStringParameter("AGENTLOG", "CONF_LOGFILE"));
        _cliSet.add(new CLIStringParameter("AGENTLOGSIZE", "CONF_LOGSIZE"));
        // The bounds 1 and 2 are the only values this definition is given.
        _cliSet.add(new CLIIntegerParameter("SNMPTRAPVER", "CONF_TRAPVER", 1, 2));

        // install
        _cliSet.add(new CLIStringParameter("CONFIGDIR", "INST_CFGPATH"));
        _cliSet.add(new CLIBooleanParameter("COEXIST", "INST_COEXIST", false));
        _cliSet.add(new CLIBooleanParameter("INST_CONSOLE", "INST_CONS", false));
        _cliSet.add(new CLIBooleanParameter("AIX_DLPI", "INST_DLPI", false));
        _cliSet.add(new CLIBooleanParameter("INST_MIBS", "INST_MIBS", false));
        _cliSet.add(new CLIBooleanParameter("RETAIN_CONFIG", "INST_RETAIN", false));
        _cliSet.add(new CLIStringParameter("ROOTPATH", "INST_ROOTPATH"));
        _cliSet.add(new CLIBooleanParameter("RETAIN_STATE", "INST_SAVESTATE", false));
        _cliSet.add(new CLIBooleanParameter("START_AGENT", "INST_STARTAGENT", false));
    }
    
    public UnixSSMInstallParameters(Map<String, String> initialParameters) {
        super(initialParameters);
    }

    @Override
    public String getDefaultInstallPath() {
        return "/opt/netcool/ssm";
    }
    
    @Override
    public Set<CLIParameter> getCLIParameterDefinitions() {
        // Returns the shared static set itself rather than a copy, so a change to it would reach
        // every instance.
        return _cliSet;
    }

}
