package com.velvedex.smconfig.itm.core.snmp;

/**
 * A fixed set of versions; only the three constants exist, so == comparison is reliable.
 */
public class SNMPVersion
{
    private final int _ver;

    private SNMPVersion( int ver_ )
    {
        _ver = ver_;
    }
    
    public static final SNMPVersion V1 = new SNMPVersion( 0 );
    
    public static final SNMPVersion V2C = new SNMPVersion( 1 );
    
    /**
     * The internal value skips 2; toString maps 0, 1 and 3 back to their names.
     */
    public static final SNMPVersion V3 = new SNMPVersion( 3 );
    
    /**
	 * Returns an enumeration value if it matches a string
	 * 
	 * @param s
	 * @return the enumeration value or null if it doesnt a match
	 */
	static public SNMPVersion valueOf(String s)
	{	
		// The inverse of toString and case-sensitive; unknown names return null, and a null
		// argument throws.
		if (s.equals("V1"))
		{
			return SNMPVersion.V1;
		}
		else if (s.equals("V2C"))
		{
			return SNMPVersion.V2C;
		}	
		else if (s.equals("V3"))
			return SNMPVersion.V3;
		else
			return null;
	}
	
	public String toString()
	{
		switch(_ver)
		{
		case 0:
			return "V1";
		case 1:
			return "V2C";
		case 3:
			return "V3";
		default:
			return "";
		}
	}

}
