/*
 * Wraps the key/value install options for an SSM agent and turns them into two things: an SNMP
 * setup for a node, and the argument string passed to the agent installer.
 * constructSettingsForNode picks the Windows subclass for WINNT nodes and the Unix subclass for
 * any other architecture. Each subclass supplies a default install path and the set of
 * CLIParameter definitions. That set drives both generateCLIParameters and the value checks in
 * validate. Every instance method only reads the map given to the constructor. Neither
 * setupSnmpForNode nor generateCLIParameters calls validate, so checking is left to the caller;
 * extractSNMPSettingsFromInstallCLI does the same SNMP parsing on any bare map.
 */
package com.velvedex.smconfig.itm.ssm.install;

import com.velvedex.smconfig.itm.core.Arch;
import com.velvedex.smconfig.itm.core.Node;
import com.velvedex.smconfig.itm.core.snmp.SNMPConnection;
import com.velvedex.smconfig.itm.core.snmp.SNMPV3User;
import com.velvedex.smconfig.itm.core.snmp.SNMPVersion;
import com.velvedex.smconfig.itm.core.snmp.SnmpV3AuthenticationType;
import com.velvedex.smconfig.itm.core.snmp.SnmpV3PrivacyType;
import com.velvedex.smconfig.itm.install.InstallParameters;
import com.velvedex.smconfig.itm.ssm.SSMNode;
import com.velvedex.smconfig.itm.ssm.install.InvalidParametersException.InvalidParameter;
import com.velvedex.smconfig.itm.ssm.install.InvalidParametersException.InvalidParameterReason;
import com.velvedex.smconfig.itm.task.ManagementErrorIdentifier;
import com.velvedex.smconfig.itm.task.ManagementException;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The purpose of this class is to be an abstraction layer to the actual agent
 * parameters passed on the CLI.
 */
public abstract class SSMInstallParameters implements InstallParameters
    {
    /**
     * Chooses the subclass from the node's architecture alone: WINNT gets the Windows form and
     * every other Arch value gets the Unix form, and both receive the options map unchanged.
     */
    public static final SSMInstallParameters constructSettingsForNode(Node node, Map<String,String> itmOptions)
        {
        if(node.getArch() == Arch.WINNT)
            {
            return new WindowsSSMInstallParameters(itmOptions);
            }
        else
            {
            return new UnixSSMInstallParameters(itmOptions);
            }
        }

    /**
     * The CLI parameters loaded by the constructor, as variable/value pairs.
     * Platform specific parameter syntax is handled in the subclasses of
     * SSMInstallParameters.
     */
    protected Map<String,String> _cli;

    /**
     * Base class constructor.
     *
     * @param cli
     */
    public SSMInstallParameters(Map<String,String> cli)
        {
        // Only the reference is stored, so later entries added to the caller's map are seen by
        // every method that reads _cli.
        this._cli = cli;
        }
    
    /**
     * @param node
     * @throws ManagementException
     */
    public void setupSnmpForNode(SSMNode node) throws ManagementException
        {
        // Port and community overwrite the node's existing values only when their keys are
        // present. The port goes through Integer.parseInt, so a non-numeric value raises an
        // unchecked NumberFormatException out of this method, and no range check is made here.
        if(_cli.containsKey(SNMPPORT))
            {
            String port = _cli.get(SNMPPORT);
            node.getSNMPConnection().setPort(Integer.parseInt(port));
            }

        if(_cli.containsKey(SNMPCOMMUNITY))
            {
            String community = _cli.get(SNMPCOMMUNITY);
            node.getSNMPConnection().setCommunity(community);
            }

        // Picks the lowest version not disabled, treating a missing key as enabled because
        // "Y".equalsIgnoreCase(null) is false. No flags gives V1, DISABLE_SNMPV1=Y alone gives
        // V2C, and V1 and V2 both disabled gives V3. DISABLE_SNMPV3 is consulted only in that last
        // case; if it is Y as well, G_BAD_PARAMS is raised naming all three keys.
        if("Y".equalsIgnoreCase(_cli.get(DISABLE_SNMPV1)))
            {
            if("Y".equalsIgnoreCase(_cli.get(DISABLE_SNMPV2)))
                {
                if("Y".equalsIgnoreCase(_cli.get(DISABLE_SNMPV3)))
                    {
                    throw new ManagementException
                            (
                            ManagementErrorIdentifier.G_BAD_PARAMS,
                            new String[]{DISABLE_SNMPV1 + " " +
                                         DISABLE_SNMPV2 + " " +
                                         DISABLE_SNMPV3}
                            );
                    }
                //if we had an exception above then we would not get here
                node.getSNMPConnection().setSnmpVersion(SNMPVersion.V3);
                }
            else
                {
                node.getSNMPConnection().setSnmpVersion(SNMPVersion.V2C);
                }
            }
        else
            {
            node.getSNMPConnection().setSnmpVersion(SNMPVersion.V1);
            }

        // A V3USER entry forces V3 even when the flags above chose V1 or V2C; for example, no
        // DISABLE flags plus V3USER=ops ends as V3 with user ops.
        if(_cli.containsKey(V3USER))
            {
            node.getSNMPConnection().setSnmpVersion(SNMPVersion.V3);

            SNMPV3User v3User = new SNMPV3User();
            v3User.setUserName(_cli.get(V3USER));

            // Authentication is applied only when protocol and password are both present, so a
            // protocol given alone is dropped. The protocol is looked up by its upper-cased name,
            // so sha and SHA select the same type.
            if(_cli.containsKey(V3AUTHPROTOCOL) && _cli.containsKey(V3AUTHPASSWORD))
                {
                v3User.setAuthType(SnmpV3AuthenticationType.valueOf(_cli.get(V3AUTHPROTOCOL).toUpperCase()));
                v3User.setAuthPass(_cli.get(V3AUTHPASSWORD));
                }

            // Privacy follows the same rule: both keys take effect together or not at all.
            if(_cli.containsKey(V3PRIVPROTOCOL) && _cli.containsKey(V3PRIVPASSWORD))
                {
                v3User.setPrivType(SnmpV3PrivacyType.valueOf(_cli.get(V3PRIVPROTOCOL).toUpperCase()));
                v3User.setPrivPass(_cli.get(V3PRIVPASSWORD));
                }

            // Without V3USER this is never reached and the node's existing V3 user is left as it
            // was.
            node.getSNMPConnection().setV3User(v3User);
            }
        }

    /**
     * @return The default installation path for the node type.
     */
    public abstract String getDefaultInstallPath();

    public final String getInstallPath()
        {
        // INST_PATH wins whenever the key is present, even with an empty value; only its absence
        // falls back to the subclass default.
        if(_cli.containsKey(INST_PATH))
            {
            return _cli.get(INST_PATH);
            }
        else
            {
            return getDefaultInstallPath();
            }
        }

    /**
     * The returned set decides both which options generateCLIParameters emits and which values
     * validate checks. A key listed in _VALID_PROPERTIES but absent from this set passes validate
     * without a value check and is never passed to the agent.
     */
    protected abstract Set<CLIParameter> getCLIParameterDefinitions();
    
    /**
     * Converts the stored parameters into their CLI name, converting the values
     * as necessary.
     *
     * This only returns those parameters that have an equivalent in the
     * CLI.  Singular parameters set to "Y" are passed by their CLI name alone,
     * else the CLI name is taken and the name=value notation is used.
     *
     * @return The string appropriate for the operating system that contains
     * all the parameters that can get passed to the agent through the CLI.
     */
    public String generateCLIParameters()
        {
        StringBuffer result = new StringBuffer();

        // Options appear in the iteration order of the subclass's set; keys in _cli with no
        // definition are skipped.
        for(CLIParameter param : getCLIParameterDefinitions())
            {
            if(_cli.containsKey(param._itmProperty))
                {
                // A singular option whose value is Y in any case is emitted as its bare name.
                // Every other case, including a singular option set to N, uses name=value. Each
                // entry is padded with a space on both sides, so two options come out as " A  B=x
                // " with a double space between them.
                if(param._isSingular &&
                        _cli.get(param._itmProperty).equalsIgnoreCase("Y"))
                    {
                    result.append(" ");
                    result.append(param._agentCLIName);
                    result.append(" ");
                    }
                else
                    {
                    result.append(" ");
                    result.append(param._agentCLIName);
                    result.append("=");
                    // convertToCLIValue does the per-type rewrite; for example, a boolean option
                    // given Y becomes =y and an auth protocol given sha becomes =SHA.
                    result.append(param.convertToCLIValue(_cli.get(param._itmProperty)));
                    result.append(" ");
                    }
                }
            }

        return result.toString();
        }

    /**
     * Every key validate accepts by name; the lookup is case-sensitive, so snmpport is reported as
     * unknown.
     */
    private final static Set<String> _VALID_PROPERTIES = new HashSet<String>();

    /**
     * The constants used here are compile-time String constants and are inlined, so filling the
     * set before their declarations further down is valid. Each constant declared at the end of
     * the class appears here, and a new key must be added in both places or validate rejects it as
     * UNKNOWNPROPERTY.
     */
    static
        {
        _VALID_PROPERTIES.add(SSMInstallParameters.INST_PATH);
        _VALID_PROPERTIES.add(SSMInstallParameters.SVCUSERNAME);
        _VALID_PROPERTIES.add(SSMInstallParameters.SVCPASSWORD);
        _VALID_PROPERTIES.add(SSMInstallParameters.SNMPPORT);
        _VALID_PROPERTIES.add(SSMInstallParameters.SNMPCOMMUNITY);
        _VALID_PROPERTIES.add(SSMInstallParameters.OVERWRITE);
        _VALID_PROPERTIES.add(SSMInstallParameters.SERVER_GUI);
        _VALID_PROPERTIES.add(SSMInstallParameters.MS_SNMP_OVERRIDE);
        _VALID_PROPERTIES.add(SSMInstallParameters.DISABLE_SNMPV1);
        _VALID_PROPERTIES.add(SSMInstallParameters.DISABLE_SNMPV2);
        _VALID_PROPERTIES.add(SSMInstallParameters.DISABLE_SNMPV3);
        _VALID_PROPERTIES.add(SSMInstallParameters.V3USER);
        _VALID_PROPERTIES.add(SSMInstallParameters.V3AUTHPROTOCOL);
        _VALID_PROPERTIES.add(SSMInstallParameters.V3AUTHPASSWORD);
        _VALID_PROPERTIES.add(SSMInstallParameters.V3PRIVPASSWORD);
        _VALID_PROPERTIES.add(SSMInstallParameters.V3PRIVPROTOCOL);
        _VALID_PROPERTIES.add(SSMInstallParameters.CORE_ONLY);
        _VALID_PROPERTIES.add(SSMInstallParameters.MANUAL_SERVICE);
        _VALID_PROPERTIES.add(SSMInstallParameters.CLUSTER_INST);
        _VALID_PROPERTIES.add(SSMInstallParameters.CLUSTER_GROUP);
        _VALID_PROPERTIES.add(SSMInstallParameters.CORE_CONFIG_DISK);
        _VALID_PROPERTIES.add(SSMInstallParameters.BYPASS_RECONFIG);
        _VALID_PROPERTIES.add(SSMInstallParameters.AGENTLOG);
        _VALID_PROPERTIES.add(SSMInstallParameters.AGENTLOGSIZE);
        _VALID_PROPERTIES.add(SSMInstallParameters.SNMPTRAPVER);
        _VALID_PROPERTIES.add(SSMInstallParameters.CONFIGDIR);
        _VALID_PROPERTIES.add(SSMInstallParameters.COEXIST);
        _VALID_PROPERTIES.add(SSMInstallParameters.INST_CONSOLE);
        _VALID_PROPERTIES.add(SSMInstallParameters.AIX_DLPI);
        _VALID_PROPERTIES.add(SSMInstallParameters.INST_MIBS);
        _VALID_PROPERTIES.add(SSMInstallParameters.RETAIN_CONFIG);
        _VALID_PROPERTIES.add(SSMInstallParameters.ROOTPATH);
        _VALID_PROPERTIES.add(SSMInstallParameters.RETAIN_STATE);
        _VALID_PROPERTIES.add(SSMInstallParameters.START_AGENT);
        _VALID_PROPERTIES.add(SSMInstallParameters.INST_MIBS);
        }

    /**
     * Ensures all variables are valid (known to the SSM class) and have valid
     * values.
     */
    public void validate() throws InvalidParametersException
        {
        // Problems are gathered into one list so a single exception can report all of them, not
        // just the first.
        List<InvalidParameter> exceptions = new LinkedList<InvalidParameter>();

        //loop through the settings and ensure all parameter names are correct
        for(String param : _cli.keySet())
            {
            // The name check covers every key in the map, including keys the subclass never emits.
            if(!_VALID_PROPERTIES.contains(param))
                {
                exceptions.add(new InvalidParameter
                                (
                                InvalidParameterReason.UNKNOWNPROPERTY,
                                param,
                                ""
                                ));
                }
            }

        //loop through all parameters defined here and check the values
        for(CLIParameter param : getCLIParameterDefinitions())
            {
            // Values are checked only for keys that are both present and defined by the subclass.
            // Each failure carries the definition's acceptable-values text, for example "1 -
            // 65535" for an integer option with that range.
            if(_cli.containsKey(param._itmProperty) &&
                    !param.isValidValue(_cli.get(param._itmProperty)))
                {
                exceptions.add(new InvalidParameter
                            (
                                InvalidParameterReason.BADVALUE,
                                param._itmProperty,
                                param.getAcceptableValues()
                            ));
                }
            }

        // A missing key counts as enabled, matching setupSnmpForNode.
        boolean disableV1 = "y".equalsIgnoreCase(_cli.get(DISABLE_SNMPV1));
        boolean disableV2 = "y".equalsIgnoreCase(_cli.get(DISABLE_SNMPV2));
        boolean disableV3 = "y".equalsIgnoreCase(_cli.get(DISABLE_SNMPV3));

        // The version rules throw at once with their own message, carrying whatever name and value
        // problems were found so far, so they take precedence over the generic exception below.
        if(disableV1 && disableV2 && disableV3)
            {
            throw new InvalidParametersException
                            (
                            exceptions,
                            "At least one SNMP version must be enabled!"
                            );
            }

        // Only a V3-only setup needs a user: DISABLE_SNMPV1=Y and DISABLE_SNMPV2=Y without V3USER
        // fails here, while adding V3USER passes this check.
        if(disableV1 && disableV2 && !disableV3 && !_cli.containsKey(V3USER))
            {
            throw new InvalidParametersException
                            (
                            exceptions,
                            "At least V3USER must be supplied when only SNMPv3 is enabled!"
                            );
            }

        // Reached only when the version rules pass; an empty list means validation succeeded and
        // the method returns normally.
        if(exceptions.size() > 0)
            {
            throw new InvalidParametersException
                            (
                            exceptions,
                            ""
                            );
            }

        }

    /**
     * This reads the SNMP settings from the install parameters.
     *
     * Note, this will throw an exception if any of the parameters do not match
     * the expected types.
     */
    public static final SNMPConnection extractSNMPSettingsFromInstallCLI
                        (
                        Map<String,String> cli
                        )
    throws InvalidParametersException
        {
        // Builds a new connection from a bare map, so any field without a key keeps whatever
        // SNMPConnection's own constructor sets.
        SNMPConnection result = new SNMPConnection();

        if(cli.containsKey(SNMPCOMMUNITY))
            {
            result.setCommunity(cli.get(SNMPCOMMUNITY));
            }

        // Only a non-numeric port is rejected, rewrapped as a single BADVALUE entry; a numeric
        // value outside 1 to 65535, such as 0, is stored as is.
        if(cli.containsKey(SNMPPORT))
            {
            try
                {
                result.setPort(Integer.valueOf(cli.get(SNMPPORT)));
                }
            catch(NumberFormatException e)
                {
                List<InvalidParameter> invalid = new LinkedList<InvalidParameter>();
                invalid.add
                        (
                        new InvalidParameter
                                (
                                InvalidParameterReason.BADVALUE,
                                SNMPPORT,
                                "1 - 65535"
                                )
                        );
                throw new InvalidParametersException(invalid,"");
                }
            }

        // Same version choice as setupSnmpForNode, but with all three disabled it throws
        // InvalidParametersException with a null problem list instead of a ManagementException.
        if(cli.containsKey(DISABLE_SNMPV1) && cli.get(DISABLE_SNMPV1).equalsIgnoreCase("Y"))
            {
            if(cli.containsKey(DISABLE_SNMPV2) && cli.get(DISABLE_SNMPV2).equalsIgnoreCase("Y"))
                {
                if(cli.containsKey(DISABLE_SNMPV3) && cli.get(DISABLE_SNMPV3).equalsIgnoreCase("Y"))
                    {
                    throw new InvalidParametersException(null, "No SNMP Versions enabled!");
                    }

                //if we had an exception above then we would not get here
                result.setSnmpVersion(SNMPVersion.V3);
                }
            else
                {
                result.setSnmpVersion(SNMPVersion.V2C);
                }
            }
        else
            {
            result.setSnmpVersion(SNMPVersion.V1);
            }

        // The V3 user is built only when the flags themselves resolve to V3; here a V3USER key
        // does not raise the version as it does in setupSnmpForNode.
        if(result.getSnmpVersion() == SNMPVersion.V3)
            {
            SNMPV3User v3User = new SNMPV3User();

            if(cli.containsKey(V3USER))
                {
                v3User.setUserName(cli.get(V3USER));
                }

            // Each V3 field is applied on its own, so unlike setupSnmpForNode a protocol given
            // without its password is still set.
            if(cli.containsKey(V3AUTHPROTOCOL))
                {
                v3User.setAuthType(SnmpV3AuthenticationType.valueOf(cli.get(V3AUTHPROTOCOL).toUpperCase()));
                }

            if(cli.containsKey(V3AUTHPASSWORD))
                {
                v3User.setAuthPass(cli.get(V3AUTHPASSWORD));
                }

            if(cli.containsKey(V3PRIVPROTOCOL))
                {
                v3User.setPrivType(SnmpV3PrivacyType.valueOf(cli.get(V3PRIVPROTOCOL).toUpperCase()));
                }

            if(cli.containsKey(V3PRIVPASSWORD))
                {
                v3User.setPrivPass(cli.get(V3PRIVPASSWORD));
                }

            result.setV3User(v3User);
            }

        return result;
        }

    /*
     * =========================================================================
     *
     * All of the valid parameters for the agents
     *
     * =========================================================================
     */
    public final static String INST_PATH = "INST_PATH";
    public final static String SVCUSERNAME = "SVCUSERNAME";
    public final static String SVCPASSWORD = "SVCPASSWORD";
    public final static String SNMPPORT = "SNMPPORT";
    public final static String SNMPCOMMUNITY = "SNMPCOMMUNITY";
    public final static String OVERWRITE = "OVERWRITE";
    public final static String SERVER_GUI = "SERVER_GUI";
    public final static String MS_SNMP_OVERRIDE = "MS_SNMP_OVERRIDE";
    public final static String DISABLE_SNMPV1 = "DISABLE_SNMPV1";
    public final static String DISABLE_SNMPV2 = "DISABLE_SNMPV2";
    public final static String DISABLE_SNMPV3 = "DISABLE_SNMPV3";
    public final static String V3USER = "V3USER";
    public final static String V3AUTHPROTOCOL = "V3AUTHPROTOCOL";
    public final static String V3AUTHPASSWORD = "V3AUTHPASSWORD";
    public final static String V3PRIVPROTOCOL = "V3PRIVPROTOCOL";
    public final static String V3PRIVPASSWORD = "V3PRIVPASSWORD";
    public final static String CORE_ONLY = "CORE_ONLY";
    public final static String MANUAL_SERVICE = "MANUAL_SERVICE";
    public final static String CLUSTER_INST = "CLUSTER_INST";
    public final static String CLUSTER_GROUP = "CLUSTER_GROUP";
    public final static String CORE_CONFIG_DISK = "CORE_CONFIG_DISK";
    public final static String BYPASS_RECONFIG = "BYPASS_RECONFIG";
    public final static String AGENTLOG = "AGENTLOG";
    public final static String AGENTLOGSIZE = "AGENTLOGSIZE";
    public final static String SNMPTRAPVER = "SNMPTRAPVER";
    public final static String CONFIGDIR = "CONFIGDIR";
    public final static String COEXIST = "COEXIST";
    public final static String INST_CONSOLE = "INST_CONSOLE";
    public final static String AIX_DLPI = "AIX_DLPI";
    public final static String INST_MIBS = "INST_MIBS";
    public final static String RETAIN_CONFIG = "RETAIN_CONFIG";
    public final static String ROOTPATH = "ROOTPATH";
    public final static String RETAIN_STATE = "RETAIN_STATE";
    public final static String START_AGENT = "START_AGENT";

    /**
     * Maps an install property to its agent CLI name and validates its value.
     */
    protected static abstract class CLIParameter
        {
        /**
         * The key in the install options map; it is private, yet the outer class reads it
         * directly, which Java allows for nested classes.
         */
        private String _itmProperty;
        private String _agentCLIName;
        /**
         * When true and the value is Y, generateCLIParameters emits the CLI name without =value.
         */
        private boolean _isSingular;
        
        public CLIParameter
                (
                String itmKey,
                String cliName,
                boolean isSingular
                )
            {
            this._itmProperty = itmKey;
            this._agentCLIName = cliName;
            this._isSingular = isSingular;
            }

        /**
         * isValidValue gates validate, convertToCLIValue shapes the emitted value, and
         * getAcceptableValues is the text reported with a BADVALUE entry.
         */
        public abstract boolean isValidValue(String val);
        public abstract String convertToCLIValue(String val);
        public abstract String getAcceptableValues();
        }

    /**
     * A yes/no option: accepts y or n in any case and emits the lowercase form, so N becomes n.
     */
    protected static final class CLIBooleanParameter extends CLIParameter
        {
        public CLIBooleanParameter
                (
                String itmKey,
                String cliName,
                boolean isSingular
                )
            {
            super(itmKey, cliName, isSingular);
            }
        
        public boolean isValidValue(String val)
            {
            return val.equalsIgnoreCase("y") || val.equalsIgnoreCase("n");
            }

        public String getAcceptableValues()
            {
            return "Y | N";
            }

        public String convertToCLIValue(String val)
            {
            return val.toLowerCase();
            }
        }

    /**
     * A free-form option: every value is valid and passed through unchanged, so it never yields a
     * BADVALUE entry, and its acceptable-values text is empty.
     */
    protected static final class CLIStringParameter extends CLIParameter
        {
        public CLIStringParameter(String itmKey, String cliName)
            {
            super(itmKey, cliName, false);
            }
        
        public boolean isValidValue(String val)
            {
            return true;
            }

        public String getAcceptableValues()
            {
            return "";
            }

        public String convertToCLIValue(String val)
            {
            return val;
            }
        }

    /**
     * A class to handle parameter values that are integers within a certain
     * range.
     */
    protected static final class CLIIntegerParameter extends CLIParameter
        {
        /**
         * Both bounds are inclusive; getAcceptableValues renders them as "low - high".
         */
        private int _low;
        private int _high;

        public CLIIntegerParameter(String itmKey, String cliName, int min, int max)
            {
            super(itmKey, cliName, false);
            this._low = min;
            this._high = max;
            }
        
        public boolean isValidValue(String val)
            {
            try
                {
                // The value is parsed only to check the range. With bounds 1 and 65535, 161 passes
                // while 0, 70000 and abc fail.
                int v = Integer.parseInt(val);
                return (v >= _low && v <= _high);
                }
            catch(NumberFormatException e)
                {
                return false;
                }
            }

        public String getAcceptableValues()
            {
            return Integer.toString(_low) + " - " + Integer.toString(_high);
            }

        public String convertToCLIValue(String val)
            {
            // The original text is emitted, not the parsed number, so 0161 passes the check and is
            // passed on as 0161.
            return val;
            }
        }

    /**
     * An SNMPv3 auth protocol: accepts NONE, SHA or MD5 in any case and emits it upper-cased.
     */
    protected static final class CLIV3AuthProtocolParameter extends CLIParameter
        {
        public CLIV3AuthProtocolParameter(String itmKey, String cliName)
            {
            super(itmKey, cliName, false);
            }

        public boolean isValidValue(String val)
            {
            return val.equalsIgnoreCase("NONE")
                   ||
                    val.equalsIgnoreCase("SHA")
                   ||
                    val.equalsIgnoreCase("MD5");
            }

        public String getAcceptableValues()
            {
            return "NONE | SHA | MD5";
            }

        public String convertToCLIValue(String val)
            {
            return val.toUpperCase();
            }
        }

    /**
     * An SNMPv3 privacy protocol: accepts only NONE or DES, in any case, and emits it upper-cased.
     */
    protected static final class CLIV3PrivProtocolParameter extends CLIParameter
        {
        public CLIV3PrivProtocolParameter(String itmKey, String cliName)
            {
            super(itmKey, cliName, false);
            }

        public boolean isValidValue(String val)
            {
            return val.equalsIgnoreCase("NONE")
                   ||
                   val.equalsIgnoreCase("DES");
            }

        public String getAcceptableValues()
            {
            return "NONE | DES";
            }

        public String convertToCLIValue(String val)
            {
            return val.toUpperCase();
            }
        }
    }
