/*
 * Writes, reads, lists and deletes registry keys and values under HKey.CURRENT_USER, with RegUtil
 * encoding and decoding the data. Each test works below a base key made unique by System.nanoTime.
 * The subkey test deletes what it creates, leaf first, ending with the base key.
 */
package com.torrotix.winapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RegistryTest {
  static final int KEY_ALL_ACCESS = 0xF003F;
  static final int REG_SZ = 1;
  static final int REG_BINARY = 3;
  static final int REG_DWORD = 4;
  static final int REG_MULTI_SZ = 7;
  static final int REG_QWORD = 11;
  static final int REG_CREATED_NEW_KEY = 1;
  static final int REG_OPENED_EXISTING_KEY = 2;

  /**
   * JUnit makes a new instance for each test, so each test gets its own base name.
   */
  private final String base = "Software\\RegistryTest" + System.nanoTime();

  @Test
  public void valuesAreWrittenReadListedAndDeleted() throws Exception {
    RefInt disposition = new RefInt();
    // The disposition tells a created key from an opened one, and the second call on the same path
    // opens it and closes it at once.
    HKey key = WinApi.RegCreateKeyEx(HKey.CURRENT_USER, base + "\\Settings", 0, KEY_ALL_ACCESS, null, disposition);
    assertEquals(REG_CREATED_NEW_KEY, disposition.value);
    WinApi.RegCreateKeyEx(HKey.CURRENT_USER, base + "\\Settings", 0, KEY_ALL_ACCESS, null, disposition).close();
    assertEquals(REG_OPENED_EXISTING_KEY, disposition.value);

    // An empty name sets the default value, which a null name reads back below.
    WinApi.RegSetValueEx(key, "", REG_SZ, RegUtil.encodeREG_SZ("default"));
    WinApi.RegSetValueEx(key, "name", REG_SZ, RegUtil.encodeREG_SZ("h\u00e9"));
    WinApi.RegSetValueEx(key, "count", REG_DWORD, RegUtil.encodeREG_DWORD(7));
    WinApi.RegSetValueEx(key, "big", REG_QWORD, RegUtil.encodeREG_QWORD(1L << 40));
    WinApi.RegSetValueEx(key, "list", REG_MULTI_SZ, RegUtil.encodeREG_MULTI_SZ("a", "b c"));
    WinApi.RegSetValueEx(key, "blob", REG_BINARY, new byte[] {1, 2, 3});

    HKey opened = WinApi.RegOpenKeyEx(HKey.CURRENT_USER, base + "\\Settings", KEY_ALL_ACCESS);
    RefInt type = new RefInt();
    assertEquals("h\u00e9", RegUtil.decodeREG_SZ(WinApi.RegQueryValueEx(opened, "name", type)));
    assertEquals(REG_SZ, type.value);
    // "hé" is two UTF-16 units plus the terminator, so the data is 6 bytes.
    assertEquals(6, WinApi.RegQueryValueExSize(opened, "name", null));
    assertEquals("default", RegUtil.decodeREG_SZ(WinApi.RegQueryValueEx(opened, null, null)));
    assertEquals(7, RegUtil.decodeREG_DWORD(WinApi.RegQueryValueEx(opened, "count", type)));
    assertEquals(REG_DWORD, type.value);
    assertEquals(1L << 40, RegUtil.decodeREG_QWORD(WinApi.RegQueryValueEx(opened, "big", type)));
    assertEquals(REG_QWORD, type.value);
    assertArrayEquals(new String[] {"a", "b c"}, RegUtil.decodeREG_MULTI_SZ(WinApi.RegQueryValueEx(opened, "list", type)));
    assertArrayEquals(new byte[] {1, 2, 3}, WinApi.RegQueryValueEx(opened, "blob", type));
    assertEquals(REG_BINARY, type.value);

    List<String> listed = new ArrayList<String>();
    for (RegValue value : RegUtil.values(opened)) {
      listed.add(value.getName() + ":" + value.getType() + ":" + value.getData().length);
    }
    // The listing comes in name order with the default first. "default" takes 16 bytes (7 units
    // plus terminator), and the list takes 14 bytes (2+4+1 units).
    assertEquals(List.of(":1:16", "big:11:8", "blob:3:3", "count:4:4", "list:7:14", "name:1:6"), listed);

    WinApi.RegDeleteValue(key, "count");
    // Once the value is deleted, reading or deleting it again fails with code 2.
    assertEquals(2, assertThrows(WindowsException.class, () -> WinApi.RegQueryValueEx(opened, "count", null)).getCode());
    assertEquals(2, assertThrows(WindowsException.class, () -> WinApi.RegDeleteValue(key, "count")).getCode());
    WinApi.RegFlushKey(key);
    key.close();
    assertFalse(key.isOpen());
    // RegCloseKey closes the key, and RegFlushKey then refuses it with IllegalArgumentException.
    WinApi.RegCloseKey(opened);
    assertThrows(IllegalArgumentException.class, () -> WinApi.RegFlushKey(opened));
  }

  @Test
  public void subkeysAreListedAndDeletedLeafFirst() throws Exception {
    HKey parent = WinApi.RegCreateKeyEx(HKey.CURRENT_USER, base, 0, KEY_ALL_ACCESS, null, null);
    // A new key yields empty iterables for both values and subkeys.
    assertFalse(RegUtil.values(parent).iterator().hasNext());
    assertFalse(RegUtil.keys(parent).iterator().hasNext());
    WinApi.RegCreateKeyEx(parent, "b", 0, KEY_ALL_ACCESS, null, null).close();
    // Creating "a\deep" also creates the intermediate key "a".
    WinApi.RegCreateKeyEx(parent, "a\\deep", 0, KEY_ALL_ACCESS, null, null).close();

    List<String> keys = new ArrayList<String>();
    RegUtil.keys(parent).forEach(keys::add);
    assertEquals(List.of("a", "b"), keys);
    RefFileTime written = new RefFileTime();
    // RegEnumKeyEx follows the listed order and fills the last write time, and past the last index
    // it returns null instead of throwing.
    assertEquals("b", WinApi.RegEnumKeyEx(parent, 1, written));
    assertTrue(Math.abs(written.value.toDate().getTime() - System.currentTimeMillis()) < 60000);
    assertNull(WinApi.RegEnumKeyEx(parent, 2, written));

    // A key that still has subkeys cannot be deleted (code 5), so "a\deep" goes first. Afterwards,
    // opening or deleting "a" fails with code 2.
    assertEquals(5, assertThrows(WindowsException.class, () -> WinApi.RegDeleteKey(parent, "a")).getCode());
    WinApi.RegDeleteKey(parent, "a\\deep");
    WinApi.RegDeleteKey(parent, "a");
    keys.clear();
    RegUtil.keys(parent).forEach(keys::add);
    assertEquals(List.of("b"), keys);
    assertEquals(2, assertThrows(WindowsException.class,
        () -> WinApi.RegOpenKeyEx(parent, "a", KEY_ALL_ACCESS)).getCode());
    assertEquals(2, assertThrows(WindowsException.class, () -> WinApi.RegDeleteKey(parent, "a")).getCode());
    WinApi.RegDeleteKey(parent, "b");
    parent.close();
    // The base key is deleted last, after its subkeys are gone and its handle is closed.
    WinApi.RegDeleteKey(HKey.CURRENT_USER, base);
  }
}
