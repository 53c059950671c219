/*
 * Gives each resource a read/write lock created by the overridable initLock. lockRead and
 * lockWrite acquire that lock and return it, and the caller must unlock it. Pseudo handles and
 * predefined keys override initLock with a no-op lock.
 */
package com.torrotix.winapi;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

abstract class LockableResource {
  /**
   * Set while the superclass is being built, so an initLock override must not depend on subclass
   * fields.
   */
  private final ReadWriteLock lock = initLock();
  
  protected LockableResource() {
  }
  
  ReadWriteLock lock() {
    return lock;
  }
  
  Lock lockRead() {
    final Lock lock = lock().readLock();
    lock.lock();
    return lock;
  }

  Lock lockWrite() {
    final Lock lock = lock().writeLock();
    lock.lock();
    return lock;
  }
  
  protected ReadWriteLock initLock() {
    return new ReentrantReadWriteLock();
  }
}
