/*
 * A checked exception that carries a CalExceptionCode alongside its message; getErrorCode reads
 * the numeric code from that stored enum constant.
 */
package com.raltarel.qp.calendar.common;

public class CalException extends Exception
{
  private final CalExceptionCode calExceptionCode;

  public CalException(CalExceptionCode calExceptionCode)
  {
    // Reads the message from the code before delegating, so passing null here throws
    // NullPointerException at construction.
    this(calExceptionCode.getMessage(), calExceptionCode);
  }

  public CalException(String message, CalExceptionCode calExceptionCode)
  {
    super(message);
    this.calExceptionCode = calExceptionCode;
  }

  public CalException(String message, CalExceptionCode calExceptionCode, Throwable cause)
  {
    super(message, cause);
    this.calExceptionCode = calExceptionCode;
  }

  public CalExceptionCode getCalExceptionCode()
  {
    return calExceptionCode;
  }

  public int getErrorCode()
  {
    // Throws NullPointerException if a null code was passed to one of the other constructors.
    return calExceptionCode.getCode();
  }
}
