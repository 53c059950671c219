/*
 * Prepares Windows paths for extended-length use: it canonicalizes them and adds the \\?\ or
 * \\?\UNC\ prefix. Three kinds of path are left unchanged: paths already prefixed, device paths,
 * and paths whose last part is a reserved device name such as CON or LPT1. The name checks take
 * the text after the last slash or backslash and compare it case-insensitively against a fixed
 * set.
 */
package com.torrotix.winapi;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public final class PathUtil {
  private static final Set<String> specialFiles;
  
  static {
    // Case-insensitive ordering lets contains match "con" and "Con" as well as "CON". Only the
    // bare name matches, so "CON.txt" is not counted as special.
    final TreeSet<String> files = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    
    files.addAll(Arrays.asList(
      "CON",
      "PRN",
      "AUX",
      "NUL",
      "COM1",
      "COM2",
      "COM3",
      "COM4",
      "COM5",
      "COM6",
      "COM7",
      "COM8",
      "COM9",
      "LPT1",
      "LPT2",
      "LPT3",
      "LPT4",
      "LPT5",
      "LPT6",
      "LPT7",
      "LPT8",
      "LPT9"));
    
    specialFiles = Collections.unmodifiableSet(files);
  }
  
  private static final String UNC_PREFIX = "\\\\";
  private static final String LONG_PREFIX = "\\\\?\\";
  private static final String LONG_UNC_PREFIX = "\\\\?\\UNC\\";
  private static final String DEVICE_PREFIX = "\\\\.\\";
    
  /**
   * Creates a path suitable to use extended length paths if not already using them, and if the
   * path does not contain any special file names.
   * 
   * @param path the preferred path, may be relative
   * @return absolute path suitable to use as extended length path
   */
  public static String createLongPath(String path) {
    String result = path;
    
    // A null path, or one that fails the checks, is returned as it was given.
    if (path != null && isValidForLongPath(path)) {
      try {
        // getCanonicalPath makes relative paths absolute against the working directory and
        // resolves . and .. segments. The prefix is added only to that resolved form.
        result = new File(path).getCanonicalPath();
        
        // Example: \\server\share\a becomes \\?\UNC\server\share\a, because the two leading
        // backslashes are replaced. C:\a simply becomes \\?\C:\a.
        if (result.startsWith(UNC_PREFIX)) {
          result = LONG_UNC_PREFIX + result.substring(UNC_PREFIX.length());
        }
        else {
          result = LONG_PREFIX + result;
        }
      }
      catch (IOException e) {
        // The IOException is wrapped in an unchecked exception, so the method declares no checked
        // exception.
        throw new RuntimeException("Cannot canonicalize path: " + path, e);
      }
    }
    
    return result;
  }
  
  /**
   * Checks if the specified path represents the null device NUL in Windows.
   * 
   * @param path the path in question
   * @return true if and only if the path represents NUL, otherwise false
   */
  public static boolean isNul(String path) {
    // A null path reaches equalsIgnoreCase on null and throws NullPointerException.
    return getName(path).equalsIgnoreCase("NUL");
  }
  
  public static boolean isSpecialFile(String path) {
    return specialFiles.contains(getName(path));
  }
  
  private static String getName(String path) {
    String result = path;
    
    if (result != null) {
      // Both separators are checked because either may appear: "C:/dir\\NUL" yields "NUL". A path
      // with no separator is returned whole.
      final int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
      
      if (i >= 0) {
        result = result.substring(i + 1);
      }
    }
    
    return result;
  }
  
  private static boolean isValidForLongPath(String path) {
    // A long UNC path also starts with \\?\, so the first test already excludes it.
    return !path.startsWith(LONG_PREFIX) &&
           !path.startsWith(DEVICE_PREFIX) &&
           !isSpecialFile(path);
  }
  
  private PathUtil() {
  }
}
