package com.ibm.tivoli.encoding.kdyman;

/**
 * The kinds of result the server sends; the type selects the part of KDYResult that is encoded. Reordering these constants changes their ordinal values.
 */
public enum ResultType
{
    KDYINITRESULT,
    KDYTASKSTARTED,
    KDYTASKRESULT,
    KDYSTOPRESULT
}
