/*
 * Builds the two strings a process-creation call takes: an environment block of NUL-terminated
 * entries closed by one more NUL, and a single command line joined from argument strings.
 * Arguments that contain spaces or tabs get quotes. Both environment builders return null for null
 * input, so a caller can pass an absent environment straight through. All methods are static and
 * keep no state.
 */
package com.torrotix.winapi;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class CreateProcessUtil {
  /**
   * Example: {A=1} gives "A=1\0\0". An empty map gives "\0\0", so the block still holds one empty
   * entry before the final terminator. A null key or value is written as the text "null" by
   * StringBuilder.append.
   */
  public static String createEnvironment(Map<String, String> env) {
    String result = null;
    
    if (env != null) {
      final StringBuilder builder = new StringBuilder();
      
      for (Map.Entry<String, String> entry : env.entrySet()) {
        builder.append(entry.getKey());
        builder.append('=');
        builder.append(entry.getValue());
        builder.append('\0');
      }
      
      if (builder.length() == 0) {
        builder.append('\0');
      }
      
      builder.append('\0');
      result = builder.toString();
    }
    
    return result;
  }

  public static String createEnvironment(String[] strings) {
    String result = null;
    
    if (strings != null) {
      final StringBuilder builder = new StringBuilder();
      
      for (String string : strings) {
        // Entries already ending in NUL are kept as they are, so they are not terminated twice. A
        // null entry becomes a lone NUL.
        builder.append(terminate(string));
      }
      
      if (builder.length() == 0) {
        builder.append("\0");
      }
      
      builder.append("\0");
      result = builder.toString();
    }
    
    return result;
  }
  
  public static String createCommandLine(List<String> command) {
    // The list is copied so the caller's list is not changed. An empty list throws
    // IndexOutOfBoundsException at get(0).
    List<String> commandLine = new ArrayList<String>(command);
    // Only the program path is normalized through File.getPath, which rewrites separators in the
    // platform's form.
    commandLine.set(0, new File(commandLine.get(0)).getPath());
    final StringBuilder buffer = new StringBuilder();
    
    for (int i = 0; i < commandLine.size(); ++i) {
      if (i > 0) {
        buffer.append(' ');
      }

      String s = commandLine.get(i);
      
      if (s.indexOf(' ') >= 0 || s.indexOf('\t') >= 0) {
        // An argument that already starts with a quote is taken as quoted by the caller. It must
        // also end with a quote, or IllegalArgumentException is thrown.
        if (s.charAt(0) != '"') { // Not yet quoted
          buffer.append('"');     // Prefix s with a double quote
          
          buffer.append(s);
          

          // A trailing backslash would otherwise escape the closing quote, so it is doubled: C:\My
          // Dir\ becomes "C:\My Dir\\".
          if (s.endsWith("\\")) {
            buffer.append("\\");  // Escape a trailing backslash
          }


          buffer.append('"');     // Postfix s with a double quote

        }
        else if (!s.endsWith("\"")) { // Opening quote without a closing quote
          throw new IllegalArgumentException();
        }
        else {
          buffer.append(s);
        }
      }
      else {
        buffer.append(s);
      }
    }
    
    return buffer.toString();
  }

  /**
   * An empty string makes charAt(-1) throw StringIndexOutOfBoundsException.
   */
  private static String terminate(String string) {
    if (string == null) {
      return "\0";
    }
    
    if (string.charAt(string.length() - 1) == '\0') {
      return string;
    }
    
    return string + '\0';
  }
  
  private CreateProcessUtil() {
  }
}
