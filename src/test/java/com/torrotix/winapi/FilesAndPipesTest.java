/*
 * Exercises the file, pipe, directory, link and handle calls of WinApi against real files in a
 * JUnit temporary folder. Each case checks the data that comes back and the error codes that
 * failing calls carry in WindowsException. The helpers write text with WriteFile and read a handle
 * to its end through HandleInputStream, which takes over the handle and closes it. Some checks use
 * Unix views of the file system, such as the unix:nlink attribute and forward-slash link targets,
 * so they need a host that provides them.
 */
package com.torrotix.winapi;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilesAndPipesTest {
  static final int GENERIC_READ = 0x80000000;
  static final int GENERIC_WRITE = 0x40000000;
  static final int CREATE_NEW = 1;
  static final int CREATE_ALWAYS = 2;
  static final int OPEN_EXISTING = 3;
  static final int FILE_BEGIN = 0;
  static final int FILE_END = 2;
  static final int FILE_TYPE_DISK = 1;
  static final int FILE_TYPE_PIPE = 3;
  static final int HANDLE_FLAG_INHERIT = 1;
  static final int DUPLICATE_SAME_ACCESS = 2;
  static final int STD_OUTPUT_HANDLE = -11;

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * The whole UTF-8 encoding has to go out in one WriteFile call, and a non-ASCII character counts
   * as more than one byte.
   */
  static void write(Handle handle, String text) throws WindowsException {
    byte[] bytes = text.getBytes(UTF_8);
    RefInt written = new RefInt();
    WinApi.WriteFile(handle, bytes, 0, bytes.length, written, null);
    assertEquals(bytes.length, written.value);
  }

  /**
   * Passing true hands the handle to the stream, so try-with-resources closes it and the caller
   * must not use it afterwards.
   */
  static String readToEnd(Handle handle) throws Exception {
    try (HandleInputStream in = new HandleInputStream(handle, true)) {
      return new String(in.readAllBytes(), UTF_8);
    }
  }

  /**
   * Builds the path inside the temporary folder in the PathUtil.createLongPath form, which the
   * file, directory and link calls here receive.
   */
  private String longPath(String name) {
    return PathUtil.createLongPath(new File(folder.getRoot(), name).getPath());
  }

  @Test
  public void pipeReadsToEndOnceTheWriterCloses() throws Exception {
    Handle read = new Handle();
    Handle write = new Handle();
    // Null attributes leave both ends non-inheritable, as the later GetHandleInformation check
    // shows.
    WinApi.CreatePipe(read, write, null, 0);
    assertEquals(FILE_TYPE_PIPE, WinApi.GetFileType(read));
    write(write, "one\ntwo\n");
    write(write, "\u00ff three\n");
    // Closing the only write end is what lets reads finish; while it is open, a read has no end of
    // file to return.
    write.close();

    HandleInputStream in = new HandleInputStream(read, true);
    // Zero-length reads return 0 and consume nothing, so the following read() still sees the first
    // byte 'o'.
    assertEquals(0, in.read(new byte[1], 0, 0));
    assertEquals(0, in.read(new byte[0]));
    assertEquals('o', in.read());
    // The rest of both writes comes back joined, with the two-byte UTF-8 character intact.
    assertEquals("ne\ntwo\n\u00ff three\n", new String(in.readAllBytes(), UTF_8));
    assertEquals(-1, in.read());
    // Closing the stream closes the handle it owns, and the constructor then refuses that closed
    // handle with IllegalArgumentException.
    in.close();
    assertFalse(read.isOpen());
    assertThrows(IllegalArgumentException.class, () -> new HandleInputStream(read, true));
  }

  @Test
  public void fileWriteSeekReadAndTruncate() throws Exception {
    Handle file = WinApi.CreateFile(longPath("f.txt"), GENERIC_READ | GENERIC_WRITE, 0, null,
        CREATE_ALWAYS, 0, null, null);
    write(file, "hello world");
    RefLong position = new RefLong();
    WinApi.SetFilePointerEx(file, 6, position, FILE_BEGIN);
    assertEquals(6, position.value);

    byte[] buffer = new byte[8];
    RefInt read = new RefInt();
    // Asks for 6 bytes into buffer[2..7], but only the 5 bytes of "world" remain after offset 6,
    // so the count is 5 and buffer[7] keeps its zero.
    WinApi.ReadFile(file, buffer, 2, 6, read, null);
    assertEquals(5, read.value);
    assertArrayEquals(new byte[] {0, 0, 'w', 'o', 'r', 'l', 'd', 0}, buffer);
    // At end of file ReadFile succeeds with a count of 0 rather than throwing.
    WinApi.ReadFile(file, buffer, 0, 8, read, null);
    assertEquals(0, read.value);

    // Offset -6 from the end of the 11-byte file lands at 5, and SetEndOfFile cuts the file there,
    // leaving "hello".
    WinApi.SetFilePointerEx(file, -6, position, FILE_END);
    assertEquals(5, position.value);
    WinApi.SetEndOfFile(file);
    assertEquals(FILE_TYPE_DISK, WinApi.GetFileType(file));
    file.close();
    assertFalse(file.isOpen());
    // A second close is allowed, while a call that uses the closed handle, like SetEndOfFile
    // below, throws IllegalArgumentException.
    file.close();
    assertEquals("hello", new String(Files.readAllBytes(folder.getRoot().toPath().resolve("f.txt")), UTF_8));
    assertThrows(IllegalArgumentException.class, () -> WinApi.SetEndOfFile(file));
  }

  @Test
  public void failedCreateFileReportsTheError() throws Exception {
    RefInt lastError = new RefInt();
    // With a RefInt for the last error, CreateFile returns an unopened handle and stores the code.
    // With null it throws a WindowsException that carries the same code 2, and the message ends
    // with " (code 2)".
    Handle missing = WinApi.CreateFile(longPath("missing"), GENERIC_READ, 0, null, OPEN_EXISTING, 0,
        null, lastError);
    assertFalse(missing.isOpen());
    assertEquals(2, lastError.value);

    WindowsException e = assertThrows(WindowsException.class,
        () -> WinApi.CreateFile(longPath("missing"), GENERIC_READ, 0, null, OPEN_EXISTING, 0, null, null));
    assertEquals(2, e.getCode());
    assertTrue(e.getMessage(), e.getMessage().endsWith(" (code 2)"));

    folder.newFile("exists");
    // CREATE_NEW on a file that exists fails with code 80, not the missing-file code.
    e = assertThrows(WindowsException.class,
        () -> WinApi.CreateFile(longPath("exists"), GENERIC_WRITE, 0, null, CREATE_NEW, 0, null, null));
    assertEquals(80, e.getCode());
  }

  @Test
  public void directoriesAndLinks() throws Exception {
    Path root = folder.getRoot().toPath();
    WinApi.CreateDirectory(longPath("d"), null);
    assertTrue(Files.isDirectory(root.resolve("d")));
    // Creating the same directory again fails with code 183.
    assertEquals(183, assertThrows(WindowsException.class,
        () -> WinApi.CreateDirectory(longPath("d"), null)).getCode());

    Files.write(root.resolve("d/target"), "data".getBytes(UTF_8));
    WinApi.CreateHardLink(longPath("hard"), longPath("d/target"));
    assertTrue(Files.isSameFile(root.resolve("hard"), root.resolve("d/target")));
    // The hard link and its target are one file, so the Unix link count is 2.
    assertEquals(2, Files.getAttribute(root.resolve("hard"), "unix:nlink"));

    // The target is given relative and with a backslash. It reads back with a forward slash and
    // resolves against the link's folder.
    WinApi.CreateSymbolicLink(longPath("soft"), "d\\target", 0);
    assertEquals("d/target", Files.readSymbolicLink(root.resolve("soft")).toString());
    assertEquals("data", new String(Files.readAllBytes(root.resolve("soft")), UTF_8));
    // A hard link to a missing target fails with the same code 2 as opening a missing file.
    assertEquals(2, assertThrows(WindowsException.class,
        () -> WinApi.CreateHardLink(longPath("hard2"), longPath("none"))).getCode());
  }

  @Test
  public void handlesDuplicateAndCarryTheInheritFlag() throws Exception {
    Handle read = new Handle();
    Handle write = new Handle();
    WinApi.CreatePipe(read, write, null, 0);
    // The current-process handle counts as open, and closing it leaves it open, as checked below.
    Handle process = WinApi.GetCurrentProcess();
    assertTrue(process.isOpen());
    Handle copy = new Handle();
    // The copy is a separate handle to the same pipe end, so its text reaches the reader only
    // after both write handles are closed.
    WinApi.DuplicateHandle(process, write, process, copy, 0, false, DUPLICATE_SAME_ACCESS);
    assertNotEquals(write.toString(), copy.toString());
    write(copy, "through the copy");
    write.close();
    copy.close();
    process.close();
    assertTrue(process.isOpen());

    RefInt flags = new RefInt();
    WinApi.GetHandleInformation(read, flags);
    assertEquals(0, flags.value);
    // Mask and value both 1 turn the inherit flag on, where CreatePipe with null attributes had
    // left it off.
    WinApi.SetHandleInformation(read, HANDLE_FLAG_INHERIT, HANDLE_FLAG_INHERIT);
    WinApi.GetHandleInformation(read, flags);
    assertEquals(HANDLE_FLAG_INHERIT, flags.value);
    assertEquals("through the copy", readToEnd(read));

    SecurityAttributes inherit = new SecurityAttributes();
    inherit.setInheritHandle(true);
    // The Handle objects closed above are reused for a new pipe, whose ends are inheritable
    // because the attributes ask for it.
    WinApi.CreatePipe(read, write, inherit, 0);
    WinApi.GetHandleInformation(write, flags);
    assertEquals(HANDLE_FLAG_INHERIT, flags.value);
    write.close();
    read.close();

    Handle out = WinApi.GetStdHandle(STD_OUTPUT_HANDLE);
    RefInt written = new RefInt();
    // A zero-byte write to standard output succeeds with a count of 0. CreatePipe still refuses
    // this handle in the write-end position, unlike fresh unopened Handle objects.
    WinApi.WriteFile(out, new byte[0], 0, 0, written, null);
    assertEquals(0, written.value);
    assertThrows(IllegalArgumentException.class, () -> WinApi.CreatePipe(new Handle(), out, null, 0));
  }

  @Test(timeout = 10000)
  public void anUnreachableHandleIsClosedByItsGuardian() throws Exception {
    Handle read = new Handle();
    // Nothing keeps the write-end Handle reachable. After repeated collection and finalization it
    // must get closed, so the read finds end of file instead of running into the 10-second
    // timeout.
    WinApi.CreatePipe(read, new Handle(), null, 0);
    for (int i = 0; i < 3; ++i) {
      System.gc();
      System.runFinalization();
    }
    assertEquals("", readToEnd(read));
  }

  @Test
  public void aRefusedPermissionStopsTheCall() throws Exception {
    Handle read = new Handle();
    // Refuses any permission that implies WinApiPermission("CreatePipe"), so CreatePipe throws
    // SecurityException before opening anything and the read handle stays unopened.
    System.setSecurityManager(new SecurityManager() {
      @Override
      public void checkPermission(Permission permission) {
        if (permission.implies(new WinApiPermission("CreatePipe"))) {
          throw new SecurityException(permission.getName());
        }
      }
    });
    try {
      assertThrows(SecurityException.class, () -> WinApi.CreatePipe(read, new Handle(), null, 0));
      assertFalse(read.isOpen());
    }
    finally {
      // Clearing the manager in finally keeps the refusal from reaching other tests.
      System.setSecurityManager(null);
    }
  }
}
