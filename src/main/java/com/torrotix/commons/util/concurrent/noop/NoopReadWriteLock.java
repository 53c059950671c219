/*
 * ReadWriteLock whose read and write locks do nothing, for resources that need no locking, such
 * as pseudo handles and predefined registry keys.
 */
package com.torrotix.commons.util.concurrent.noop;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

public class NoopReadWriteLock implements ReadWriteLock {
  private static final Lock LOCK = new Lock() {
    public void lock() {
    }

    public void lockInterruptibly() {
    }

    public boolean tryLock() {
      return true;
    }

    public boolean tryLock(long time, TimeUnit unit) {
      return true;
    }

    public void unlock() {
    }

    public Condition newCondition() {
      throw new UnsupportedOperationException();
    }
  };

  public Lock readLock() {
    return LOCK;
  }

  public Lock writeLock() {
    return LOCK;
  }
}
