/*
 * Fixed root registry key backing HKey's static constants. It always reports open, and close,
 * closeNoError and finalize do nothing. Its lock is a no-op.
 */
package com.torrotix.winapi;

import com.torrotix.commons.util.concurrent.noop.NoopReadWriteLock;

import java.util.concurrent.locks.ReadWriteLock;

class PredefinedHKey extends HKey {
  PredefinedHKey(long value) {
    super(value);
  }
  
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
  protected void finalize() {
  }
}
