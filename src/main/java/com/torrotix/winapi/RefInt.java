/*
 * Mutable holder that a call fills with an int, such as a byte count, a type or an error code.
 */
package com.torrotix.winapi;

/**
 * A by-reference holder for an int.
 */
public class RefInt {
  public int value;
}
