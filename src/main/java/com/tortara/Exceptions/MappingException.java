package com.tortara.Exceptions;

/**
 * Thrown when a React Native map cannot be turned into an ERSDK object.
 */
public class MappingException extends Exception {
  /**
   * Carries only a message; no cause is chained.
   */
  public MappingException(String message) {
    super(message);
  }
}
