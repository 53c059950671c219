/*
 * Immutable Windows file time, counted in 100-nanosecond ticks since 1601. It converts to and from
 * java.util.Date by scaling by 10,000 ticks per millisecond and shifting by the epoch offset.
 * Equality, hashing and ordering all use the raw tick count.
 */
package com.torrotix.winapi;

import java.io.Serializable;
import java.util.Date;

public final class FileTime implements Comparable<FileTime>, Serializable {
  private static final long serialVersionUID = 1L;
  
  
  private static final long JAVA_EPOCH_IN_TICKS = 116444736000000000L; // 100 ns ticks from 1601-01-01 to 1970-01-01 UTC
  private static final long TICKS_PER_MILLI = 10000L; // ticks are 100 ns intervals
  
  private final long ticks;
  
  
  public FileTime(Date date) {
    // Example: new Date(0) gives 0*10000 + 116444736000000000, which is exactly the epoch
    // constant. The long product can overflow only for dates far beyond any real file time.
    this(date.getTime() * TICKS_PER_MILLI + JAVA_EPOCH_IN_TICKS);
  }

  public FileTime(long ticks) {
    this.ticks = ticks;
  }
  
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof FileTime) {
      final FileTime rhs = (FileTime)obj;
      return this.ticks == rhs.ticks;
    }
    
    return false;
  }
  
  @Override
  public int hashCode() {
    return (int)(ticks ^ (ticks >>> 32));
  }
  
  @Override
  public String toString() {
    return toDate().toString();
  }
  
  public int compareTo(FileTime rhs) {
    if (rhs == null) {
      throw new NullPointerException();
    }
    
    return this.ticks < rhs.ticks ? -1 :
           this.ticks == rhs.ticks ? 0 :
                                     1;
  }
  
  public long getTicks() {
    return ticks;
  }
  
  public Date toDate() {
    // Integer division drops ticks below a millisecond. Example: epoch+15000 ticks gives 1 ms, so
    // a round trip through Date can lose precision.
    final long millis = (this.ticks - JAVA_EPOCH_IN_TICKS) / TICKS_PER_MILLI;
    return new Date(millis);
  }
}
