/*
 * Named permission using BasicPermission's hierarchical names and trailing-wildcard matching.
 */
package com.torrotix.winapi;

import java.security.BasicPermission;

public final class WinApiPermission extends BasicPermission {
  private static final long serialVersionUID = 1L;

  public WinApiPermission(String name) {
    super(name);
  }
}
