/*
 * Mutable boolean holder with a public field, letting a call hand a result back through an
 * argument. Equality, hash and ordering follow the current value. A holder changed after going
 * into a hashed collection can no longer be found there. In the ordering, false sorts before true.
 */
package com.torrotix.winapi;

import java.io.Serializable;

public class RefBoolean implements Comparable<RefBoolean>, Serializable {
  private static final long serialVersionUID = 1L;

  
  public boolean value;
  
  public RefBoolean() {
  }
  
  public RefBoolean(boolean value) {
    this.value = value;
  }
  
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof RefBoolean) {
      RefBoolean rhs = (RefBoolean)obj;
      return this.value == rhs.value;
    }
    
    return false;
  }
  
  @Override
  public int hashCode() {
    // Uses the same constants as Boolean.hashCode, so a holder hashes like the boxed value.
    return value ? 1231 : 1237;
  }
  
  @Override
  public String toString() {
    return String.valueOf(value);
  }

  public int compareTo(RefBoolean rhs) {
    if (rhs == null) {
      throw new NullPointerException("rhs");
    }
    
    return value == rhs.value ? 0 :
           value              ? 1 :
                                -1;
  }
}
