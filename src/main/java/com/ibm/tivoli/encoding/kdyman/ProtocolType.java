package com.ibm.tivoli.encoding.kdyman;

/**
 * The remote access protocols, in the order of their wire ordinals. Reordering these constants changes their ordinal values.
 */
public enum ProtocolType
{
    SMB,
    REXEC,
    RSH,
    SSH,
    ANY
}
