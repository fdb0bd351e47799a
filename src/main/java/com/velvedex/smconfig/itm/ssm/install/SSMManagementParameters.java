/*
 * Parses a raw map of SSM management settings into an install directory and SNMP connection
 * defaults, checking keys and values in the constructor. Problems are collected and thrown
 * together as one InvalidParametersException, so an instance is returned only when the map passed
 * every check. Fields start at V1, port 161 and community public, and only keys present in the map
 * overwrite them. getSNMPConnection then sets the final values onto a new SNMPConnection on each
 * call.
 */
package com.velvedex.smconfig.itm.ssm.install;

import com.velvedex.smconfig.itm.core.snmp.SNMPConnection;
import com.velvedex.smconfig.itm.core.snmp.SNMPV3User;
import com.velvedex.smconfig.itm.core.snmp.SNMPVersion;
import com.velvedex.smconfig.itm.core.snmp.SnmpV3AuthenticationType;
import com.velvedex.smconfig.itm.core.snmp.SnmpV3PrivacyType;
import com.velvedex.smconfig.itm.ssm.install.InvalidParametersException.InvalidParameter;
import com.velvedex.smconfig.itm.ssm.install.InvalidParametersException.InvalidParameterReason;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An object representing the SSM management parameters: the install
 * directory and the default SNMP connection settings.
 */
public class SSMManagementParameters
    {
    /**
     * Constants defining valid parameter keys
     */
    public static final String DIRECTORY = "DIRECTORY"; //<path>
    public static final String SNMPVERSION = "SNMPVERSION"; //V1 | V2C | V3 default is V1
    public static final String SNMPPORT = "SNMPPORT"; //1 - 65535 default is 161
    public static final String SNMPCOMMUNITY = "SNMPCOMMUNITY"; //<string> default is "public"
    public static final String V3USER = "V3USER"; //<string> no default
    public static final String V3AUTHPROTOCOL = "V3AUTHPROTOCOL"; //authentication protocol, no default
    public static final String V3AUTHPASSWORD = "V3AUTHPASSWORD"; //<string> no default
    public static final String V3PRIVPROTOCOL = "V3PRIVPROTOCOL"; //privacy protocol, no default
    public static final String V3PRIVPASSWORD = "V3PRIVPASSWORD"; //<string> no default

    /**
     * The keys the constructor accepts; any other key, compared case-sensitively, is reported as
     * UNKNOWNPROPERTY.
     */
    private final static Set<String> _VALID_PROPERTIES = new HashSet<String>();

    static
        {
        _VALID_PROPERTIES.add(DIRECTORY);
        _VALID_PROPERTIES.add(SNMPVERSION);
        _VALID_PROPERTIES.add(SNMPPORT);
        _VALID_PROPERTIES.add(SNMPCOMMUNITY);
        _VALID_PROPERTIES.add(V3USER);
        _VALID_PROPERTIES.add(V3AUTHPROTOCOL);
        _VALID_PROPERTIES.add(V3AUTHPASSWORD);
        _VALID_PROPERTIES.add(V3PRIVPROTOCOL);
        _VALID_PROPERTIES.add(V3PRIVPASSWORD);
        }
    
    /**
     * Stays null when DIRECTORY is absent, and getInstallPath then returns null.
     */
    private String _installDirectory;
    private SNMPVersion _snmpVersion = SNMPVersion.V1;
    private int _snmpPort = 161;
    private String _snmpCommunity = "public";
    /**
     * Stays null unless V3USER is given. A user does not raise the version to V3, so a V3 user can
     * sit alongside V1.
     */
    private SNMPV3User _v3User = null;
    
    /**
     * Keys and values are cast to String, so a map holding other types fails with
     * ClassCastException rather than an InvalidParameter entry.
     */
    public SSMManagementParameters(Map parameters) throws InvalidParametersException
        {
        List<InvalidParameter> exceptions
                    = new LinkedList<InvalidParameter>();

        for(Object param : parameters.keySet())
            {
            if(!_VALID_PROPERTIES.contains(param))
                {
                exceptions.add(new InvalidParameter
                                (
                                InvalidParameterReason.UNKNOWNPROPERTY,
                                (String)param,
                                ""
                                ));
                }
            }

        if(parameters.containsKey(DIRECTORY))
            {
            _installDirectory = (String)parameters.get(DIRECTORY);
            }

        if(parameters.containsKey(SNMPVERSION))
            {
            // Unlike the install options, the value is not upper-cased before lookup; a null
            // result is recorded as BADVALUE.
            _snmpVersion = SNMPVersion.valueOf((String) parameters.get(SNMPVERSION));

            if(_snmpVersion == null)
                {
                //bad snmp version
                exceptions.add(new InvalidParameter
                            (
                            InvalidParameterReason.BADVALUE,
                            SNMPVERSION,
                            "V1 | V2C | V3"
                            ));
                }
            }

        // A non-numeric port adds one entry and leaves the default 161, which then passes the
        // range check. A numeric but out-of-range port such as 70000 parses and is caught by the
        // range check instead, so each bad port yields exactly one entry.
        if(parameters.containsKey(SNMPPORT))
            {
            try
                {
                _snmpPort = Integer.valueOf((String) parameters.get(SNMPPORT));
                }
            catch(NumberFormatException e)
                {
                exceptions.add(new InvalidParameter
                            (
                            InvalidParameterReason.BADVALUE,
                            SNMPPORT,
                            "1 - 65535"
                            ));
                }

            if(_snmpPort < 1 || _snmpPort > 65535)
                {
                exceptions.add(new InvalidParameter
                            (
                            InvalidParameterReason.BADVALUE,
                            SNMPPORT,
                            "1 - 65535"
                            ));
                }
            }

        if(parameters.containsKey(SNMPCOMMUNITY))
            {
            _snmpCommunity = (String)parameters.get(SNMPCOMMUNITY);
            }

        if(parameters.containsKey(V3USER))
            {
            _v3User = new SNMPV3User();
            _v3User.setUserName((String)parameters.get(V3USER));

            // Any protocol other than NONE requires its password. When the password is missing, a
            // MISSING entry is added and the password is still set, to null, since get returns
            // null for an absent key; the protocol is not upper-cased before lookup.
            if(parameters.containsKey(V3AUTHPROTOCOL))
                {
                _v3User.setAuthType(SnmpV3AuthenticationType.valueOf((String) parameters.get(V3AUTHPROTOCOL)));

                if(_v3User.getAuthType() != SnmpV3AuthenticationType.NONE)
                    {
                    if(!parameters.containsKey(V3AUTHPASSWORD))
                        {
                        exceptions.add
                                    (
                                    new InvalidParameter
                                            (
                                            InvalidParameterReason.MISSING,
                                            V3AUTHPASSWORD,
                                            "<string>"
                                            )
                                    );
                        }

                    _v3User.setAuthPass((String) parameters.get(V3AUTHPASSWORD));
                    }
                }

            // Privacy follows the same rule, and both protocol keys are ignored entirely without
            // V3USER.
            if(parameters.containsKey(V3PRIVPROTOCOL))
                {
                _v3User.setPrivType(SnmpV3PrivacyType.valueOf((String) parameters.get(V3PRIVPROTOCOL)));

                if(_v3User.getPrivType() != SnmpV3PrivacyType.NONE)
                    {
                    if(!parameters.containsKey(V3PRIVPASSWORD))
                        {
                        exceptions.add
                                    (
                                    new InvalidParameter
                                            (
                                            InvalidParameterReason.MISSING,
                                            V3PRIVPASSWORD,
                                            "<string>"
                                            )
                                    );
                        }

                    _v3User.setPrivPass((String)parameters.get(V3PRIVPASSWORD));
                    }
                }
            }

        // Thrown only after every key is checked, so the caller sees all problems at once; the
        // fields may be partly filled, but the object is never returned.
        if(exceptions.size() != 0)
            {
            throw new InvalidParametersException(exceptions, "");
            }
        }

    public String getInstallPath()
        {
        return _installDirectory;
        }

    /**
     * Extracts the SNMP Connection properties and returns an SNMP Connection
     * object with them.
     */
    public SNMPConnection getSNMPConnection()
        {
        // A new connection is built on each call from the parsed fields; the version comes only
        // from SNMPVERSION or the V1 default, never from whether a V3 user exists.
        SNMPConnection result = new SNMPConnection();

        result.setCommunity(_snmpCommunity);
        result.setPort(_snmpPort);
        result.setV3User(_v3User);
        result.setSnmpVersion(_snmpVersion);

        return result;
        }
    }
