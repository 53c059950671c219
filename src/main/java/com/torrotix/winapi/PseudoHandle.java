/*
 * Handle that always reports open and ignores close. It uses a no-op lock and sets up no finalizer
 * guardian, so collecting it never calls WinApi.closeInFinalizer.
 */
package com.torrotix.winapi;

import com.torrotix.commons.util.concurrent.noop.NoopReadWriteLock;

import java.util.concurrent.locks.ReadWriteLock;

class PseudoHandle extends Handle {
  @Override
  public boolean isOpen() {
    return true;
  }
  
  @Override
  public void close() {
  }

  @Override
  public void closeNoError() {
  }
  
  @Override
  protected ReadWriteLock initLock() {
    return new NoopReadWriteLock();
  }
  
  @Override
  void initFinalizerGuardian() {
  }
}
