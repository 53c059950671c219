/*
 * Wraps Windows API calls reached through JNI so that each one is checked before the matching
 * private native method runs. Each public method follows the same order: it rejects null or
 * out-of-range arguments, adds a trailing NUL to string arguments, takes the lock of every Handle
 * or HKey involved, checks the handle's open state, asks the installed SecurityManager for a
 * WinApiPermission named after the call, and then calls the native method. Locks are released in
 * finally blocks, innermost first. Handles and keys are filled in place by the native code, and
 * the class loads its native library and initializes JNI IDs once, when it is first loaded.
 */
package com.torrotix.winapi;

import java.util.concurrent.locks.Lock;

import org.apache.log4j.Logger;

/**
 * Utility class to access Windows API functions through JNI.
 */
public final class WinApi {
    /**
     * Shared by every method; each trace and debug call is guarded by an isTraceEnabled or
     * isDebugEnabled test, so the message strings are only built when that level is on.
     */
    private static final Logger log = Logger.getLogger(WinApi.class);

    /**
     * The name of the property used to locate the winapi native library.
     */
    public static final String DLL_PATH_PROPERTY =
        "com.torrotix.winapi.WinAPI.dllPath";

    static {
        if (log.isTraceEnabled()) {
            log.trace("Loading winapi native library");
        }

        // When the property is set it must hold a full path, which System.load requires; otherwise
        // System.loadLibrary looks up the platform library for the name "WinAPI" on
        // java.library.path. A failure in either call aborts loading of this class, so no method
        // here can be used.
        String dllPath = System.getProperty(DLL_PATH_PROPERTY);
        if (dllPath == null) {
            System.loadLibrary("WinAPI");
        }
        else {
            System.load(dllPath);
        }

        if (log.isTraceEnabled()) {
            log.trace("Winapi native library loaded");
        }

        if (log.isTraceEnabled()) {
            log.trace("Initializing JNI IDs for winapi");
        }

        // Runs only after the library is loaded, because initIDs is itself native and would have
        // no implementation to bind to before that.
        initIDs();

        if (log.isTraceEnabled()) {
            log.trace("JNI IDs initialized");
        }
    }

    private static native void initIDs();

    /**
     * Fills two unopened handles with the read and write ends of a new pipe. A size of 0 passes
     * the check and goes through to the native call unchanged.
     */
    public static void CreatePipe(Handle readPipe, Handle writePipe,
            SecurityAttributes securityAttributes, int size) throws WindowsException {
        if (readPipe == null) throw new NullPointerException("readPipe");
        if (writePipe == null) throw new NullPointerException("writePipe");
        if (size < 0) throw new IllegalArgumentException("size < 0");

        // The read handle is locked before the write handle, and released in the reverse order by
        // the nested finally blocks. Both must still be unopened, so a Handle that already owns a
        // native handle is never overwritten.
        Lock readPipeLock = readPipe.lockWrite();
        try {
            if (readPipe.isOpen()) throw new IllegalArgumentException("readPipe is open");
            Lock writePipeLock = writePipe.lockWrite();
            try {
                if (writePipe.isOpen()) throw new IllegalArgumentException("writePipe is open");
                // The permission check comes after the argument and state checks, so a denied call
                // fails with a SecurityException before anything native happens and leaves both
                // handles unopened.
                checkPermission("CreatePipe");

                if (log.isTraceEnabled()) {
                    log.trace("CreatePipe0");
                }

                CreatePipe0(readPipe, writePipe, securityAttributes, size);

                if (log.isTraceEnabled()) {
                    log.trace("CreatePipe0 returned");
                    log.trace("Read handle " + readPipe);
                    log.trace("Write handle " + writePipe);
                }
            }
            finally {
                writePipeLock.unlock();
            }
        }
        finally {
            readPipeLock.unlock();
        }
    }

    /**
     * Starts a process and writes its process and thread handles into the two Handle objects held
     * by processInformation, which must exist and be unopened. At least one of applicationName and
     * commandLine must be given; either one alone is accepted.
     */
    public static void CreateProcess(String applicationName, String commandLine,
        SecurityAttributes processAttributes, SecurityAttributes threadAttributes,
        boolean inheritHandles, int creationFlags, String environment, String currentDirectory,
        StartupInfo startupInfo, ProcessInformation processInformation)
            throws WindowsException {
        if (startupInfo == null) throw new NullPointerException("startupInfo");
        if (processInformation == null)
            throw new NullPointerException("processInformation");
        if (applicationName == null && commandLine == null)
            throw new IllegalArgumentException("applicationName == null && commandLine == null");

        Handle processHandle = processInformation.getProcess();
        Handle threadHandle = processInformation.getThread();

        if (processHandle == null)
            throw new NullPointerException("processInformation.process");
        if (threadHandle == null)
            throw new NullPointerException("processInformation.thread");

        // applicationName, commandLine and currentDirectory get a trailing NUL here (null stays
        // null), while environment is passed to the native call exactly as given.
        applicationName = createNulTerminatedString(applicationName);
        commandLine = createNulTerminatedString(commandLine);
        currentDirectory = createNulTerminatedString(currentDirectory);

        // Locked in the order process handle, then thread handle; a call that holds only one of
        // them can still be checked as open or unopened independently.
        Lock processLock = processHandle.lockWrite();
        try {
            if (processHandle.isOpen()) throw new IllegalArgumentException("processInformation.process is open");
            Lock threadLock = threadHandle.lockWrite();
            try {
                if (threadHandle.isOpen()) throw new IllegalArgumentException("processInformation.thread is open");
                checkPermission("CreateProcess");

                if (log.isTraceEnabled()) {
                    log.trace("CreateProcess0");
                }

                CreateProcess0( applicationName, commandLine, processAttributes,
                    threadAttributes, inheritHandles, creationFlags, environment,
                    currentDirectory, startupInfo, processInformation);

                if (log.isTraceEnabled()) {
                    log.trace("CreateProcess0 returned");
                }
            }
            finally {
                threadLock.unlock();
            }
        }
        finally {
            processLock.unlock();
        }
    }

    /**
     * Opens or creates a file and returns a new Handle filled by CreateFile0. The returned handle
     * belongs to the caller, who should release it with CloseHandle. templateFile and lastError
     * are neither null-checked nor locked here and go straight to the native call.
     */
    public static Handle CreateFile(String fileName, int desiredAccess,
        int shareMode, SecurityAttributes securityAttributes,
        int creationDisposition, int flagsAndAttributes,
        Handle templateFile, RefInt lastError) throws WindowsException {
        if (fileName == null) throw new NullPointerException("fileName");

        fileName = createNulTerminatedString(fileName);

        Handle result = new Handle();
        // The write lock on the fresh handle is held while CreateFile0 fills it and is released
        // before the handle is returned.
        Lock lock = result.lockWrite();
        try {
            checkPermission("CreateFile");

            if (log.isTraceEnabled()) {
                log.trace("CreateFile0");
            }

            CreateFile0(fileName, desiredAccess, shareMode,
                securityAttributes, creationDisposition, flagsAndAttributes,
                templateFile, result, lastError);

            if (log.isTraceEnabled()) {
                log.trace("CreateFile0 returned");
            }
        }
        finally {
            lock.unlock();
        }

        return result;
    }

    /**
     * Creates a directory; it works on paths alone, so no handle or lock is involved, only the NUL
     * terminator and the permission check.
     */
    public static void CreateDirectory(String pathName, SecurityAttributes securityAttributes)
            throws WindowsException {
        if (pathName == null) throw new NullPointerException("pathName");

        pathName = createNulTerminatedString(pathName);

        checkPermission("CreateDirectory");

        if (log.isTraceEnabled()) {
            log.trace("CreateDirectory0");
        }

        CreateDirectory0(pathName, securityAttributes);

        if (log.isTraceEnabled()) {
            log.trace("CreateDirectory0 returned");
        }
    }

    /**
     * Takes the write lock, not lockRead, even though the handle object itself is not filled or
     * emptied here. The handle must be open, otherwise IllegalArgumentException is thrown before
     * the permission check.
     */
    public static void TerminateProcess(Handle process, int exitCode)
            throws WindowsException {
        if (process == null) throw new NullPointerException("process");

        Lock lock = process.lockWrite();
        try {
            if (!process.isOpen()) throw new IllegalArgumentException("process handle is not open");
            checkPermission("TerminateProcess");

            if (log.isTraceEnabled()) {
                log.trace("TerminateProces0");
            }

            TerminateProcess0(process, exitCode);

            if (log.isTraceEnabled()) {
                log.trace("TerminateProcess0 returned");
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Synchronous read of up to numberOfBytesToRead bytes into buffer starting at bufferOffset,
     * with the count read written to numberOfBytesRead. Any non-null overlapped is rejected, so in
     * practice numberOfBytesRead must be supplied.
     */
    public static void ReadFile(Handle file, byte[] buffer, int bufferOffset,
        int numberOfBytesToRead, RefInt numberOfBytesRead, Overlapped overlapped)
            throws WindowsException {
        if (file == null) throw new NullPointerException("file");
        if (buffer == null) throw new NullPointerException("buffer");
        if (bufferOffset < 0) throw new IndexOutOfBoundsException("bufferOffset < 0");
        if (numberOfBytesToRead < 0) throw new IndexOutOfBoundsException("numberOfBytesToRead < 0");
        // Comparing against buffer.length - bufferOffset avoids overflow in offset plus count.
        // With a length of 10, an offset of 4 and a count of 7, 7 > 6 throws. With an offset of 12
        // and a length of 10 the difference is -2, so even a count of 0 is rejected.
        if (numberOfBytesToRead > (buffer.length - bufferOffset))
            throw new IndexOutOfBoundsException("numberOfBytesToRead + bufferOffset > buffer.length");
        if (numberOfBytesRead == null && overlapped == null)
            throw new IllegalArgumentException("numberOfBytesRead == null && overlapped == null");
        // This check runs after the null pair check, so both null still gives
        // IllegalArgumentException, while any non-null overlapped gives
        // UnsupportedOperationException.
        if (overlapped != null) throw new UnsupportedOperationException("asynchronous io unsupported");

        // lockRead is enough here because the handle is only used, not filled or closed. The
        // isOpen test is made under the lock so the handle cannot be closed by CloseHandle between
        // the test and ReadFile0.
        Lock lock = file.lockRead();
        try {
            if (!file.isOpen()) throw new IllegalArgumentException("file is not open");
            checkPermission("ReadFile");

            if (log.isTraceEnabled()) {
                log.trace("ReadFile0");
            }

            ReadFile0(file, buffer, bufferOffset, numberOfBytesToRead,
                numberOfBytesRead, overlapped);

            if (log.isTraceEnabled()) {
                log.trace("ReadFile0 returned");
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Mirror of ReadFile for writing: the same bounds arithmetic applies, so a length of 10, an
     * offset of 4 and a count of 7 throws because 7 > 6. overlapped must be null and
     * numberOfBytesWritten therefore non-null.
     */
    public static void WriteFile(Handle file, byte[] buffer, int bufferOffset,
        int numberOfBytesToWrite, RefInt numberOfBytesWritten, Overlapped overlapped)
            throws WindowsException {
        if (file == null) throw new NullPointerException("file");
        if (buffer == null) throw new NullPointerException("buffer");
        if (bufferOffset < 0) throw new IndexOutOfBoundsException("bufferOffset < 0");
        if (numberOfBytesToWrite < 0) throw new IndexOutOfBoundsException("numberOfBytesToWrite < 0");
        if (numberOfBytesToWrite > (buffer.length - bufferOffset))
            throw new IndexOutOfBoundsException("numberOfBytesToWrite + bufferOffset > buffer.length");
        if (numberOfBytesWritten == null && overlapped == null)
            throw new IllegalArgumentException("numberOfBytesWritten == null && overlapped == null");
        if (overlapped != null) throw new UnsupportedOperationException("asynchronous io unsupported");

        // Uses lockRead like ReadFile, because the handle's open state is not changed by a write.
        Lock lock = file.lockRead();
        try {
            if (!file.isOpen()) throw new IllegalArgumentException("file is not open");
            checkPermission("WriteFile");

            if (log.isTraceEnabled()) {
                log.trace("WriteFile0");
            }

            WriteFile0(file, buffer, bufferOffset, numberOfBytesToWrite,
                    numberOfBytesWritten, overlapped);

            if (log.isTraceEnabled()) {
                log.trace("WriteFile0 returned");
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Closing is idempotent: a PseudoHandle, such as the one from GetCurrentProcess, returns at
     * once without locking, and a handle that is already closed returns silently after taking the
     * lock, with no permission check and no exception.
     */
    public static void CloseHandle(Handle handle) throws WindowsException {
        if (handle == null) throw new NullPointerException("handle");
        if (handle instanceof PseudoHandle) return;

        // The write lock is held across the isOpen test and CloseHandle0, so a concurrent ReadFile
        // or WriteFile that holds lockRead must finish before the handle is closed.
        Lock lock = handle.lockWrite();
        try {
            if (!handle.isOpen()) return;
            checkPermission("CloseHandle");

            if (log.isTraceEnabled()) {
                log.trace("CloseHandle0");
            }

            CloseHandle0(handle);

            if (log.isTraceEnabled()) {
                log.trace("CloseHandle0 returned");
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Creates fileName as a new hard link to existingFileName; both paths are required and get a
     * trailing NUL before the native call.
     */
    public static void CreateHardLink(String fileName, String existingFileName) throws WindowsException {
        if (fileName == null) throw new NullPointerException("fileName");
        if (existingFileName == null) throw new NullPointerException("existingFileName");

        fileName = createNulTerminatedString(fileName);
        existingFileName = createNulTerminatedString(existingFileName);

        checkPermission("CreateHardLink");

        if (log.isTraceEnabled()) {
            log.trace("CreateHardLink0");
        }

        CreateHardLink0(fileName, existingFileName);

        if (log.isTraceEnabled()) {
            log.trace("CreateHardLink0 returned");
        }
    }

    /**
     * Both names are required; flags goes to the native call unchecked.
     */
    public static void CreateSymbolicLink(String symlinkFileName, String targetFileName, int flags)
            throws WindowsException {
        if (symlinkFileName == null) throw new NullPointerException("symlinkFileName");
        if (targetFileName == null) throw new NullPointerException("targetFileName");

        symlinkFileName = createNulTerminatedString(symlinkFileName);
        targetFileName = createNulTerminatedString(targetFileName);

        checkPermission("CreateSymbolicLink");

        if (log.isTraceEnabled()) {
            log.trace("CreateSymbolicLink0");
        }

        CreateSymbolicLink0(symlinkFileName, targetFileName, flags);

        if (log.isTraceEnabled()) {
            log.trace("CreateSymbolicLink0 returned");
        }
    }

    /**
     * Changes the flags of an open handle under lockRead; mask and flags are passed through as
     * given.
     */
    public static void SetHandleInformation(Handle object, int mask, int flags)
            throws WindowsException {
        if (object == null) throw new NullPointerException("object");

        Lock lock = object.lockRead();
        try {
            if (!object.isOpen()) throw new IllegalArgumentException("object is not open");
            checkPermission("SetHandleInformation");

            if (log.isTraceEnabled()) {
                log.trace("SetHandleInformation0");
            }

            SetHandleInformation0(object, mask, flags);

            if (log.isTraceEnabled()) {
                log.trace("SetHandleInformation0 returned");
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Writes the process exit code into exitCode; the process handle must be open and exitCode
     * non-null.
     */
    public static void GetExitCodeProcess(Handle process, RefInt exitCode) throws WindowsException {
        if (process == null) throw new NullPointerException("process");
        if (exitCode == null) throw new NullPointerException("exitCode");

        Lock lock = process.lockRead();
        try {
            if (!process.isOpen()) throw new IllegalArgumentException("process handle is not open");
            checkPermission("GetExitCodeProcess");

            if (log.isTraceEnabled()) {
                log.trace("GetExitCodeProcess0");
            }

            GetExitCodeProcess0(process, exitCode);

            if (log.isTraceEnabled()) {
                log.trace("GetExitCodeProcess0 returned");
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Reads the handle's flags into the caller's RefInt; the object must be open and flags
     * non-null.
     */
    public static void GetHandleInformation(Handle object, RefInt flags) throws WindowsException {
        if (object == null) throw new NullPointerException("process");
        if (flags == null) throw new NullPointerException("exitflags");

        Lock lock = object.lockRead();
        try {
            if (!object.isOpen()) throw new IllegalArgumentException("object is not open");
            checkPermission("GetHandleInformation");

            if (log.isTraceEnabled()) {
                log.trace("GetHandleInformation0");
            }

            GetHandleInformation0(object, flags);

            if (log.isTraceEnabled()) {
                log.trace("GetHandleInformation0 returned");
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Returns a NoFinalizerHandle filled by GetStdHandle0, or null when the native call leaves it
     * unopened. Returning null covers the case where no such standard handle is set, so callers
     * must test the result before use.
     */
    public static Handle GetStdHandle(int stdHandle) throws WindowsException {
        Handle handle = new NoFinalizerHandle();
        Lock lock = handle.lockWrite();
        try {
            checkPermission("GetStdHandle");

            if (log.isTraceEnabled()) {
                log.trace("GetStdHandle0");
            }

            GetStdHandle0(stdHandle, handle);

            if (log.isTraceEnabled()) {
                log.trace("GetStdHandle0 returned");
            }

            if (log.isDebugEnabled()) {
                log.debug("GetStdHandle(" + stdHandle + ")=" + handle);
            }
        }
        finally {
            lock.unlock();
        }

        // The open test runs after the lock is released; the handle is still local to this method,
        // so nothing else can change it in between.
        if (!handle.isOpen()) {
            handle = null;
        }

        return handle;
    }

    /**
     * Copies sourceHandle from one process into targetHandle for another. The three source and
     * process handles must be open, and the target must be unopened so it can be filled.
     */
    public static void DuplicateHandle(Handle sourceProcessHandle, Handle sourceHandle,
            Handle targetProcessHandle, Handle targetHandle,
            int desiredAccess, boolean inheritHandle, int options) throws WindowsException {
        if (sourceProcessHandle == null) throw new NullPointerException("sourceProcessHandle");
        if (sourceHandle == null) throw new NullPointerException("sourceHandle");
        if (targetProcessHandle == null) throw new NullPointerException("targetProcessHandle");
        if (targetHandle == null) throw new NullPointerException("targetHandle");

        // Four nested locks are taken in a fixed order (source process, source, target process,
        // target) and released in the reverse order. Only the target takes lockWrite, because it
        // is the only handle whose state changes. Callers that lock the same handles themselves
        // should follow this order to avoid deadlock.
        Lock sourceProcessLock = sourceProcessHandle.lockRead();
        try {
            if (!sourceProcessHandle.isOpen()) throw new IllegalArgumentException("sourceProcessHandle is not open");
            Lock sourceLock = sourceHandle.lockRead();
            try {
                if (!sourceHandle.isOpen()) throw new IllegalArgumentException("sourceHandle is not open");
                Lock targetProcessLock = targetProcessHandle.lockRead();
                try {
                    if (!targetProcessHandle.isOpen()) throw new IllegalArgumentException("targetProcessHandle is not open");
                    Lock targetLock = targetHandle.lockWrite();
                    try {
                        if (targetHandle.isOpen()) throw new IllegalArgumentException("targetHandle is open");
                        checkPermission("DuplicateHandle");

                        if (log.isTraceEnabled()) {
                            log.trace("DuplicateHandle0");
                        }

                        DuplicateHandle0(sourceProcessHandle, sourceHandle,
                            targetProcessHandle, targetHandle,
                            desiredAccess, inheritHandle, options);

                        if (log.isTraceEnabled()) {
                            log.trace("DuplicateHandle0 returned");
                        }
                    }
                    finally {
                        targetLock.unlock();
                    }
                }
                finally {
                    targetProcessLock.unlock();
                }
            }
            finally {
                sourceLock.unlock();
            }
        }
        finally {
            sourceProcessLock.unlock();
        }
    }

    /**
     * Returns a PseudoHandle filled by GetCurrentProcess0. CloseHandle and closeInFinalizer skip
     * PseudoHandle instances, so the result never needs closing. Unlike most methods here it
     * declares no WindowsException.
     */
    public static Handle GetCurrentProcess() {
        Handle handle = new PseudoHandle();
        Lock lock = handle.lockWrite();
        try {
            checkPermission("GetCurrentProcess");

            if (log.isTraceEnabled()) {
                log.trace("GetCurrentProcess0");
            }

            GetCurrentProcess0(handle);

            if (log.isTraceEnabled()) {
                log.trace("GetCurrentProcess0 returned");
            }
        }
        finally {
            lock.unlock();
        }

        return handle;
    }

    /**
     * Returns the native wait result unchanged. The lock from lockRead stays held for the whole
     * wait, until WaitForSingleObject0 returns.
     */
    public static int WaitForSingleObject(Handle handle, int milliseconds) throws WindowsException {
        if (handle == null) throw new NullPointerException("handle");

        Lock lock = handle.lockRead();
        try {
            if (!handle.isOpen()) throw new IllegalArgumentException("handle is not open");
            checkPermission("WaitForSingleObject");

            if (log.isTraceEnabled()) {
                log.trace("WaitForSingleObject0");
            }

            final int result = WaitForSingleObject0(handle, milliseconds);

            if (log.isTraceEnabled()) {
                log.trace("WaitForSingleObject0 returned");
            }

            return result;
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Truncates or extends the file at its current pointer position; the handle must be open.
     */
    public static void SetEndOfFile(Handle file) throws WindowsException {
        if (file == null) throw new NullPointerException("file");

        Lock lock = file.lockRead();
        try {
            if (!file.isOpen()) throw new IllegalArgumentException("file is not open");
            checkPermission("SetEndOfFile");

            if (log.isTraceEnabled()) {
                log.trace("SetEndOfFile0");
            }

            SetEndOfFile0(file);

            if (log.isTraceEnabled()) {
                log.trace("SetEndOfFile0 returned");
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Moves the file pointer by distanceToMove using moveMethod; newFilePointer is not
     * null-checked and goes to the native call as given.
     */
    public static void SetFilePointerEx(Handle file, long distanceToMove,
            RefLong newFilePointer, int moveMethod) throws WindowsException {
        if (file == null) throw new NullPointerException("file");

        Lock lock = file.lockRead();
        try {
            if (!file.isOpen()) throw new IllegalArgumentException("file is not open");
            checkPermission("SetFilePointerEx");

            if (log.isTraceEnabled()) {
                log.trace("SetFilePointerEx0");
            }

            SetFilePointerEx0(file, distanceToMove, newFilePointer, moveMethod);

            if (log.isTraceEnabled()) {
                log.trace("SetFilePointerEx0 returned");
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Forcefully terminate a process.
     *
     * @param processId The PID of the Process to terminate
     * @param tree If true, terminate the entire tree of processes.
     * @throws WindowsException if there is an error
     */
    public static void KillProcessEx(int processId, boolean tree) throws WindowsException {
        // Works from a process id rather than a Handle, so no lock or open check applies; only the
        // permission check runs before the native call.
        checkPermission("KillProcessEx");

        if (log.isTraceEnabled()) {
            log.trace("KillProcessEx0");
        }

        KillProcessEx0(processId, tree);

        if (log.isTraceEnabled()) {
            log.trace("KillProcessEx0 returned");
        }
    }

    /**
     * Same idempotent pattern as CloseHandle: a PredefinedHKey returns without locking, and a key
     * that is already closed returns silently with no permission check.
     */
    public static void RegCloseKey(HKey hkey) throws WindowsException {
        if (hkey == null) throw new NullPointerException("hkey");
        if (hkey instanceof PredefinedHKey) return;

        Lock lock = hkey.lockWrite();
        try {
            if (!hkey.isOpen()) return;
            checkPermission("RegCloseKey");

            if (log.isTraceEnabled()) {
                log.trace("RegCloseKey0");
            }

            RegCloseKey0(hkey);

            if (log.isTraceEnabled()) {
                log.trace("RegCloseKey0 returned");
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Opens subKey beneath an open hkey and returns a new HKey filled by RegOpenKeyEx0. The caller
     * should close the result with RegCloseKey. subKey is not null-checked, and a null value
     * reaches the native call as null.
     */
    public static HKey RegOpenKeyEx(HKey hkey, String subKey, int samDesired) throws WindowsException {
        if (hkey == null) throw new NullPointerException("hkey");

        HKey result = new HKey();

        subKey = createNulTerminatedString(subKey);

        Lock hkeyLock = hkey.lockRead();
        try {
            if (!hkey.isOpen()) throw new IllegalArgumentException("hkey is not open");
            // Locks the parent with lockRead and the new result with lockWrite, in that order,
            // releasing them in reverse.
            Lock resultLock = result.lockWrite();
            try {
                checkPermission("RegOpenKeyEx");

                if (log.isTraceEnabled()) {
                    log.trace("RegOpenKeyEx0");
                }

                RegOpenKeyEx0(hkey, subKey, samDesired, result);

                if (log.isTraceEnabled()) {
                    log.trace("RegOpenKeyEx0 returned");
                }
            }
            finally {
                resultLock.unlock();
            }
        }
        finally {
            hkeyLock.unlock();
        }

        return result;
    }

    /**
     * Returns the raw bytes of a value under an open key, with the value type written to type. The
     * size is first read with a null buffer through RegQueryValueExSize, then a buffer of that
     * many bytes is filled.
     */
    public static byte[] RegQueryValueEx(HKey hkey, String valueName, RefInt type)
            throws WindowsException {
        if (hkey == null) throw new NullPointerException("hkey");

        byte[] buffer;
        Lock lock = hkey.lockRead();
        try {
            if (!hkey.isOpen()) throw new IllegalArgumentException("hkey is not open");
            RefInt count = new RefInt();

            valueName = createNulTerminatedString(valueName);

            checkPermission("RegOpenKeyEx");

            // Passes null for type so only the size is fetched here; the type reaches the caller
            // only from the filling call inside the loop.
            count.value = RegQueryValueExSize(hkey, valueName, null);

            // retry with the updated size until the value fits the buffer
            do {
                buffer = new byte[count.value];

                if (log.isTraceEnabled()) {
                    log.trace("RegQueryValueEx0");
                }

                // RegQueryValueEx0 returns true once the bytes fit; otherwise count carries a new
                // size for the next pass. The loop ends only on true or on an exception.
                boolean bufferFilled = RegQueryValueEx0(hkey, valueName, type, buffer, count);

                if (log.isTraceEnabled()) {
                    log.trace("RegQueryValueEx0 returned");
                }

                if (bufferFilled) {
                    break;
                }
            } while (true);
        }
        finally {
            lock.unlock();
        }

        return buffer;
    }

    /**
     * Returns the size reported for a value by calling RegQueryValueEx0 with a null buffer, which
     * has it write only into count. valueName may be null and is passed through as null.
     */
    public static int RegQueryValueExSize(HKey hkey, String valueName, RefInt type)
            throws WindowsException {
        if (hkey == null) throw new NullPointerException("hkey");

        RefInt count = new RefInt();

        valueName = createNulTerminatedString(valueName);

        Lock lock = hkey.lockRead();
        try {
            if (!hkey.isOpen()) throw new IllegalArgumentException("hkey is not open");

            checkPermission("RegQueryValueEx");

            if (log.isTraceEnabled()) {
                log.trace("RegQueryValueEx0");
            }

            RegQueryValueEx0(hkey, valueName, type, null, count);

            if (log.isTraceEnabled()) {
                log.trace("RegQueryValueEx0 returned");
            }
        }
        finally {
            lock.unlock();
        }

        return count.value;
    }

    /**
     * Returns the data of the value at index and writes its name into valueName. It follows the
     * same size-then-fill pattern as RegQueryValueEx, but returns null instead of a buffer when
     * the reported size is negative.
     */
    public static byte[] RegEnumValue(HKey hkey, int index, RefString valueName, RefInt type)
            throws WindowsException {
        if (hkey == null) throw new NullPointerException("hkey");
        if (valueName == null) throw new NullPointerException("valueName");

        byte[] buffer;
        RefInt count = new RefInt();

        Lock lock = hkey.lockRead();
        try {
            if (!hkey.isOpen()) throw new IllegalArgumentException("hkey is not open");
            checkPermission("RegEnumValue");

            count.value = RegEnumValueSize(hkey, index, valueName, null);

            do {
                // The negative test sits inside the loop, so a negative size written back by a
                // failed fill pass also ends the call with null. The return inside try still runs
                // the finally block, so the lock is released.
                if (count.value < 0) return null;
                buffer = new byte[count.value];

                if (log.isTraceEnabled()) {
                    log.trace("RegEnumValue0");
                }

                // A false result means count now holds a different size, and a new buffer of that
                // size is allocated on the next pass.
                boolean bufferFilled = RegEnumValue0(hkey, index, valueName, type, buffer, count);

                if (log.isTraceEnabled()) {
                    log.trace("RegEnumValue0 returned");
                }

                if (bufferFilled) {
                    break;
                }
            } while (true);
        }
        finally {
            lock.unlock();
        }

        return buffer;
    }

    /**
     * Reads the size of the value at index by passing a null buffer; valueName is still required
     * because the native call writes the value name into it.
     */
    public static int RegEnumValueSize(HKey hkey, int index, RefString valueName, RefInt type)
            throws WindowsException {
        if (hkey == null) throw new NullPointerException("hkey");
        if (valueName == null) throw new NullPointerException("valueName");

        RefInt count = new RefInt();

        Lock lock = hkey.lockRead();
        try {
            if (!hkey.isOpen()) throw new IllegalArgumentException("hkey is not open");
            checkPermission("RegEnumValue");

            if (log.isTraceEnabled()) {
                log.trace("RegEnumValue0");
            }

            RegEnumValue0(hkey, index, valueName, type, null, count);

            if (log.isTraceEnabled()) {
                log.trace("RegEnumValue0 returned");
            }
        }
        finally {
            lock.unlock();
        }

        return count.value;
    }

    /**
     * Returns the name of the subkey at index. When lastWriteTime is given, the native call fills
     * a RefLong with the raw time, which is wrapped in a FileTime after the lock is released.
     */
    public static String RegEnumKeyEx(HKey hkey, int index, RefFileTime lastWriteTime) throws WindowsException {
        if (hkey == null) throw new NullPointerException("hkey");

        RefLong refLastWriteTime = new RefLong();

        String result;
        Lock lock = hkey.lockRead();
        try {
            if (!hkey.isOpen()) throw new IllegalArgumentException("hkey is not open");
            checkPermission("RegEnumKeyEx");

            if (log.isTraceEnabled()) {
                log.trace("RegEnumKeyEx0");
            }

            // Passing null when the caller gave no lastWriteTime lets the native side skip the
            // time entirely.
            result = RegEnumKeyEx0(
                    hkey, index, lastWriteTime != null ? refLastWriteTime : null);

            if (log.isTraceEnabled()) {
                log.trace("RegEnumKeyEx0 returned");
            }
        }
        finally {
            lock.unlock();
        }

        if (lastWriteTime != null) {
            lastWriteTime.value = new FileTime(refLastWriteTime.value);
        }
        return result;
    }

    /**
     * Writes data as a value of the given type under an open key. valueName may be null, and data
     * goes to the native call unchecked.
     */
    public static void RegSetValueEx(HKey hkey, String valueName, int type, byte[] data)
            throws WindowsException {
        if (hkey == null) throw new NullPointerException("hkey");

        valueName = createNulTerminatedString(valueName);

        Lock lock = hkey.lockRead();
        try {
            if (!hkey.isOpen()) throw new IllegalArgumentException("hkey is not open");
            checkPermission("RegSetValueEx");

            if (log.isTraceEnabled()) {
                log.trace("RegSetValueEx0");
            }

            RegSetValueEx0(hkey, valueName, type, data);

            if (log.isTraceEnabled()) {
                log.trace("RegSetValueEx0 returned");
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Deletes a value from an open key; valueName may be null and is passed through as null.
     */
    public static void RegDeleteValue(HKey hkey, String valueName) throws WindowsException {
        if (hkey == null) throw new NullPointerException("hkey");

        valueName = createNulTerminatedString(valueName);

        Lock lock = hkey.lockRead();
        try {
            if (!hkey.isOpen()) throw new IllegalArgumentException("hkey is not open");
            checkPermission("RegDeleteValue");

            if (log.isTraceEnabled()) {
                log.trace("RegDeleteValue0");
            }

            RegDeleteValue0(hkey, valueName);

            if (log.isTraceEnabled()) {
                log.trace("RegDeleteValue0 returned");
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Deletes subKey beneath an open hkey; unlike RegDeleteValue, the name is required.
     */
    public static void RegDeleteKey(HKey hkey, String subKey) throws WindowsException {
        if (hkey == null) throw new NullPointerException("hkey");
        if (subKey == null) throw new NullPointerException("subKey");

        subKey = createNulTerminatedString(subKey);

        Lock lock = hkey.lockRead();
        try {
            if (!hkey.isOpen()) throw new IllegalArgumentException("hkey is not open");
            checkPermission("RegDeleteKey");

            if (log.isTraceEnabled()) {
                log.trace("RegDeleteKey0");
            }

            RegDeleteKey0(hkey, subKey);

            if (log.isTraceEnabled()) {
                log.trace("RegDeleteKey0 returned");
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Flushes an open key through RegFlushKey0 under lockRead.
     */
    public static void RegFlushKey(HKey hkey) throws WindowsException {
        if (hkey == null) throw new NullPointerException("hkey");

        Lock lock = hkey.lockRead();
        try {
            if (!hkey.isOpen()) throw new IllegalArgumentException("hkey is not open");
            checkPermission("RegFlushKey");

            if (log.isTraceEnabled()) {
                log.trace("RegFlushKey0");
            }

            RegFlushKey0(hkey);

            if (log.isTraceEnabled()) {
                log.trace("RegFlushKey0 returned");
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Creates or opens subKey and returns a new HKey filled by RegCreateKeyEx0. disposition and
     * securityAttributes are optional and not checked here. The parent and result are locked in
     * the same order as in RegOpenKeyEx.
     */
    public static HKey RegCreateKeyEx(HKey hkey, String subKey, int options, int samDesired,
            SecurityAttributes securityAttributes, RefInt disposition) throws WindowsException {
        if (hkey == null) throw new NullPointerException("hkey");
        if (subKey == null) throw new NullPointerException("subKey");

        subKey = createNulTerminatedString(subKey);

        HKey result = new HKey();

        Lock hkeyLock = hkey.lockRead();
        try {
            if (!hkey.isOpen()) throw new IllegalArgumentException("hkey is not open");
            Lock resultLock = result.lockWrite();
            try {
                checkPermission("RegCreateKeyEx");

                if (log.isTraceEnabled()) {
                    log.trace("RegCreateKeyEx0");
                }

                RegCreateKeyEx0(hkey, subKey, options, samDesired, securityAttributes,
                    disposition, result);

                if (log.isTraceEnabled()) {
                    log.trace("RegCreateKeyEx0 returned");
                }
            }
            finally {
                resultLock.unlock();
            }
        }
        finally {
            hkeyLock.unlock();
        }

        return result;
    }

    /**
     * Returns the count from ResumeThread0 unchanged; the thread handle must be open.
     */
    public static int ResumeThread(Handle handle) throws WindowsException {
        if (handle == null) throw new NullPointerException("handle");

        Lock lock = handle.lockRead();
        try {
            if (!handle.isOpen()) throw new IllegalArgumentException("handle is not open");
            checkPermission("ResumeThread");

            if (log.isTraceEnabled()) {
                log.trace("ResumeThread0");
            }

            final int result = ResumeThread0(handle);

            if (log.isTraceEnabled()) {
                log.trace("ResumeThread0 returned");
            }

            return result;
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Returns the file type code from GetFileType0 unchanged for an open handle.
     */
    public static int GetFileType(Handle handle) throws WindowsException {
        if (handle == null) throw new NullPointerException("handle");

        Lock lock = handle.lockRead();
        try {
            if (!handle.isOpen()) throw new IllegalArgumentException("handle is not open");
            checkPermission("GetFileType");

            if (log.isTraceEnabled()) {
                log.trace("GetFileType0");
            }

            final int result = GetFileType0(handle);

            if (log.isTraceEnabled()) {
                log.trace("GetFileType0 returned");
            }

            return result;
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Closes a handle from a finalizer path without taking its lock, testing isOpen or checking
     * permission, so the caller must be certain the handle is still open and no longer shared. A
     * PseudoHandle is skipped as in CloseHandle.
     */
    static void closeInFinalizer(Handle handle) throws WindowsException {
        if (handle instanceof PseudoHandle) return;
        if (log.isDebugEnabled()) {
            log.debug("Finalizing Handle; Handle instances should be closed explicitly");
        }

        if (log.isTraceEnabled()) {
            log.trace("CloseHandle0");
        }

        CloseHandle0(handle);

        if (log.isTraceEnabled()) {
            log.trace("CloseHandle0 returned");
        }
    }

    /**
     * Registry counterpart of the Handle overload: it skips PredefinedHKey instances and calls
     * RegCloseKey0 with no lock, open test or permission check.
     */
    static void closeInFinalizer(HKey hkey) throws WindowsException {
        if (hkey instanceof PredefinedHKey) return;
        if (log.isDebugEnabled()) {
            log.debug("Finalizing HKey; HKey instances should be closed explicitly");
        }

        if (log.isTraceEnabled()) {
            log.trace("RegCloseKey0");
        }

        RegCloseKey0(hkey);

        if (log.isTraceEnabled()) {
            log.trace("RegCloseKey0 returned");
        }
    }

    /**
     * With no SecurityManager installed this does nothing. Otherwise it checks a WinApiPermission
     * named after the operation, and a denial propagates as the SecurityException thrown by
     * checkPermission.
     */
    private static void checkPermission(String name) {
        SecurityManager securityManager = System.getSecurityManager();
        if (securityManager != null) {
            if (log.isTraceEnabled()) {
                log.trace("Checking permission " + name);
            }

            WinApiPermission permission = new WinApiPermission(name);
            securityManager.checkPermission(permission);

            if (log.isTraceEnabled()) {
                log.trace("Permission " + name + " granted");
            }
        }
    }

    /**
     * Appends a single NUL char unless the string already ends in one, so repeated calls never
     * stack terminators. For example, "abc" becomes "abc" plus NUL, and a string already ending in
     * NUL is returned as it is. The length test keeps charAt from being called on an empty string,
     * which gets a lone NUL instead. Null stays null so optional names can reach the native code
     * as null.
     */
    private static String createNulTerminatedString(String string) {
        if (string == null) {
            return null;
        }
        else if (string.length() > 0 && string.charAt(string.length() - 1) == 0) {
            return string;
        }
        else {
            return string + (char) 0;
        }
    }

    /**
     * Private and empty so the class, which has only static members, cannot be instantiated.
     */
    private WinApi() {
    }

    /**
     * Native counterparts of the public methods. Each one is called from its wrapper only after
     * validation, locking and the permission check. CloseHandle0 and RegCloseKey0 are also called
     * from closeInFinalizer, which skips those steps.
     */
    private static native void CreatePipe0(Handle readPipe, Handle writePipe,
        SecurityAttributes securityAttributes, int size) throws WindowsException;

    private static native void CreateProcess0(String applicationName,
        String commandLine, SecurityAttributes processAttributes,
        SecurityAttributes threadAttributes, boolean inheritHandles,
        int creationFlags, String environment, String currentDirectory,
        StartupInfo startupInfo, ProcessInformation processInformation)
            throws WindowsException;

    private static native void CreateFile0(String fileName, int desiredAccess,
        int shareMode, SecurityAttributes securityAttributes,
        int creationDisposition, int flagsAndAttributes,
        Handle templateFile, Handle result, RefInt lastError)
            throws WindowsException;

    private static native void TerminateProcess0(Handle process, int exitCode)
        throws WindowsException;

    private static native void ReadFile0(Handle file, byte[] buffer,
        int bufferOffset, int numberOfBytesToRead,
        RefInt numberOfBytesRead, Overlapped overlapped)
            throws WindowsException;

    private static native void WriteFile0(Handle file, byte[] buffer,
        int bufferOffset, int numberOfBytesToWrite,
        RefInt numberOfBytesWritten, Overlapped overlapped)
            throws WindowsException;

    private static native void CloseHandle0(Handle handle)
        throws WindowsException;

    private static native void SetHandleInformation0(Handle object, int mask, int flags)
        throws WindowsException;

    private static native void GetExitCodeProcess0(Handle process, RefInt exitCode)
        throws WindowsException;

    private static native void GetHandleInformation0(Handle object, RefInt flags)
        throws WindowsException;

    private static native void GetStdHandle0(int stdHandle, Handle handle)
        throws WindowsException;

    private static native void DuplicateHandle0(Handle sourceProcessHandle, Handle sourceHandle,
        Handle targetProcessHandle, Handle targetHandle, int desiredAccess,
        boolean inheritHandle, int options) throws WindowsException;

    private static native void GetCurrentProcess0(Handle handle);

    private static native int WaitForSingleObject0(Handle handle, int milliseconds)
        throws WindowsException;

    private static native void SetEndOfFile0(Handle file)
        throws WindowsException;

    private static native void SetFilePointerEx0(Handle file, long distanceToMove,
            RefLong newFilePointer, int moveMethod)
        throws WindowsException;

    private static native void KillProcessEx0(int processId, boolean tree)
            throws WindowsException;

    private static native void CreateHardLink0(String fileName, String existingFileName)
            throws WindowsException;

    private static native void CreateDirectory0(String pathName, SecurityAttributes securityAttributes)
            throws WindowsException;

    private static native void CreateSymbolicLink0(String symlinkFileName, String targetFileName, int flags);

    private static native void RegCloseKey0(HKey hkey) throws WindowsException;

    private static native void RegOpenKeyEx0(HKey hkey, String subKey, int samDesired,
        HKey result) throws WindowsException;

    /**
     * Returns whether the buffer was filled. With a null buffer it only writes the required size
     * into count, which is how RegQueryValueExSize uses it.
     */
    private static native boolean RegQueryValueEx0(HKey hkey, String valueName,
        RefInt type, byte[] buffer, RefInt count) throws WindowsException;

    /**
     * Follows the same contract as RegQueryValueEx0, and also writes the value name into
     * valueName; size is both the buffer length on entry and the reported size on return.
     */
    private static native boolean RegEnumValue0(HKey hkey, int index, RefString valueName,
        RefInt type, byte[] buffer, RefInt size) throws WindowsException;

    private static native String RegEnumKeyEx0(HKey hkey, int index, RefLong lastWriteTime)
        throws WindowsException;

    private static native void RegSetValueEx0(HKey hkey, String valueName, int type,
        byte[] data) throws WindowsException;

    private static native void RegDeleteValue0(HKey hkey, String valueName)
        throws WindowsException;

    private static native void RegDeleteKey0(HKey hkey, String subKey)
        throws WindowsException;

    private static native void RegFlushKey0(HKey hkey)
            throws WindowsException;

    private static native void RegCreateKeyEx0(HKey hkey, String subKey, int options,
        int samDesired, SecurityAttributes securityAttributes, RefInt disposition, HKey result)
            throws WindowsException;

    private static native int ResumeThread0(Handle handle)
        throws WindowsException;

    private static native int GetFileType0(Handle handle)
            throws WindowsException;
}
