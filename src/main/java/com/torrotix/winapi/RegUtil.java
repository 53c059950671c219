/*
 * Converts between Java values and the little-endian byte layouts of registry data. These are
 * NUL-terminated UTF-16 strings, string lists closed by a double NUL, and 32- and 64-bit integers.
 * The same class lists a key's values and subkeys as lazy Iterables. Decoders check the offset and
 * length with checkArray before wrapping the array. The listings ask WinApi by index from 0 and
 * stop at the first index for which it returns null.
 */
package com.torrotix.winapi;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public final class RegUtil {
  public static byte[] encodeREG_SZ(String value) {
    byte[] result = null;
    
    if (value != null) {
      // Each char and the terminator take 2 bytes each: "ab" takes 2*(2+1)=6 bytes, ending in two
      // zero bytes.
      final int length = 2 * (value.length() + 1);
      final ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
      final CharBuffer charBuffer = buffer.asCharBuffer();
      // The CharBuffer view shares the ByteBuffer's storage and the byte order set just before, so
      // writing chars fills the backing array in little-endian order.
      charBuffer.put(value).put('\0');
      result = buffer.array();
    }
    
    return result;
  }
  
  public static byte[] encodeREG_MULTI_SZ(String... value) {
    byte[] result = null;

    if (value != null) {
      // Starts at 1 for the final list terminator; each string adds its length plus its own
      // terminator. Example: {"a","bc"} gives 1+2+3=6 chars, or 12 bytes, laid out as a\0bc\0\0. A
      // null element throws NullPointerException here.
      int length = 1;
      
      for (String s : value) {
        length += s.length() + 1;
      }
      
      // An empty list gets one extra char, giving two NULs (4 bytes) to match the write below.
      if (value.length == 0) {
        ++length;
      }
      
      length *= 2;
      final ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
      final CharBuffer charBuffer = buffer.asCharBuffer();

      for (String s : value) {
        charBuffer.put(s).put('\0');
      }
      
      if (value.length == 0) {
        charBuffer.put('\0');
      }
      
      charBuffer.put('\0');
      result = buffer.array();
    }
    
    return result;
  }

  public static byte[] encodeREG_DWORD(int value) {
    return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
  }
  
  public static byte[] encodeREG_QWORD(long value) {
    return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array();
  }
  
  public static String decodeREG_SZ(byte[] data) {
    return decodeREG_SZ(data, 0, data.length);
  }
  
  public static String decodeREG_SZ(byte[] data, int offset, int length) {
    checkArray(data, offset, length);
    
    // An odd length cannot hold whole UTF-16 units, so it is rejected.
    if (length % 2 != 0) {
      throw new IllegalArgumentException();
    }
    
    final CharBuffer charBuffer = ByteBuffer.wrap(data, offset, length).order(ByteOrder.LITTLE_ENDIAN).asCharBuffer();
    int end;
    
    // Stops at the first NUL, or at the end if there is none. Data after the terminator is
    // ignored, and an unterminated string is still decoded whole.
    for (end = 0; end < charBuffer.length(); ++end) {
      final char ch = charBuffer.charAt(end);
      
      if (ch == '\0') {
        break;
      }
    }
    
    return charBuffer.subSequence(0, end).toString();
  }
  
  public static String[] decodeREG_MULTI_SZ(byte[] data) {
    return decodeREG_MULTI_SZ(data, 0, data.length);
  }
  
  public static String[] decodeREG_MULTI_SZ(byte[] data, int offset, int length) {
    checkArray(data, offset, length);
    
    if (length % 2 != 0) {
      throw new IllegalArgumentException();
    }
    
    final List<String> result = new ArrayList<String>();
    final CharBuffer charBuffer = ByteBuffer.wrap(data, offset, length).order(
        ByteOrder.LITTLE_ENDIAN).asCharBuffer();
    // Each pass reads one string from start up to its NUL, and an empty string ends the list.
    // Example: a\0bc\0\0 gives ["a","bc"]. After "bc", start points at the final NUL, end - start
    // is 0, and the loop stops. An empty string in the middle of the data also ends decoding
    // there.
    int start = 0;
    while (true) {
      int end = findEndOfString(charBuffer, start);
      if (end - start == 0) {
        break;
      }
      result.add(charBuffer.subSequence(start, end).toString());
      start = end + 1;
      // Also stops when a string runs to the buffer's end with no terminator, since start would
      // then be past the end.
      if (end >= charBuffer.length()) {
        break;
      }
    }
    return result.toArray(new String[result.size()]);

  }

  public static int decodeREG_DWORD(byte[] data) {
    return decodeREG_DWORD(data, 0, data.length);
  }
  
  public static int decodeREG_DWORD(byte[] data, int offset, int length) {
    checkArray(data, offset, length);

    // The size must be exact. Bytes 01 00 00 00 decode to 1.
    if (length != 4) {
      throw new IllegalArgumentException();
    }
    
    return ByteBuffer.wrap(data, offset, length).order(ByteOrder.LITTLE_ENDIAN).getInt();
  }
  
  public static long decodeREG_QWORD(byte[] data) {
    return decodeREG_QWORD(data, 0, data.length);
  }
  
  public static long decodeREG_QWORD(byte[] data, int offset, int length) {
    checkArray(data, offset, length);

    if (length != 8) {
      throw new IllegalArgumentException();
    }
    
    return ByteBuffer.wrap(data, offset, length).order(ByteOrder.LITTLE_ENDIAN).getLong();
  }
  
  public static Iterable<RegValue> values(final HKey key) throws WindowsException {
    // The first value is fetched eagerly, so an error at index 0 is thrown here as
    // WindowsException. Later errors come out of next() as WindowsRuntimeException. Each
    // iterator() call starts again from that one first value.
    final RegValue initialValue = value(key, 0);
    
    return new Iterable<RegValue>() {
      public Iterator<RegValue> iterator() {
        return new Iterator<RegValue>() {
          // index is the position of the value already held. next returns that value and fetches
          // index+1 ahead, so hasNext never calls WinApi.
          private int index;
          private RegValue value = initialValue;
          
          public boolean hasNext() {
            return value != null;
          }
          
          public RegValue next() {
            if (value == null) {
              throw new NoSuchElementException();
            }
            
            final RegValue result = value;
            ++index;
            value = current();
            return result;
          }
          
          public void remove() {
            throw new UnsupportedOperationException();
          }
          
          private RegValue current() {
            try {
              return RegUtil.value(key, index);
            }
            catch (WindowsException e) {
              throw new WindowsRuntimeException(e);
            }
          }
        };
      }
    };
  }
  
  public static Iterable<String> keys(final HKey key) throws WindowsException {
    // Same look-ahead pattern as values, but for subkey names.
    final String initialValue = key(key, 0);
    
    return new Iterable<String>() {
      public Iterator<String> iterator() {
        return new Iterator<String>() {
          private int index;
          private String value = initialValue;
          
          public boolean hasNext() {
            return value != null;
          }
          
          public String next() {
            if (value == null) {
              throw new NoSuchElementException();
            }
            
            final String result = value;
            ++index;
            value = current();
            return result;
          }
          
          public void remove() {
            throw new UnsupportedOperationException();
          }
          
          private String current() {
            try {
              return RegUtil.key(key, index);
            }
            catch (WindowsException e) {
              throw new WindowsRuntimeException(e);
            }
          }
        };
      }
    };
  }
  
  private static RegValue value(HKey key, int index) throws WindowsException {
    final RefString name = new RefString();
    final RefInt type = new RefInt();
    // WinApi fills the name and type through the holders and returns the data. Null data marks the
    // end of the listing and becomes null here, which ends the iterator.
    final byte[] data = WinApi.RegEnumValue(key, index, name, type);
    
    return data != null ? new RegValue(name.value, type.value, data) : null;
  }
  
  private static String key(HKey key, int index) throws WindowsException {
    // A null name from RegEnumKeyEx marks the end of the subkeys.
    return WinApi.RegEnumKeyEx(key, index, null);
  }
  
  private static void checkArray(byte[] data, int offset, int length) {
    if (data == null) {
      throw new NullPointerException("data");
    }

    // Negative values are rejected first, so the subtraction below cannot overflow.
    if (offset < 0 || length < 0) {
      throw new IllegalArgumentException();
    }
    
    // Compared as length > data.length - offset so no int sum can overflow. Example: offset 10 on
    // a 12-byte array allows a length of at most 2.
    if (length > data.length - offset) {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Returns the index of the first NUL at or after offset, or buffer.length() if there is none. An
   * offset at the end returns the offset itself.
   */
  private static int findEndOfString(CharBuffer buffer, int offset) {
    int end;
    
    for (end = offset; end < buffer.length(); ++end) {
      final char ch = buffer.charAt(end);

      if (ch == '\0') {
        break;
      }
    }
    
    return end;
  }
  
  private RegUtil() {
  }
}
