/*
 * Holds SNMPv3 credentials: a user name plus an authentication type and password and a privacy
 * type and password, both types starting at NONE. useAuth, usePriv and deriveSecurityLevel read
 * only the two types, and deriveSecurityLevel maps them onto the three security levels. equals
 * compares all five fields, treating two nulls as a match, while hashCode uses only the user name;
 * equal users always share a name, so the two stay consistent. copy builds a new user with the
 * same field values.
 */
package com.velvedex.smconfig.itm.core.snmp;

public class SNMPV3User
{
    private String _userName;
    private SnmpV3AuthenticationType _authType = SnmpV3AuthenticationType.NONE;
    private String _authPass;
    private SnmpV3PrivacyType _privType = SnmpV3PrivacyType.NONE;
    private String _privPass;
    
    public String getAuthPass()
    {
        return _authPass;
    }

    public void setAuthPass( String authPass_ )
    {
        _authPass = authPass_;
    }

    public SnmpV3AuthenticationType getAuthType()
    {
        return _authType;
    }

    public void setAuthType( SnmpV3AuthenticationType authType_ )
    {
        _authType = authType_;
    }

    public String getPrivPass()
    {
        return _privPass;
    }

    public void setPrivPass( String privPass_ )
    {
        _privPass = privPass_;
    }

    public SnmpV3PrivacyType getPrivType()
    {
        return _privType;
    }

    public void setPrivType( SnmpV3PrivacyType privType_ )
    {
        _privType = privType_;
    }

    public String getUserName()
    {
        return _userName;
    }

    public void setUserName( String userName_ )
    {
        _userName = userName_;
    }

    /**
     * Calls equals on the stored type, so a null authentication type throws here instead of
     * returning a result.
     */
    public boolean useAuth()
    {
    	boolean b = false;
    	
    	if (! getAuthType().equals(SnmpV3AuthenticationType.NONE))
    	{
    		b = true;
    	}
    	
    	return b;
    }

    public boolean usePriv()
    {
    	boolean b = false;
    	
    	if (! getPrivType().equals(SnmpV3PrivacyType.NONE))
    	{
    		b = true;
    	}
    	
    	return b;
    }
    
    /**
     * Creates a copy of the object with the same field values.
     * 
     * @return a copy of the object
     */
    public SNMPV3User copy()
    {
    	// Types are shared, not copied; each is one of a fixed set of constants.
    	SNMPV3User tmp = new SNMPV3User();
    	tmp.setUserName((getUserName() != null) ? new String(getUserName()) : null);
    	tmp.setAuthPass((getAuthPass() != null) ? new String(getAuthPass()) : null);
    	tmp.setPrivPass((getPrivPass() != null) ? new String(getPrivPass()) : null);
    	tmp.setAuthType(getAuthType());
    	tmp.setPrivType(getPrivType());
    	
    	return tmp;
    }
    
    /**
     * Privacy is only checked once authentication is set, so MD5 with DES gives AUTHPRIV, MD5 with
     * NONE gives AUTHNOPRIV, and NONE with DES still gives NOAUTHNOPRIV. The tests compare by
     * reference, so a null type counts as set here.
     */
    public SnmpV3SecurityLevel deriveSecurityLevel()
    {
    	SnmpV3SecurityLevel level = null;
    	
    	if (getAuthType() != SnmpV3AuthenticationType.NONE)
    	{
    		if (getPrivType() != SnmpV3PrivacyType.NONE)
    		{
    			level = SnmpV3SecurityLevel.AUTHPRIV;
    		}
    		else
    		{
    			level = SnmpV3SecurityLevel.AUTHNOPRIV;
    		}
    	}
    	else
    	{
    		level = SnmpV3SecurityLevel.NOAUTHNOPRIV;
    	}
    	
    	return level;
    }
    
    @Override
    public int hashCode() 
    {	
    	// Two users with the same name share a hash even when their other fields differ, which
    	// equals then tells apart.
    	if (getUserName() != null)
    		return getUserName().hashCode();
        else
            return 42;	// an arbitrary constant
    }
    
    @Override
	public boolean equals(Object o)
    {
    	// Check for object address equality
    	if ( o == this )
            return true;  
    	
    	if ( o == null )
            return false;
    	
    	// Needs the exact same class, so an instance of a subclass is never equal to a plain
    	// SNMPV3User.
    	if ( !this.getClass().equals( o.getClass() ) )
            return false;  
    	
    	SNMPV3User that = (SNMPV3User)o;
    	
    	// Each is 1 when its field matches, with two nulls counted as a match; the result
    	// needs all five to be 1.
    	int sameUserName = (this.getUserName() == null) ? 
    					(that.getUserName() == null ? 1 : 0) 
    					: (this.getUserName().equals(that.getUserName()) ? 1 : 0);
    						
        int samePrivType = (this.getPrivType() == null) ? 
                        (that.getPrivType() == null ? 1 : 0) 
                        : (this.getPrivType().equals(that.getPrivType()) ? 1 : 0);
                
        int sameAuthType = (this.getAuthType() == null) ? 
                        (that.getAuthType() == null ? 1 : 0) 
                        : (this.getAuthType().equals(that.getAuthType()) ? 1 : 0);

        int sameAuthPass = (this.getAuthPass() == null) ? 
                        (that.getAuthPass() == null ? 1 : 0) 
                        : (this.getAuthPass().equals(that.getAuthPass()) ? 1 : 0);
                
        int samePrivPass = (this.getPrivPass() == null) ? 
                        (that.getPrivPass() == null ? 1 : 0) 
                        : (this.getPrivPass().equals(that.getPrivPass()) ? 1 : 0);                

    	 
    	// A bitwise AND of 0/1 flags is 1 only when all five are 1; one mismatch, e.g. differing
    	// privacy passwords, gives 0 and so false.
    	return ( sameUserName & samePrivType & sameAuthType & sameAuthPass & samePrivPass ) == 1;
    }
}
