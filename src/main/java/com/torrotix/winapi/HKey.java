/*
 * Wraps a Windows registry key handle whose value is zero when no key is held. Closing goes
 * through WinApi.RegCloseKey. A finalizer passes a still-open key to WinApi.closeInFinalizer. The
 * static root keys are PredefinedHKey instances: they always report open, ignore close and
 * finalize, and use a no-op lock.
 */
package com.torrotix.winapi;

/**
 * A Windows HKEY.
 */
public class HKey extends LockableResource {
  public static final HKey CLASSES_ROOT      = new PredefinedHKey(0x80000000L);
  public static final HKey CURRENT_USER      = new PredefinedHKey(0x80000001L);
  public static final HKey LOCAL_MACHINE     = new PredefinedHKey(0x80000002L);
  public static final HKey USERS             = new PredefinedHKey(0x80000003L);
  public static final HKey PERFORMANCE_DATA  = new PredefinedHKey(0x80000004L);
  public static final HKey PERFORMANCE_TEXT  = new PredefinedHKey(0x80000050L);
  public static final HKey PERFORMANCE_NLSTEXT =
    new PredefinedHKey(0x80000060L);
  public static final HKey CURRENT_CONFIG    = new PredefinedHKey(0x80000005L);
  public static final HKey DYN_DATA          = new PredefinedHKey(0x80000006L);
  
  /**
   * Zero means no key. The field is volatile, so isOpen on any thread sees the latest write.
   */
  private volatile long value;
  
  /**
   * Creates a HKEY with the specified value.
   * @param value the value.
   */
  HKey(long value) {
    this.value = value;
  }

  /**
   * Creates an empty HKEY.
   */
  HKey() {
  }
  
  /**
   * A safe way to check if the key is open.
   */
  public boolean isOpen() {
    return value != 0;
  }
  
  /**
   * Closes the key trapping any errors.
   */
  public void closeNoError() {
    // Any WindowsException from RegCloseKey is dropped, so this is suited to cleanup paths.
    try {
      close();
    }
    catch (WindowsException swallow) {
    }
  }
  
  /**
   * Closes the key.
   * @throws WindowsException if there is an error while closing.
   */
  public void close() throws WindowsException {
    WinApi.RegCloseKey(this);
  }
  
  @Override
  protected void finalize() throws Throwable {
    // Predefined keys override this with an empty finalize, so the shared roots are never closed
    // on collection.
    if (isOpen()) {
      WinApi.closeInFinalizer(this);
    }
  }
}
