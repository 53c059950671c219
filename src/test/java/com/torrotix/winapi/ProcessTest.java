/*
 * Starts real child processes through WinApi.CreateProcess and checks arguments, environment,
 * working folder, suspension, termination, tree killing and start failures. The start helper
 * builds the command line and environment with CreateProcessUtil and routes output and errors to
 * an inheritable pipe made by pipe. It then closes the write end so the read end reaches end of
 * file once the children exit. The children are sh and sleep, and liveness is read from /proc, so
 * a Unix-like host is needed.
 */
package com.torrotix.winapi;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProcessTest {
  static final int STARTF_USESTDHANDLES = 0x100;
  static final int CREATE_SUSPENDED = 4;
  static final int STILL_ACTIVE = 259;
  static final int WAIT_OBJECT_0 = 0;
  static final int WAIT_TIMEOUT = 258;
  static final int INFINITE = -1;

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** Starts the command with its output and errors on the pipe's write end, which is closed here. */
  static ProcessInformation start(Handle output, int flags, Map<String, String> env, String directory,
      String... command) throws WindowsException {
    StartupInfo startupInfo = new StartupInfo();
    // With null output the StartupInfo carries no standard handles and no STARTF_USESTDHANDLES
    // flag.
    if (output != null) {
      startupInfo.setFlags(STARTF_USESTDHANDLES);
      startupInfo.setStdOutput(output);
      startupInfo.setStdError(output);
    }
    ProcessInformation information = new ProcessInformation();
    information.setProcess(new Handle());
    information.setThread(new Handle());
    try {
      // Inheriting handles is what lets the child receive the pipe's write end.
      WinApi.CreateProcess(null, CreateProcessUtil.createCommandLine(Arrays.asList(command)), null, null,
          true, flags, CreateProcessUtil.createEnvironment(env), directory, startupInfo, information);
    }
    finally {
      // Closing in finally covers a failing CreateProcess too. If the write end stayed open here,
      // the reader would never see end of file.
      if (output != null) output.close();
    }
    return information;
  }

  static Handle[] pipe() throws WindowsException {
    Handle[] ends = {new Handle(), new Handle()};
    SecurityAttributes inherit = new SecurityAttributes();
    inherit.setInheritHandle(true);
    WinApi.CreatePipe(ends[0], ends[1], inherit, 0);
    return ends;
  }

  static int exitCode(Handle process) throws WindowsException {
    RefInt code = new RefInt();
    WinApi.GetExitCodeProcess(process, code);
    return code.value;
  }

  @Test
  public void startPassesArgumentsEnvironmentAndDirectory() throws Exception {
    Map<String, String> env = new HashMap<String, String>();
    env.put("GREETING", "hi there");
    String directory = folder.getRoot().getCanonicalPath();
    Handle[] pipe = pipe();
    // IFS= stops the shell from splitting the unquoted $1 with its two spaces, so each value
    // prints whole in brackets, and exit 3 becomes the exit code.
    ProcessInformation information = start(pipe[1], 0, env, directory,
        "/bin/sh", "-c", "IFS=; printf '[%s]' $1 $GREETING $PWD; exit 3", "sh", "an  argument");
    assertTrue(information.getProcessId() > 0);
    // Draining the pipe before waiting keeps the child from blocking on a full pipe.
    assertEquals("[an  argument][hi there][" + directory + "]", FilesAndPipesTest.readToEnd(pipe[0]));
    assertEquals(WAIT_OBJECT_0, WinApi.WaitForSingleObject(information.getProcess(), INFINITE));
    assertEquals(3, exitCode(information.getProcess()));
    information.getProcess().close();
    information.getThread().close();
  }

  @Test
  public void suspendedStartRunsOnlyAfterResumeThread() throws Exception {
    Handle[] pipe = pipe();
    ProcessInformation information = start(pipe[1], CREATE_SUSPENDED, null, null, "sh", "-c", "echo resumed");
    // A suspended child does not finish within 200 ms and still reports STILL_ACTIVE.
    assertEquals(WAIT_TIMEOUT, WinApi.WaitForSingleObject(information.getProcess(), 200));
    assertEquals(STILL_ACTIVE, exitCode(information.getProcess()));
    // ResumeThread returns the previous suspend count: 1 the first time, which lets the child run,
    // then 0.
    assertEquals(1, WinApi.ResumeThread(information.getThread()));
    assertEquals(0, WinApi.ResumeThread(information.getThread()));
    assertEquals("resumed\n", FilesAndPipesTest.readToEnd(pipe[0]));
    assertEquals(WAIT_OBJECT_0, WinApi.WaitForSingleObject(information.getThread(), 5000));
    assertEquals(0, exitCode(information.getProcess()));
  }

  @Test
  public void terminateProcessGivesItsExitCode() throws Exception {
    ProcessInformation information = start(null, 0, null, null, "sleep", "30");
    // The process is still running, so TerminateProcess makes 42 its exit code. Terminating the
    // ended process again fails with code 5.
    assertEquals(WAIT_TIMEOUT, WinApi.WaitForSingleObject(information.getProcess(), 100));
    WinApi.TerminateProcess(information.getProcess(), 42);
    assertEquals(WAIT_OBJECT_0, WinApi.WaitForSingleObject(information.getProcess(), 5000));
    assertEquals(42, exitCode(information.getProcess()));
    assertEquals(5, assertThrows(WindowsException.class,
        () -> WinApi.TerminateProcess(information.getProcess(), 1)).getCode());
  }

  static boolean alive(int pid) throws Exception {
    try {
      String stat = new String(Files.readAllBytes(Paths.get("/proc/" + pid + "/stat")), UTF_8);
      // The state letter follows the last ')' and a space, since the command name may hold ')'. A
      // zombie counts as dead, and a missing /proc entry means gone.
      return stat.charAt(stat.lastIndexOf(')') + 2) != 'Z';
    }
    catch (NoSuchFileException gone) {
      return false;
    }
  }

  @Test
  public void killProcessExEndsTheWholeTree() throws Exception {
    Handle[] pipe = pipe();
    ProcessInformation information = start(pipe[1], 0, null, null, "sh", "-c", "sleep 30 & echo $!; wait");
    HandleInputStream in = new HandleInputStream(pipe[0], true);
    StringBuilder line = new StringBuilder();
    // The grandchild's pid is the first line. It is read byte by byte so the stream stays usable
    // for the end-of-file check.
    for (int c = in.read(); c != '\n'; c = in.read()) {
      line.append((char) c);
    }
    int grandchild = Integer.parseInt(line.toString());
    assertTrue(alive(grandchild));

    // With the tree flag the shell exits with code 1, and the backgrounded sleep that also held
    // the write end is killed, so read then returns -1. Its death may lag, hence up to 100 polls
    // of 20 ms.
    WinApi.KillProcessEx(information.getProcessId(), true);
    assertEquals(WAIT_OBJECT_0, WinApi.WaitForSingleObject(information.getProcess(), 5000));
    assertEquals(1, exitCode(information.getProcess()));
    assertEquals(-1, in.read());
    for (int i = 0; i < 100 && alive(grandchild); ++i) {
      Thread.sleep(20);
    }
    assertFalse(alive(grandchild));
    in.close();

    ProcessInformation single = start(null, 0, null, null, "sleep", "30");
    // With false only the given process is killed, and a pid of Integer.MAX_VALUE fails with code
    // 87.
    WinApi.KillProcessEx(single.getProcessId(), false);
    assertEquals(WAIT_OBJECT_0, WinApi.WaitForSingleObject(single.getProcess(), 5000));
    assertEquals(87, assertThrows(WindowsException.class,
        () -> WinApi.KillProcessEx(Integer.MAX_VALUE, true)).getCode());
  }

  @Test
  public void missingProgramOrFolderFails() throws Exception {
    ProcessInformation information = new ProcessInformation();
    information.setProcess(new Handle());
    information.setThread(new Handle());
    // A missing program fails with code 2 and a missing folder with 267, and the process handle
    // stays unopened.
    assertEquals(2, assertThrows(WindowsException.class, () -> WinApi.CreateProcess(null,
        "no-such-program-here", null, null, false, 0, null, null, new StartupInfo(), information)).getCode());
    assertEquals(267, assertThrows(WindowsException.class, () -> WinApi.CreateProcess(null,
        "sh -c exit", null, null, false, 0, null, "/no/such/folder", new StartupInfo(), information)).getCode());
    assertFalse(information.getProcess().isOpen());
  }
}
