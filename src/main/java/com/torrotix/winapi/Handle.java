/*
 * Wraps a Windows handle whose value is zero when closed; closing goes through WinApi.CloseHandle.
 * Handle has no finalize method of its own. Instead, an anonymous guardian object closes the
 * handle when it is collected. Subclasses override initFinalizerGuardian to opt out.
 */
package com.torrotix.winapi;

public class Handle extends LockableResource {
  private volatile long value;
  
  /**
   * Closes the handle on collection if it is still open.
   */
  volatile Object finalizerGuardian;
  
  /**
   * Creates an empty handle.
   */
  public Handle() {
    // Runs from the constructor, so a subclass override runs before that subclass's own fields are
    // set. The overrides shown are empty.
    initFinalizerGuardian();
  }
  
  /**
   * Gets the hex representation of the handle.
   */
  @Override
  public String toString() {
    return "0x" + Long.toHexString(value);
  }
  
  /**
   * A safe way to check if handle is open.
   */
  public boolean isOpen() {
    return value != 0;
  }
  
  /**
   * Closes handle trapping any errors.
   */
  public void closeNoError() {
    try {
      close();
    }
    catch (WindowsException swallow) {
    }
  }
  
  /**
   * Closes the handle.
   * @throws WindowsException if there is an error while closing.
   */
  public void close() throws WindowsException {
    WinApi.CloseHandle(this);
  }
  
  void initFinalizerGuardian() {
    finalizerGuardian = new Object() {
      @Override
      protected void finalize() throws Throwable {
        if (isOpen()) {
          WinApi.closeInFinalizer(Handle.this);
        }
      }
    };
  }
}
