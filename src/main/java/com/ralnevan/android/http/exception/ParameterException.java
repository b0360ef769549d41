package com.ralnevan.android.http.exception;

/**
 * Thrown when a client is built with missing or empty credentials.
 */
public class ParameterException extends Exception
{
  /**
   * Carries no message or cause, so only the type tells what went wrong.
   */
  public ParameterException()
  {
    super();
  }
}
