/*
 * Checks the helpers that make no native call: RegUtil's registry data codecs, CreateProcessUtil's
 * command line and environment builders, PathUtil's long-path and device-name checks, FileTime's
 * conversion to and from Date, and WindowsUserName parsing and equality. Round trips are paired
 * with empty, null, malformed and out-of-range input.
 */
package com.torrotix.winapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class HelpersTest {
  @Test
  public void regUtilCodecsRoundTrip() {
    // REG_SZ data is UTF-16 little-endian with a two-byte terminator, so "ab" becomes six bytes,
    // and a surrogate pair survives the round trip.
    assertArrayEquals(new byte[] {'a', 0, 'b', 0, 0, 0}, RegUtil.encodeREG_SZ("ab"));
    assertEquals("h\u00e9llo \ud83d\ude00", RegUtil.decodeREG_SZ(RegUtil.encodeREG_SZ("h\u00e9llo \ud83d\ude00")));
    assertNull(RegUtil.encodeREG_SZ(null));
    // Unterminated data is decoded whole; data after the terminator is ignored.
    assertEquals("ab", RegUtil.decodeREG_SZ(new byte[] {'a', 0, 'b', 0}));
    // The offset/length form decodes only bytes 2 to 7, so the result starts at 'b' and stops at
    // the terminator before 'c'.
    assertEquals("b", RegUtil.decodeREG_SZ(new byte[] {'a', 0, 'b', 0, 0, 0, 'c', 0}, 2, 6));

    assertArrayEquals(new String[] {"a", "bc"},
        RegUtil.decodeREG_MULTI_SZ(RegUtil.encodeREG_MULTI_SZ("a", "bc")));
    // An empty REG_MULTI_SZ encodes as four zero bytes and decodes to no strings.
    assertArrayEquals(new byte[4], RegUtil.encodeREG_MULTI_SZ());
    assertEquals(0, RegUtil.decodeREG_MULTI_SZ(RegUtil.encodeREG_MULTI_SZ()).length);
    // The second string lacks a terminator yet is still returned.
    assertArrayEquals(new String[] {"a", "b"}, RegUtil.decodeREG_MULTI_SZ(new byte[] {'a', 0, 0, 0, 'b', 0}));

    // DWORD and QWORD data are little-endian, so 1 becomes {1,0,0,0}. At offset 1, the eight bytes
    // 8,0,…,0 decode to 8.
    assertArrayEquals(new byte[] {1, 0, 0, 0}, RegUtil.encodeREG_DWORD(1));
    assertEquals(-2, RegUtil.decodeREG_DWORD(RegUtil.encodeREG_DWORD(-2)));
    assertEquals(0x0102030405060708L, RegUtil.decodeREG_QWORD(RegUtil.encodeREG_QWORD(0x0102030405060708L)));
    assertEquals(8, RegUtil.decodeREG_QWORD(new byte[] {9, 8, 0, 0, 0, 0, 0, 0, 0, 9}, 1, 8));
  }

  @Test
  public void regUtilDecodersRejectBadLengths() {
    // Data too short for a DWORD or QWORD, or of odd length for string types, is
    // IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> RegUtil.decodeREG_DWORD(new byte[3]));
    assertThrows(IllegalArgumentException.class, () -> RegUtil.decodeREG_QWORD(new byte[4]));
    assertThrows(IllegalArgumentException.class, () -> RegUtil.decodeREG_SZ(new byte[3]));
    assertThrows(IllegalArgumentException.class, () -> RegUtil.decodeREG_MULTI_SZ(new byte[5]));
    // A range past the array end (10+4 > 12) or with a negative offset is also refused, while a
    // null array throws NullPointerException even with length 0.
    assertThrows(IllegalArgumentException.class, () -> RegUtil.decodeREG_SZ(new byte[12], 10, 4));
    assertThrows(IllegalArgumentException.class, () -> RegUtil.decodeREG_DWORD(new byte[4], -1, 4));
    assertThrows(NullPointerException.class, () -> RegUtil.decodeREG_SZ(null, 0, 0));
  }

  @Test
  public void commandLineQuotesArgumentsWithBlanks() {
    // Arguments that contain a space or tab are quoted, and the rest are joined as given with
    // single spaces.
    assertEquals("prog \"a b\" c \"t\tab\"", CreateProcessUtil.createCommandLine(Arrays.asList("prog", "a b", "c", "t\tab")));
    // The trailing backslash is doubled so it does not escape the closing quote.
    assertEquals("prog \"C:\\My Dir\\\\\"", CreateProcessUtil.createCommandLine(Arrays.asList("prog", "C:\\My Dir\\")));
    // An argument already fully quoted is kept, one with an unmatched quote is refused, and an
    // empty list fails with IndexOutOfBoundsException.
    assertEquals("prog \"x y\"", CreateProcessUtil.createCommandLine(Arrays.asList("prog", "\"x y\"")));
    assertThrows(IllegalArgumentException.class,
        () -> CreateProcessUtil.createCommandLine(Arrays.asList("prog", "\"x y")));
    assertThrows(IndexOutOfBoundsException.class,
        () -> CreateProcessUtil.createCommandLine(Collections.<String>emptyList()));
  }

  @Test
  public void environmentBlocks() {
    Map<String, String> env = new LinkedHashMap<String, String>();
    env.put("A", "1");
    env.put("B", "x y");
    // Each NAME=value entry ends in a NUL and the block adds one more. An empty map still gives
    // two NULs, while null gives no block, and LinkedHashMap keeps the order fixed.
    assertEquals("A=1\0B=x y\0\0", CreateProcessUtil.createEnvironment(env));
    assertEquals("\0\0", CreateProcessUtil.createEnvironment(new LinkedHashMap<String, String>()));
    assertNull(CreateProcessUtil.createEnvironment((Map<String, String>) null));

    // The array form accepts NAME=value strings and adds no second NUL to an entry that already
    // ends in one.
    assertEquals("A=1\0B=2\0\0", CreateProcessUtil.createEnvironment(new String[] {"A=1", "B=2\0"}));
    assertEquals("\0\0", CreateProcessUtil.createEnvironment(new String[0]));
    assertNull(CreateProcessUtil.createEnvironment((String[]) null));
  }

  @Test
  public void longPaths() throws Exception {
    // A relative path is made canonical and gets the \\?\ prefix.
    assertEquals("\\\\?\\" + new File("some/dir/../file").getCanonicalPath(), PathUtil.createLongPath("some/dir/../file"));
    // Prefixed, UNC-prefixed, device and special paths are left as they are.
    for (String path : new String[] {"\\\\?\\C:\\a", "\\\\?\\UNC\\server\\share", "\\\\.\\COM1", "C:\\dir\\con", "lpt9"}) {
      assertEquals(path, PathUtil.createLongPath(path));
    }
    assertNull(PathUtil.createLongPath(null));

    // Either slash separates path elements and case is ignored. Only exact device names match, so
    // CON.txt and COM10 are not special, and isNul works the same way for NUL alone.
    assertTrue(PathUtil.isSpecialFile("C:/dir\\Aux"));
    assertFalse(PathUtil.isSpecialFile("CON.txt"));
    assertFalse(PathUtil.isSpecialFile("COM10"));
    assertTrue(PathUtil.isNul("C:\\dir/nul"));
    assertFalse(PathUtil.isNul("nul.txt"));
    assertThrows(NullPointerException.class, () -> PathUtil.isNul(null));
  }

  @Test
  public void fileTimeAgainstDate() {
    // Date(0) maps to 116444736000000000 ticks. With 100-ns ticks, the 15000 ticks below truncate
    // to 1 ms.
    assertEquals(116444736000000000L, new FileTime(new Date(0)).getTicks());
    assertEquals(new Date(1234567890123L), new FileTime(new Date(1234567890123L)).toDate());
    // Ticks below a millisecond are dropped on the way to a Date.
    assertEquals(new Date(1), new FileTime(116444736000000000L + 15000).toDate());
    // Equality, hashing and ordering follow the tick count, and comparing with null throws.
    assertEquals(new FileTime(5), new FileTime(5));
    assertEquals(new FileTime(5).hashCode(), new FileTime(5).hashCode());
    assertTrue(new FileTime(4).compareTo(new FileTime(5)) < 0);
    assertTrue(new FileTime(6).compareTo(new FileTime(5)) > 0);
    assertThrows(NullPointerException.class, () -> new FileTime(5).compareTo(null));
  }

  @Test
  public void windowsUserNames() {
    // parse splits at the backslash. An empty domain becomes null, and a name without a domain
    // prints without one.
    WindowsUserName name = WindowsUserName.parse("CORP\\bob");
    assertEquals("CORP", name.getDomain());
    assertEquals("bob", name.getUser());
    assertEquals("CORP\\bob", name.toString());
    assertNull(WindowsUserName.parse("\\bob").getDomain());
    assertEquals("bob", WindowsUserName.parse("bob").toString());

    // Equality and hashing ignore case in both parts, and a null domain is not equal to an empty
    // one.
    assertEquals(name, WindowsUserName.parse("corp\\BOB"));
    assertEquals(name.hashCode(), WindowsUserName.parse("corp\\BOB").hashCode());
    assertNotEquals(name, WindowsUserName.parse("bob"));
    assertNotEquals(WindowsUserName.parse("bob"), new WindowsUserName("", "bob"));
    assertThrows(NullPointerException.class, () -> WindowsUserName.parse(null));
  }
}
