/*
 * Names Windows error codes; HandleInputStream treats a broken pipe as end of stream.
 */
package com.torrotix.winapi;

public final class Errors {
  public static final int ERROR_BROKEN_PIPE = 109;
  
  private Errors() {
  }
}
