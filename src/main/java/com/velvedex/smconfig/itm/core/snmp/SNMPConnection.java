/*
 * Holds the settings for reaching an SNMP agent, with defaults of port 161, community "public",
 * version V2C, timeout 10, 3 retries, bulk requests off and no v3 user. Which credentials apply
 * follows from the version: the community string for V1 and V2C, the v3 user only for V3 with a
 * user set. copy gives a second set of settings that can be changed without touching this one.
 */
package com.velvedex.smconfig.itm.core.snmp;

public class SNMPConnection
{
    private int _port = 161;
    private String _community = "public";
    private SNMPVersion _snmpVersion = SNMPVersion.V2C;
    private int _timeout = 10;
    private int _retries = 3;
    private boolean _getBulk = false;
    private SNMPV3User _v3User = null;
    
    /**
     * Creates a copy of the object with the same field values.
     * 
     * @return a copy of the object
     */
    public SNMPConnection copy()
    {
    	// Every field is copied through its setter; the v3 user alone needs the separate step
    	// below.
    	SNMPConnection tmp = new SNMPConnection();
    	tmp.setCommunity((getCommunity() != null) ? new String(getCommunity()) : null);
    	tmp.setSnmpVersion(getSnmpVersion());
    	tmp.setPort(getPort());
    	tmp.setTimeout(getTimeout());
    	tmp.setRetries(getRetries());
    	tmp.setGetBulk(isGetBulk());
    	
    	// The user is copied rather than shared, so later changes to the copy's user leave this
    	// object's user alone; a null user stays null.
    	if (_v3User != null)
    	{
    		tmp._v3User = _v3User.copy();
    	}	
    	
    	return tmp;
    }

    public String getCommunity()
    {
        return _community;
    }

    public void setCommunity( String community_ )
    {
        _community = community_;
    }

    public boolean isGetBulk()
    {
        return _getBulk;
    }

    public void setGetBulk( boolean getBulk_ )
    {
        _getBulk = getBulk_;
    }

    public int getPort()
    {
        return _port;
    }

    public void setPort( int port_ )
    {
        _port = port_;
    }

    public int getRetries()
    {
        return _retries;
    }

    public void setRetries( int retries_ )
    {
        _retries = retries_;
    }

    public SNMPVersion getSnmpVersion()
    {
        return _snmpVersion;
    }

    public void setSnmpVersion( SNMPVersion version_ )
    {
        _snmpVersion = version_;
    }

    public int getTimeout()
    {
        return _timeout;
    }

    public void setTimeout( int timeout_ )
    {
        _timeout = timeout_;
    }

    public SNMPV3User getV3User()
    {
        return _v3User;
    }

    public void setV3User( SNMPV3User user_ )
    {
        _v3User = user_;
    }

    /**
     * A null version matches neither constant, so this returns false.
     */
    public boolean useCommunityString()
    {
    	boolean b = false;
    	
    	if (_snmpVersion == SNMPVersion.V1 || _snmpVersion == SNMPVersion.V2C)
    	{
    		b = true;
    	}
    	
    	return b;
    }

    /**
     * The null check comes first, but equals is called on the version, so a null version with a
     * user set throws.
     */
    public boolean useV3UserInfo()
    {
    	boolean b = false;
    	
    	if (_v3User != null && _snmpVersion.equals(SNMPVersion.V3))
    	{
    		b = true;
    	}
    	
    	return b;
    }
}
