package com.velvedex.smconfig.itm.core.snmp;

/**
 * A closed set of auth protocols; the private constructor makes the constants the only instances,
 * so == works.
 */
public class SnmpV3AuthenticationType
{
    private final String _name;
    
    private SnmpV3AuthenticationType( String name_ )
    {
        _name = name_;
    }
    
    @Override
	public String toString()
    {
        return _name;
    }
    
    public static final SnmpV3AuthenticationType NONE = new SnmpV3AuthenticationType("NONE");
    public static final SnmpV3AuthenticationType MD5 = new SnmpV3AuthenticationType("MD5");
    public static final SnmpV3AuthenticationType SHA = new SnmpV3AuthenticationType("SHA");
    
    /**
     * Returns an enumeration value if it matches a string
     * 
     * @param s
     * @return the enumeration value or null if it doesnt a match
     */
    static public SnmpV3AuthenticationType valueOf(String s)
    {       
            // Case-sensitive match on the constants' names; unknown names return null, and a null
            // argument throws.
            if (s.equals("NONE"))
            {
                    return SnmpV3AuthenticationType.NONE;
            }
            else if (s.equals("MD5"))
            {
                    return SnmpV3AuthenticationType.MD5;
            }   
            else if (s.equals("SHA"))
                    return SnmpV3AuthenticationType.SHA;
            else
                    return null;
    }
}
