/*
 * Stand-in for the OS agent installer's failure: a message id and its parameters.
 */
package com.ibm.tivoli.itm.install.remote;

import java.util.Arrays;
import java.util.List;

public class CreateNodeException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String _errorID;
    private final List<String> _params;

    public CreateNodeException(String errorID, String... params) {
        super(errorID + " " + Arrays.toString(params));
        _errorID = errorID;
        _params = Arrays.asList(params);
    }

    public String getErrorID() {
        return _errorID;
    }

    public List<String> getParamValues() {
        return _params;
    }
}
