/*
 * JNI glue behind the native methods of com.torrotix.winapi.WinApi, written against the Win32 API.
 * Handles and keys live in the Java objects' value fields; a failure throws WindowsException with
 * the Win32 error code (GetLastError, or a registry call's status) and FormatMessageW's text.
 */
#include <windows.h>
#include <tlhelp32.h>
#include <stdlib.h>
#include <jni.h>
#include "com_torrotix_winapi_WinApi.h"

#define JNI_FN(name) JNIEXPORT void JNICALL Java_com_torrotix_winapi_WinApi_##name

static jfieldID handleValue, hkeyValue, refIntValue, refLongValue, refStringValue;
static jfieldID siDesktop, siTitle, siX, siY, siXSize, siYSize, siXCountChars, siYCountChars,
    siFillAttribute, siFlags, siShowWindow, siStdInput, siStdOutput, siStdError;
static jfieldID piProcess, piThread, piProcessId, piThreadId;
static jfieldID saInheritHandle;
static jclass windowsException;
static jmethodID windowsExceptionInit;

static jfieldID field(JNIEnv *env, const char *className, const char *name, const char *signature) {
    jclass c = (*env)->FindClass(env, className);
    return c ? (*env)->GetFieldID(env, c, name, signature) : NULL;
}

#define WINAPI_CLASS(name) "com/torrotix/winapi/" name
#define HANDLE_SIG "L" WINAPI_CLASS("Handle") ";"

JNI_FN(initIDs)(JNIEnv *env, jclass cls) {
    jclass c;
    if (!(handleValue = field(env, WINAPI_CLASS("Handle"), "value", "J"))) return;
    if (!(hkeyValue = field(env, WINAPI_CLASS("HKey"), "value", "J"))) return;
    if (!(refIntValue = field(env, WINAPI_CLASS("RefInt"), "value", "I"))) return;
    if (!(refLongValue = field(env, WINAPI_CLASS("RefLong"), "value", "J"))) return;
    if (!(refStringValue = field(env, WINAPI_CLASS("RefString"), "value", "Ljava/lang/String;"))) return;
#define SI(id, name, sig) if (!(id = field(env, WINAPI_CLASS("StartupInfo"), name, sig))) return
    SI(siDesktop, "desktop", "Ljava/lang/String;");
    SI(siTitle, "title", "Ljava/lang/String;");
    SI(siX, "x", "I");
    SI(siY, "y", "I");
    SI(siXSize, "xSize", "I");
    SI(siYSize, "ySize", "I");
    SI(siXCountChars, "xCountChars", "I");
    SI(siYCountChars, "yCountChars", "I");
    SI(siFillAttribute, "fillAttribute", "I");
    SI(siFlags, "flags", "I");
    SI(siShowWindow, "showWindow", "S");
    SI(siStdInput, "stdInput", HANDLE_SIG);
    SI(siStdOutput, "stdOutput", HANDLE_SIG);
    SI(siStdError, "stdError", HANDLE_SIG);
#undef SI
    if (!(piProcess = field(env, WINAPI_CLASS("ProcessInformation"), "process", HANDLE_SIG))) return;
    if (!(piThread = field(env, WINAPI_CLASS("ProcessInformation"), "thread", HANDLE_SIG))) return;
    if (!(piProcessId = field(env, WINAPI_CLASS("ProcessInformation"), "processId", "I"))) return;
    if (!(piThreadId = field(env, WINAPI_CLASS("ProcessInformation"), "threadId", "I"))) return;
    if (!(saInheritHandle = field(env, WINAPI_CLASS("SecurityAttributes"), "inheritHandle", "Z"))) return;
    if (!(c = (*env)->FindClass(env, WINAPI_CLASS("WindowsException")))) return;
    if (!(windowsException = (*env)->NewGlobalRef(env, c))) return;
    windowsExceptionInit = (*env)->GetMethodID(env, c, "<init>", "(ILjava/lang/String;)V");
}

static void throwError(JNIEnv *env, DWORD code) {
    LPWSTR text = NULL;
    jstring message = NULL;
    jobject exception;
    DWORD length = FormatMessageW(FORMAT_MESSAGE_ALLOCATE_BUFFER | FORMAT_MESSAGE_FROM_SYSTEM
        | FORMAT_MESSAGE_IGNORE_INSERTS, NULL, code, 0, (LPWSTR)&text, 0, NULL);
    if (length > 0) {
        message = (*env)->NewString(env, (const jchar *)text, (jsize)length);
        LocalFree(text);
    }
    exception = (*env)->NewObject(env, windowsException, windowsExceptionInit, (jint)code, message);
    if (exception) (*env)->Throw(env, (jthrowable)exception);
}

static void throwLastError(JNIEnv *env) {
    throwError(env, GetLastError());
}

static HANDLE getHandle(JNIEnv *env, jobject handle) {
    return handle ? (HANDLE)(LONG_PTR)(*env)->GetLongField(env, handle, handleValue) : NULL;
}

static void setHandle(JNIEnv *env, jobject handle, HANDLE value) {
    (*env)->SetLongField(env, handle, handleValue, (jlong)(LONG_PTR)value);
}

/* The predefined roots are held as 0x80000000 and up; Windows sign-extends them from 32 bits. */
static HKEY getHKey(JNIEnv *env, jobject hkey) {
    jlong value = (*env)->GetLongField(env, hkey, hkeyValue);
    return (HKEY)(LONG_PTR)((value >> 32) == 0 ? (jlong)(LONG)value : value);
}

static void setHKey(JNIEnv *env, jobject hkey, HKEY value) {
    (*env)->SetLongField(env, hkey, hkeyValue, (jlong)(LONG_PTR)value);
}

static void setInt(JNIEnv *env, jobject ref, jint value) {
    if (ref) (*env)->SetIntField(env, ref, refIntValue, value);
}

/* Strings come NUL-terminated from WinApi, so their chars are an LPCWSTR as they are. */
static LPCWSTR getChars(JNIEnv *env, jstring string) {
    return string ? (LPCWSTR)(*env)->GetStringChars(env, string, NULL) : NULL;
}

static void releaseChars(JNIEnv *env, jstring string, LPCWSTR chars) {
    if (chars) (*env)->ReleaseStringChars(env, string, (const jchar *)chars);
}

/* A writable, NUL-terminated copy, for strings that WinApi does not terminate or Windows may change. */
static LPWSTR copyChars(JNIEnv *env, jstring string) {
    jsize length;
    LPWSTR copy;
    if (!string) return NULL;
    length = (*env)->GetStringLength(env, string);
    copy = malloc((length + 1) * sizeof(WCHAR));
    if (copy) {
        (*env)->GetStringRegion(env, string, 0, length, (jchar *)copy);
        copy[length] = 0;
    }
    return copy;
}

/* A buffer of the glue's own, so that no Java array is pinned across a call that can block. */
static BYTE *newBuffer(JNIEnv *env, jsize size) {
    BYTE *buffer = malloc(size > 0 ? size : 1);
    if (!buffer) throwError(env, ERROR_NOT_ENOUGH_MEMORY);
    return buffer;
}

static LPSECURITY_ATTRIBUTES getSecurityAttributes(JNIEnv *env, jobject attributes,
        SECURITY_ATTRIBUTES *result) {
    if (!attributes) return NULL;
    result->nLength = sizeof(SECURITY_ATTRIBUTES);
    result->lpSecurityDescriptor = NULL;
    result->bInheritHandle = (*env)->GetBooleanField(env, attributes, saInheritHandle) ? TRUE : FALSE;
    return result;
}

JNI_FN(CreatePipe0)(JNIEnv *env, jclass cls, jobject readPipe, jobject writePipe,
        jobject securityAttributes, jint size) {
    SECURITY_ATTRIBUTES sa;
    HANDLE readHandle, writeHandle;
    if (!CreatePipe(&readHandle, &writeHandle, getSecurityAttributes(env, securityAttributes, &sa),
            (DWORD)size)) {
        throwLastError(env);
        return;
    }
    setHandle(env, readPipe, readHandle);
    setHandle(env, writePipe, writeHandle);
}

JNI_FN(ReadFile0)(JNIEnv *env, jclass cls, jobject file, jbyteArray buffer, jint offset,
        jint count, jobject read, jobject overlapped) {
    DWORD done = 0;
    BYTE *data = newBuffer(env, count);
    if (!data) return;
    if (ReadFile(getHandle(env, file), data, (DWORD)count, &done, NULL)) {
        (*env)->SetByteArrayRegion(env, buffer, offset, (jsize)done, (const jbyte *)data);
        setInt(env, read, (jint)done);
    }
    else {
        throwLastError(env);
    }
    free(data);
}

JNI_FN(WriteFile0)(JNIEnv *env, jclass cls, jobject file, jbyteArray buffer, jint offset,
        jint count, jobject written, jobject overlapped) {
    DWORD done = 0;
    BYTE *data = newBuffer(env, count);
    if (!data) return;
    (*env)->GetByteArrayRegion(env, buffer, offset, count, (jbyte *)data);
    if (WriteFile(getHandle(env, file), data, (DWORD)count, &done, NULL)) {
        setInt(env, written, (jint)done);
    }
    else {
        throwLastError(env);
    }
    free(data);
}

JNI_FN(CloseHandle0)(JNIEnv *env, jclass cls, jobject handle) {
    if (!CloseHandle(getHandle(env, handle))) {
        throwLastError(env);
        return;
    }
    setHandle(env, handle, NULL);
}

JNI_FN(CreateFile0)(JNIEnv *env, jclass cls, jstring fileName, jint desiredAccess, jint shareMode,
        jobject securityAttributes, jint creationDisposition, jint flagsAndAttributes,
        jobject templateFile, jobject result, jobject lastError) {
    SECURITY_ATTRIBUTES sa;
    LPCWSTR name = getChars(env, fileName);
    HANDLE handle = CreateFileW(name, (DWORD)desiredAccess, (DWORD)shareMode,
        getSecurityAttributes(env, securityAttributes, &sa), (DWORD)creationDisposition,
        (DWORD)flagsAndAttributes, getHandle(env, templateFile));
    DWORD error = GetLastError();
    releaseChars(env, fileName, name);
    if (handle != INVALID_HANDLE_VALUE) {
        setHandle(env, result, handle);
    }
    else if (lastError) {
        setInt(env, lastError, (jint)error);
    }
    else {
        throwError(env, error);
    }
}

JNI_FN(SetFilePointerEx0)(JNIEnv *env, jclass cls, jobject file, jlong distanceToMove,
        jobject newFilePointer, jint moveMethod) {
    LARGE_INTEGER distance, position;
    distance.QuadPart = distanceToMove;
    if (!SetFilePointerEx(getHandle(env, file), distance, &position, (DWORD)moveMethod)) {
        throwLastError(env);
        return;
    }
    if (newFilePointer) (*env)->SetLongField(env, newFilePointer, refLongValue, position.QuadPart);
}

JNI_FN(SetEndOfFile0)(JNIEnv *env, jclass cls, jobject file) {
    if (!SetEndOfFile(getHandle(env, file))) throwLastError(env);
}

JNIEXPORT jint JNICALL Java_com_torrotix_winapi_WinApi_GetFileType0(JNIEnv *env, jclass cls,
        jobject handle) {
    DWORD type;
    SetLastError(NO_ERROR);
    type = GetFileType(getHandle(env, handle));
    if (type == FILE_TYPE_UNKNOWN && GetLastError() != NO_ERROR) throwLastError(env);
    return (jint)type;
}

JNI_FN(CreateDirectory0)(JNIEnv *env, jclass cls, jstring pathName, jobject securityAttributes) {
    SECURITY_ATTRIBUTES sa;
    LPCWSTR path = getChars(env, pathName);
    BOOL ok = CreateDirectoryW(path, getSecurityAttributes(env, securityAttributes, &sa));
    DWORD error = GetLastError();
    releaseChars(env, pathName, path);
    if (!ok) throwError(env, error);
}

JNI_FN(CreateHardLink0)(JNIEnv *env, jclass cls, jstring fileName, jstring existingFileName) {
    LPCWSTR name = getChars(env, fileName), existing = getChars(env, existingFileName);
    BOOL ok = CreateHardLinkW(name, existing, NULL);
    DWORD error = GetLastError();
    releaseChars(env, fileName, name);
    releaseChars(env, existingFileName, existing);
    if (!ok) throwError(env, error);
}

JNI_FN(CreateSymbolicLink0)(JNIEnv *env, jclass cls, jstring symlinkFileName,
        jstring targetFileName, jint flags) {
    LPCWSTR link = getChars(env, symlinkFileName), target = getChars(env, targetFileName);
    BOOLEAN ok = CreateSymbolicLinkW(link, target, (DWORD)flags);
    DWORD error = GetLastError();
    releaseChars(env, symlinkFileName, link);
    releaseChars(env, targetFileName, target);
    if (!ok) throwError(env, error);
}

JNI_FN(GetStdHandle0)(JNIEnv *env, jclass cls, jint stdHandle, jobject handle) {
    HANDLE value = GetStdHandle((DWORD)stdHandle);
    if (value == INVALID_HANDLE_VALUE) {
        throwLastError(env);
        return;
    }
    setHandle(env, handle, value);
}

JNI_FN(GetCurrentProcess0)(JNIEnv *env, jclass cls, jobject handle) {
    setHandle(env, handle, GetCurrentProcess());
}

JNI_FN(DuplicateHandle0)(JNIEnv *env, jclass cls, jobject sourceProcessHandle,
        jobject sourceHandle, jobject targetProcessHandle, jobject targetHandle,
        jint desiredAccess, jboolean inheritHandle, jint options) {
    HANDLE target;
    if (!DuplicateHandle(getHandle(env, sourceProcessHandle), getHandle(env, sourceHandle),
            getHandle(env, targetProcessHandle), &target, (DWORD)desiredAccess,
            inheritHandle ? TRUE : FALSE, (DWORD)options)) {
        throwLastError(env);
        return;
    }
    setHandle(env, targetHandle, target);
}

JNI_FN(SetHandleInformation0)(JNIEnv *env, jclass cls, jobject object, jint mask, jint flags) {
    if (!SetHandleInformation(getHandle(env, object), (DWORD)mask, (DWORD)flags)) throwLastError(env);
}

JNI_FN(GetHandleInformation0)(JNIEnv *env, jclass cls, jobject object, jobject flags) {
    DWORD value;
    if (!GetHandleInformation(getHandle(env, object), &value)) {
        throwLastError(env);
        return;
    }
    setInt(env, flags, (jint)value);
}

JNI_FN(CreateProcess0)(JNIEnv *env, jclass cls, jstring applicationName, jstring commandLine,
        jobject processAttributes, jobject threadAttributes, jboolean inheritHandles,
        jint creationFlags, jstring environment, jstring currentDirectory, jobject startupInfo,
        jobject processInformation) {
    SECURITY_ATTRIBUTES processSa, threadSa;
    STARTUPINFOW si;
    PROCESS_INFORMATION pi;
    BOOL ok;
    DWORD error, flags = (DWORD)creationFlags;
    LPCWSTR application = getChars(env, applicationName);
    LPCWSTR directory = getChars(env, currentDirectory);
    LPCWSTR block = getChars(env, environment);
    LPWSTR command = copyChars(env, commandLine);

    ZeroMemory(&si, sizeof(si));
    ZeroMemory(&pi, sizeof(pi));
    si.cb = sizeof(si);
    si.lpDesktop = copyChars(env, (*env)->GetObjectField(env, startupInfo, siDesktop));
    si.lpTitle = copyChars(env, (*env)->GetObjectField(env, startupInfo, siTitle));
    si.dwX = (DWORD)(*env)->GetIntField(env, startupInfo, siX);
    si.dwY = (DWORD)(*env)->GetIntField(env, startupInfo, siY);
    si.dwXSize = (DWORD)(*env)->GetIntField(env, startupInfo, siXSize);
    si.dwYSize = (DWORD)(*env)->GetIntField(env, startupInfo, siYSize);
    si.dwXCountChars = (DWORD)(*env)->GetIntField(env, startupInfo, siXCountChars);
    si.dwYCountChars = (DWORD)(*env)->GetIntField(env, startupInfo, siYCountChars);
    si.dwFillAttribute = (DWORD)(*env)->GetIntField(env, startupInfo, siFillAttribute);
    si.dwFlags = (DWORD)(*env)->GetIntField(env, startupInfo, siFlags);
    si.wShowWindow = (WORD)(*env)->GetShortField(env, startupInfo, siShowWindow);
    si.hStdInput = getHandle(env, (*env)->GetObjectField(env, startupInfo, siStdInput));
    si.hStdOutput = getHandle(env, (*env)->GetObjectField(env, startupInfo, siStdOutput));
    si.hStdError = getHandle(env, (*env)->GetObjectField(env, startupInfo, siStdError));
    if (block) flags |= CREATE_UNICODE_ENVIRONMENT;

    ok = CreateProcessW(application, command,
        getSecurityAttributes(env, processAttributes, &processSa),
        getSecurityAttributes(env, threadAttributes, &threadSa), inheritHandles ? TRUE : FALSE,
        flags, (LPVOID)block, directory, &si, &pi);
    error = GetLastError();

    releaseChars(env, applicationName, application);
    releaseChars(env, currentDirectory, directory);
    releaseChars(env, environment, block);
    free(command);
    free(si.lpDesktop);
    free(si.lpTitle);
    if (!ok) {
        throwError(env, error);
        return;
    }
    setHandle(env, (*env)->GetObjectField(env, processInformation, piProcess), pi.hProcess);
    setHandle(env, (*env)->GetObjectField(env, processInformation, piThread), pi.hThread);
    (*env)->SetIntField(env, processInformation, piProcessId, (jint)pi.dwProcessId);
    (*env)->SetIntField(env, processInformation, piThreadId, (jint)pi.dwThreadId);
}

JNIEXPORT jint JNICALL Java_com_torrotix_winapi_WinApi_ResumeThread0(JNIEnv *env, jclass cls,
        jobject handle) {
    DWORD count = ResumeThread(getHandle(env, handle));
    if (count == (DWORD)-1) throwLastError(env);
    return (jint)count;
}

JNIEXPORT jint JNICALL Java_com_torrotix_winapi_WinApi_WaitForSingleObject0(JNIEnv *env,
        jclass cls, jobject handle, jint milliseconds) {
    DWORD result = WaitForSingleObject(getHandle(env, handle), (DWORD)milliseconds);
    if (result == WAIT_FAILED) throwLastError(env);
    return (jint)result;
}

JNI_FN(GetExitCodeProcess0)(JNIEnv *env, jclass cls, jobject process, jobject exitCode) {
    DWORD code;
    if (!GetExitCodeProcess(getHandle(env, process), &code)) {
        throwLastError(env);
        return;
    }
    setInt(env, exitCode, (jint)code);
}

JNI_FN(TerminateProcess0)(JNIEnv *env, jclass cls, jobject process, jint exitCode) {
    if (!TerminateProcess(getHandle(env, process), (UINT)exitCode)) throwLastError(env);
}

static BOOL terminateById(DWORD processId) {
    BOOL ok;
    DWORD error;
    HANDLE process = OpenProcess(PROCESS_TERMINATE, FALSE, processId);
    if (!process) return FALSE;
    ok = TerminateProcess(process, 1);
    error = GetLastError();
    CloseHandle(process);
    SetLastError(error);
    return ok;
}

/* Terminates every descendant of parentId listed in the snapshot; a listed entry is used once. */
static void terminateDescendants(PROCESSENTRY32W *entries, int count, DWORD parentId) {
    int i;
    for (i = 0; i < count; ++i) {
        if (entries[i].dwSize != 0 && entries[i].th32ParentProcessID == parentId
                && entries[i].th32ProcessID != parentId) {
            entries[i].dwSize = 0;
            terminateById(entries[i].th32ProcessID);
            terminateDescendants(entries, count, entries[i].th32ProcessID);
        }
    }
}

JNI_FN(KillProcessEx0)(JNIEnv *env, jclass cls, jint processId, jboolean tree) {
    HANDLE snapshot;
    PROCESSENTRY32W entry, *entries = NULL;
    int count = 0, capacity = 0;
    BOOL more;

    if (tree) {
        /* The tree is read before the root is ended, while its children still name it. */
        snapshot = CreateToolhelp32Snapshot(TH32CS_SNAPPROCESS, 0);
        if (snapshot == INVALID_HANDLE_VALUE) {
            throwLastError(env);
            return;
        }
        entry.dwSize = sizeof(entry);
        for (more = Process32FirstW(snapshot, &entry); more; more = Process32NextW(snapshot, &entry)) {
            if (count == capacity) {
                PROCESSENTRY32W *grown = realloc(entries, (capacity += 64) * sizeof(entry));
                if (!grown) break;
                entries = grown;
            }
            entries[count++] = entry;
        }
        CloseHandle(snapshot);
    }
    if (!terminateById((DWORD)processId)) {
        throwLastError(env);
    }
    else if (tree) {
        terminateDescendants(entries, count, (DWORD)processId);
    }
    free(entries);
}

JNI_FN(RegOpenKeyEx0)(JNIEnv *env, jclass cls, jobject hkey, jstring subKey, jint samDesired,
        jobject result) {
    HKEY opened;
    LPCWSTR name = getChars(env, subKey);
    LONG status = RegOpenKeyExW(getHKey(env, hkey), name, 0, (REGSAM)samDesired, &opened);
    releaseChars(env, subKey, name);
    if (status != ERROR_SUCCESS) {
        throwError(env, (DWORD)status);
        return;
    }
    setHKey(env, result, opened);
}

JNI_FN(RegCreateKeyEx0)(JNIEnv *env, jclass cls, jobject hkey, jstring subKey, jint options,
        jint samDesired, jobject securityAttributes, jobject disposition, jobject result) {
    SECURITY_ATTRIBUTES sa;
    HKEY created;
    DWORD how = 0;
    LPCWSTR name = getChars(env, subKey);
    LONG status = RegCreateKeyExW(getHKey(env, hkey), name, 0, NULL, (DWORD)options,
        (REGSAM)samDesired, getSecurityAttributes(env, securityAttributes, &sa), &created, &how);
    releaseChars(env, subKey, name);
    if (status != ERROR_SUCCESS) {
        throwError(env, (DWORD)status);
        return;
    }
    setHKey(env, result, created);
    setInt(env, disposition, (jint)how);
}

JNI_FN(RegCloseKey0)(JNIEnv *env, jclass cls, jobject hkey) {
    LONG status = RegCloseKey(getHKey(env, hkey));
    if (status != ERROR_SUCCESS) {
        throwError(env, (DWORD)status);
        return;
    }
    setHKey(env, hkey, NULL);
}

JNI_FN(RegSetValueEx0)(JNIEnv *env, jclass cls, jobject hkey, jstring valueName, jint type,
        jbyteArray data) {
    jsize size = data ? (*env)->GetArrayLength(env, data) : 0;
    BYTE *bytes = newBuffer(env, size);
    LPCWSTR name;
    LONG status;
    if (!bytes) return;
    if (size > 0) (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *)bytes);
    name = getChars(env, valueName);
    status = RegSetValueExW(getHKey(env, hkey), name, 0, (DWORD)type, bytes, (DWORD)size);
    releaseChars(env, valueName, name);
    free(bytes);
    if (status != ERROR_SUCCESS) throwError(env, (DWORD)status);
}

/*
 * Shared ending of the two value reads: with no buffer only the size is reported; with one, true
 * when it was filled and false on ERROR_MORE_DATA, with the size updated.
 */
static jboolean valueRead(JNIEnv *env, LONG status, jbyteArray buffer, BYTE *data, DWORD size,
        DWORD type, jobject typeRef, jobject sizeRef) {
    if (status == ERROR_MORE_DATA && buffer) {
        setInt(env, sizeRef, (jint)size);
        return JNI_FALSE;
    }
    if (status != ERROR_SUCCESS) {
        throwError(env, (DWORD)status);
        return JNI_FALSE;
    }
    if (buffer) (*env)->SetByteArrayRegion(env, buffer, 0, (jsize)size, (const jbyte *)data);
    setInt(env, typeRef, (jint)type);
    setInt(env, sizeRef, (jint)size);
    return buffer ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_torrotix_winapi_WinApi_RegQueryValueEx0(JNIEnv *env,
        jclass cls, jobject hkey, jstring valueName, jobject type, jbyteArray buffer,
        jobject count) {
    DWORD size = buffer ? (DWORD)(*env)->GetArrayLength(env, buffer) : 0, valueType = 0;
    BYTE *data = buffer ? newBuffer(env, (jsize)size) : NULL;
    LPCWSTR name;
    LONG status;
    jboolean filled;
    if (buffer && !data) return JNI_FALSE;
    name = getChars(env, valueName);
    status = RegQueryValueExW(getHKey(env, hkey), name, NULL, &valueType, data, &size);
    releaseChars(env, valueName, name);
    filled = valueRead(env, status, buffer, data, size, valueType, type, count);
    free(data);
    return filled;
}

#define MAX_VALUE_NAME 16384

JNIEXPORT jboolean JNICALL Java_com_torrotix_winapi_WinApi_RegEnumValue0(JNIEnv *env, jclass cls,
        jobject hkey, jint index, jobject valueName, jobject type, jbyteArray buffer,
        jobject sizeRef) {
    DWORD size = buffer ? (DWORD)(*env)->GetArrayLength(env, buffer) : 0, valueType = 0;
    DWORD nameLength = MAX_VALUE_NAME;
    BYTE *data = buffer ? newBuffer(env, (jsize)size) : NULL;
    LPWSTR name = !buffer || data ? (LPWSTR)newBuffer(env, MAX_VALUE_NAME * sizeof(WCHAR)) : NULL;
    LONG status;
    jboolean filled = JNI_FALSE;

    if (!name || (buffer && !data)) {
        free(name);
        free(data);
        return JNI_FALSE;
    }
    status = RegEnumValueW(getHKey(env, hkey), (DWORD)index, name, &nameLength, NULL, &valueType,
        data, &size);
    if (status == ERROR_NO_MORE_ITEMS) {
        /* Past the last value: WinApi.RegEnumValue then returns null. */
        setInt(env, sizeRef, -1);
    }
    else {
        if (status == ERROR_SUCCESS || status == ERROR_MORE_DATA) {
            jstring text = (*env)->NewString(env, (const jchar *)name, (jsize)nameLength);
            (*env)->SetObjectField(env, valueName, refStringValue, text);
        }
        filled = valueRead(env, status, buffer, data, size, valueType, type, sizeRef);
    }
    free(name);
    free(data);
    return filled;
}

JNIEXPORT jstring JNICALL Java_com_torrotix_winapi_WinApi_RegEnumKeyEx0(JNIEnv *env, jclass cls,
        jobject hkey, jint index, jobject lastWriteTime) {
    WCHAR name[256];
    DWORD length = 256;
    FILETIME written;
    LONG status = RegEnumKeyExW(getHKey(env, hkey), (DWORD)index, name, &length, NULL, NULL, NULL,
        &written);
    if (status == ERROR_NO_MORE_ITEMS) return NULL;
    if (status != ERROR_SUCCESS) {
        throwError(env, (DWORD)status);
        return NULL;
    }
    if (lastWriteTime) {
        (*env)->SetLongField(env, lastWriteTime, refLongValue,
            ((jlong)written.dwHighDateTime << 32) | written.dwLowDateTime);
    }
    return (*env)->NewString(env, (const jchar *)name, (jsize)length);
}

JNI_FN(RegDeleteValue0)(JNIEnv *env, jclass cls, jobject hkey, jstring valueName) {
    LPCWSTR name = getChars(env, valueName);
    LONG status = RegDeleteValueW(getHKey(env, hkey), name);
    releaseChars(env, valueName, name);
    if (status != ERROR_SUCCESS) throwError(env, (DWORD)status);
}

JNI_FN(RegDeleteKey0)(JNIEnv *env, jclass cls, jobject hkey, jstring subKey) {
    LPCWSTR name = getChars(env, subKey);
    LONG status = RegDeleteKeyW(getHKey(env, hkey), name);
    releaseChars(env, subKey, name);
    if (status != ERROR_SUCCESS) throwError(env, (DWORD)status);
}

JNI_FN(RegFlushKey0)(JNIEnv *env, jclass cls, jobject hkey) {
    LONG status = RegFlushKey(getHKey(env, hkey));
    if (status != ERROR_SUCCESS) throwError(env, (DWORD)status);
}
