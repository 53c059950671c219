/*
 * Mutable bean for the result of WinApi.CreateProcess. The caller hands in unopened process and
 * thread handles; the native call opens them and fills the process and thread ids.
 */
package com.torrotix.winapi;

/**
 * Corresponds to PROCESS_INFORMATION.
 */
public class ProcessInformation {
  private Handle process;
  private Handle thread;
  private int processId;
  private int threadId;

  public Handle getProcess() {
    return process;
  }

  public void setProcess(Handle process) {
    this.process = process;
  }

  public Handle getThread() {
    return thread;
  }

  public void setThread(Handle thread) {
    this.thread = thread;
  }

  public int getProcessId() {
    return processId;
  }

  public int getThreadId() {
    return threadId;
  }
}
