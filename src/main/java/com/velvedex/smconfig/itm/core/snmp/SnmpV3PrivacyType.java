package com.velvedex.smconfig.itm.core.snmp;

/**
 * A closed set of privacy protocols; the constants are the only instances, so == and equals agree.
 */
public class SnmpV3PrivacyType
{
    private final String _name;
    
    private SnmpV3PrivacyType( String name_ )
    {
        _name = name_;
    }
    
    @Override
	public String toString()
    {
        return _name;
    }
    
    public static final SnmpV3PrivacyType NONE = new SnmpV3PrivacyType("NONE");
    public static final SnmpV3PrivacyType DES = new SnmpV3PrivacyType("DES");
    
    /**
     * Returns an enumeration value if it matches a string
     * 
     * @param s
     * @return the enumeration value or null if it doesnt a match
     */
    static public SnmpV3PrivacyType valueOf(String s)
    {       
            // The inverse of toString; matching is case-sensitive, and unknown names return null.
            if (s.equals("NONE"))
            {
                    return SnmpV3PrivacyType.NONE;
            }
            else if (s.equals("DES"))
            {
                    return SnmpV3PrivacyType.DES;
            }   
            else
                    return null;
    }
}
