/*
 * An exception that carries a list of rejected parameters along with a cause message.
 * InvalidParameter records each parameter's name, its expected values and a reason.
 * InvalidParameterReason supplies the reasons as fixed instances that are compared by identity.
 */
package com.velvedex.smconfig.itm.ssm.install;

import java.util.ArrayList;
import java.util.List;

public class InvalidParametersException extends Exception
{
  private static final long serialVersionUID = 1L;
  private final List _invalidParams;
  private final String _causeMsg;

  /**
   * Null arguments become an empty list and an empty string, so the getters and getMessage never
   * return null.
   */
  public InvalidParametersException(List invalidParams, String message)
  {
    this._invalidParams = (invalidParams == null ? new ArrayList() : invalidParams);

    this._causeMsg = (message == null ? "" : message);
  }

  @Override
  public String getMessage()
  {
    // Appends the list size to the cause, e.g. a cause of bad input with two entries reads "bad
    // input, 2 invalid" followed by the word for parameters.
    return this._causeMsg + ", " + this._invalidParams.size() + " invalid paramaters";
  }

  public List getInvalidParameters()
  {
    return this._invalidParams;
  }

  public String getCauseMessage()
  {
    return this._causeMsg;
  }

  /**
   * The private constructor limits the reasons to the three constants below, so callers compare
   * them with ==.
   */
  public static final class InvalidParameterReason
  {
    private InvalidParameterReason()
    {
    }

    public static final InvalidParameterReason BADVALUE = new InvalidParameterReason();
    public static final InvalidParameterReason UNKNOWNPROPERTY = new InvalidParameterReason();
    public static final InvalidParameterReason MISSING = new InvalidParameterReason();
  }

  public static final class InvalidParameter
  {
    private InvalidParameterReason _reason;
    private String _parName;
    private String _expectedValues;

    public InvalidParameter(InvalidParameterReason reason, String parameterName, String expectedValues)
    {
      this._reason = reason;
      this._parName = parameterName;
      this._expectedValues = expectedValues;
    }

    public String getParameterName()
    {
      return this._parName;
    }

    public String getExpectedValues()
    {
      return this._expectedValues;
    }

    public InvalidParameterReason getReason()
    {
      return this._reason;
    }
  }
}
