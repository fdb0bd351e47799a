package com.ibm.tivoli.encoding.kdyman;

/**
 * Reordering these constants changes their ordinal values.
 */
public enum AuthType
{
    /** Indicates no authentication required. */
    AUTH_NONE,

    /** Indicates all communication using MD5 authentication. */
    AUTH_MD5,

    /** Indicates all communication using SHA authentication. */
    AUTH_SHA
}
