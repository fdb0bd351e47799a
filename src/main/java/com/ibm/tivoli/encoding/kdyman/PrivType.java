package com.ibm.tivoli.encoding.kdyman;

/**
 * The SNMP v3 privacy type of a manage command's user. Reordering these constants changes their ordinal values.
 */
public enum PrivType
{
    PRIV_NONE,
    PRIV_DES
}
