/*
 * Unchecked exception for ASN failures; each of its three constructors hands a message, a cause,
 * or both straight to RuntimeException.
 */
package com.velvedex.smconfig.itm.core.snmp;

public class AsnException extends RuntimeException
{
    private static final long serialVersionUID = 10L;

    public AsnException (String m_)
    {
        super (m_);
    }

    public AsnException (String m_, Throwable t_)
    {
        super (m_, t_);
    }

    public AsnException (Throwable t_)
    {
        super (t_);
    }

}
