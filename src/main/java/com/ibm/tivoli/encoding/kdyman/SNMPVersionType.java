package com.ibm.tivoli.encoding.kdyman;

/**
 * The SNMP version a manage command asks for. Reordering these constants changes their ordinal values.
 */
public enum SNMPVersionType
{
    V1,
    V2,
    V3
}
