/*
 * Adapts an open Handle to an InputStream, reading with WinApi.ReadFile straight into the caller's
 * buffer. Every read funnels into read0. read0 maps an empty read of len > 0 and a broken pipe to -1
 * (end of stream) and wraps other Windows errors in WindowsIOException. The ReadFile call and
 * close both synchronize on the stream, so close waits for a read in progress. The handle is
 * closed only when the constructor was told to own it.
 */
package com.torrotix.winapi;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class HandleInputStream extends InputStream {
  private static final Logger log =
    Logger.getLogger(HandleInputStream.class);

  private final Handle handle;
  /**
   * When false, close leaves the handle open for whoever else holds it.
   */
  private final boolean closeHandle;
  
  public HandleInputStream(Handle handle, boolean closeHandle) {
    if (handle == null) {
      throw new NullPointerException("handle");
    }
    
    if (!handle.isOpen()) {
      throw new IllegalArgumentException("handle is not open");
    }
    
    this.handle = handle;
    this.closeHandle = closeHandle;
  }

  @Override
  public synchronized void close() throws IOException {
    if (closeHandle) {
      try {
        handle.close();
      }
      catch (WindowsException e) {
        throw new WindowsIOException(e);
      }
    }
  }
  
  @Override
  public int read() throws IOException {
    byte[] buffer = new byte[1];
    int result = read0(buffer, 0, 1);
    
    if (result != -1) {
      // Masking stops a 0xFF byte from becoming -1: Java reads it as byte -1, and the mask turns
      // it into 255, so it is not taken as end of stream.
      result = buffer[0] & 0xFF;
    }
    
    return result;
  }
  
  @Override
  public int read(byte[] b) throws IOException {
    if (b == null) {
      throw new NullPointerException("b");
    }
    
    // A zero-length array still calls read0 with len 0. The three-argument read instead returns 0
    // for len 0 without calling ReadFile.
    return read0(b, 0, b.length);
  }
  
  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    if (b == null) {
      throw new NullPointerException("b");
    }
    
    if (off < 0) {
      throw new IndexOutOfBoundsException("off < 0");
    }
    
    if (len < 0) {
      throw new IndexOutOfBoundsException("len < 0");
    }
    
    // Written as a subtraction so off + len cannot overflow int.
    if (len > b.length - off) {
      throw new IndexOutOfBoundsException("len + off > b.length");
    }
    
    int result = 0;
    
    if (len > 0) {
      result = read0(b, off, len);
    }
    
    return result;
  }
  
  private int read0(byte[] b, int off, int len) throws IOException {
    int result;

    try {
      final RefInt read = new RefInt();
      final Thread thread = Thread.currentThread();
      String oldThreadName = null;

      // The thread is renamed only when trace logging is on, so a thread dump shows which handle a
      // blocked reader waits on. The finally block restores the name even if ReadFile throws.
      if (log.isTraceEnabled()) {
        oldThreadName = thread.getName();
        thread.setName(oldThreadName + ": reading on handle " + handle);
        log.trace("Reading on handle " + handle);
      }

      try {
        synchronized (this) {
          WinApi.ReadFile(handle, b, off, len, read, null);
        }
      }
      finally {
        if (oldThreadName != null) {
          thread.setName(oldThreadName);
        }
      }

      result = read.value;
      // ReadFile reports zero bytes at end of file, which this maps to the stream's -1; a read of
      // zero bytes stays 0.
      result = result == 0 && len > 0 ? -1 : result;
    }
    catch (WindowsException e) {
      // A broken pipe means the writer has closed its end
      if (e.getCode() != Errors.ERROR_BROKEN_PIPE) {
        throw new WindowsIOException(e);
      }
      
      result = -1;
    }
    
    return result;
  }
}
