/*
 * Mutable holder that a call fills with a FileTime; value stays null until assigned.
 */
package com.torrotix.winapi;

/**
 * A by-reference holder for a FileTime.
 */
public class RefFileTime {
  public FileTime value;
}
