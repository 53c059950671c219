/*
 * Mutable String holder with a public field, used to return a string through an argument, as
 * RegUtil does for RegEnumValue names. Equality and hash follow the current value, and two null
 * values count as equal.
 */
package com.torrotix.winapi;

import java.io.Serializable;

public class RefString implements Comparable<RefString>, Serializable {
  private static final long serialVersionUID = 1L;

  
  public String value;
  
  public RefString() {
  }
  
  public RefString(String value) {
    this.value = value;
  }
  
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof RefString) {
      RefString rhs = (RefString)obj;
      return this.value != null ? this.value.equals(rhs.value) : rhs.value == null;
    }
    
    return false;
  }
  
  @Override
  public int hashCode() {
    return value != null ? value.hashCode() : 0;
  }
  
  @Override
  public String toString() {
    return String.valueOf(value);
  }

  public int compareTo(RefString rhs) {
    // Unlike equals, the ordering refuses nulls: a null holder or a null value on either side
    // throws NullPointerException.
    if (value == null || rhs == null || rhs.value == null) {
      throw new NullPointerException();
    }
    
    return value.compareTo(rhs.value);
  }
}
