/*
 * Mutable holder that a call fills with a long, such as a file pointer or a FILETIME tick count.
 */
package com.torrotix.winapi;

/**
 * A by-reference holder for a long.
 */
public class RefLong {
  public long value;
}
