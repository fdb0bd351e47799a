package com.velvedex.smconfig.itm.core.snmp;

/**
 * Notification kind; getEnumValue gives 1 for TRAP and 2 for INFORM.
 */
public class SnmpV3TrapType
{
    private int _value;
    
    private SnmpV3TrapType( int val_ )
    {
        _value = val_;
    }
    
    public int getEnumValue()
    {
        return _value;
    }
    
    public static final SnmpV3TrapType INFORM = new SnmpV3TrapType(2);
    public static final SnmpV3TrapType TRAP = new SnmpV3TrapType(1);

	/**
	 * Returns an enumeration value if it matches a string
	 * 
	 * @param s string to be checked against enumeration
	 * @return the enumeration value or null if it doesnt match an enum
	 */
	static public SnmpV3TrapType valueOf(String s)
	{	
		// Case-sensitive; anything else, including "trap", returns null, and a null argument
		// throws.
		if (s.equals("INFORM"))
		{
			return SnmpV3TrapType.INFORM;
		}
		else if (s.equals("TRAP"))
		{
			return SnmpV3TrapType.TRAP;
		}	
		else
			return null;
	}

}
