/*
 * Mutable bean for a process or handle security setting: an untyped security descriptor, null by
 * default, and whether handles are inheritable, false by default.
 */
package com.torrotix.winapi;

public class SecurityAttributes {
  private Object securityDescriptor;
  private boolean inheritHandle;


  public Object getSecurityDescriptor() {
    return securityDescriptor;
  }

  public void setSecurityDescriptor(Object securityDescriptor) {
    this.securityDescriptor = securityDescriptor;
  }

  public boolean isInheritHandle() {
    return inheritHandle;
  }

  public void setInheritHandle(boolean inheritHandle) {
    this.inheritHandle = inheritHandle;
  }
}
