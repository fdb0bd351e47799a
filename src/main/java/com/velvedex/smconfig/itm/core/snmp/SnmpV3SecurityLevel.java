package com.velvedex.smconfig.itm.core.snmp;

/**
 * Levels rank by value: NOAUTHNOPRIV 1, AUTHNOPRIV 2, AUTHPRIV 3.
 */
public class SnmpV3SecurityLevel
{
    private String _displayString;
    private int _value;
    
    private SnmpV3SecurityLevel( String valStr_, int val_ )
    {
        _displayString = valStr_;
        _value = val_;
    }
    
    public String getDisplayString()
    {
        return _displayString;
    }
    
    public int getEnumValue()
    {
        return _value;
    }
    
    @Override
	public String toString()
    {
        return _displayString;
    }
    
    public static final SnmpV3SecurityLevel AUTHPRIV = new SnmpV3SecurityLevel("authPriv", 3);
    public static final SnmpV3SecurityLevel AUTHNOPRIV = new SnmpV3SecurityLevel("authNoPriv",2);
    public static final SnmpV3SecurityLevel NOAUTHNOPRIV = new SnmpV3SecurityLevel("noAuthNoPriv",1);

	/**
	 * Returns an enumeration value if it matches a string
	 * 
	 * @param s string to be checked against enumeration
	 * @return the enumeration value or null if it doesnt match an enum
	 */
	static public SnmpV3SecurityLevel valueOf(String s)
	{	
		// Case-insensitive, unlike the other valueOf methods, so the display string "authPriv"
		// parses back to AUTHPRIV.
		if (s.equalsIgnoreCase("AUTHPRIV"))
		{
			return SnmpV3SecurityLevel.AUTHPRIV;
		}
		else if (s.equalsIgnoreCase("AUTHNOPRIV"))
		{
			return SnmpV3SecurityLevel.AUTHNOPRIV;
		}	
		else if (s.equalsIgnoreCase("NOAUTHNOPRIV"))
			return SnmpV3SecurityLevel.NOAUTHNOPRIV;
		else
			return null;
	}

}
