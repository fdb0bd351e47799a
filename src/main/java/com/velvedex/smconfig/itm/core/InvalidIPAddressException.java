package com.velvedex.smconfig.itm.core;

/**
 * This exception is thrown if there is an invalid address being supplied to
 * the IPAddress
 */
public class InvalidIPAddressException extends Exception {
    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 10L;
}
