/*
 * Runs the command given on the command line with its output and errors on a pipe, prints what
 * the command wrote, read through HandleInputStream, and then its exit code.
 */
import com.torrotix.winapi.CreateProcessUtil;
import com.torrotix.winapi.Handle;
import com.torrotix.winapi.HandleInputStream;
import com.torrotix.winapi.ProcessInformation;
import com.torrotix.winapi.RefInt;
import com.torrotix.winapi.SecurityAttributes;
import com.torrotix.winapi.StartupInfo;
import com.torrotix.winapi.WinApi;

import java.util.Arrays;

public class RunCommand {
  private static final int STARTF_USESTDHANDLES = 0x100;
  private static final int HANDLE_FLAG_INHERIT = 1;
  private static final int INFINITE = -1;

  public static void main(String[] args) throws Exception {
    Handle read = new Handle();
    Handle write = new Handle();
    SecurityAttributes inherit = new SecurityAttributes();
    inherit.setInheritHandle(true);
    WinApi.CreatePipe(read, write, inherit, 0);
    // Only the write end goes to the command.
    WinApi.SetHandleInformation(read, HANDLE_FLAG_INHERIT, 0);

    StartupInfo startupInfo = new StartupInfo();
    startupInfo.setFlags(STARTF_USESTDHANDLES);
    startupInfo.setStdOutput(write);
    startupInfo.setStdError(write);
    ProcessInformation process = new ProcessInformation();
    process.setProcess(new Handle());
    process.setThread(new Handle());
    try {
      WinApi.CreateProcess(null, CreateProcessUtil.createCommandLine(Arrays.asList(args)), null, null,
          true, 0, null, null, startupInfo, process);
    }
    finally {
      write.close();
    }

    try (HandleInputStream output = new HandleInputStream(read, true)) {
      output.transferTo(System.out);
    }
    WinApi.WaitForSingleObject(process.getProcess(), INFINITE);
    RefInt exitCode = new RefInt();
    WinApi.GetExitCodeProcess(process.getProcess(), exitCode);
    System.out.println("exit code " + exitCode.value);
    process.getProcess().close();
    process.getThread().close();
  }
}
