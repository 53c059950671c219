/*
 * Stand-in for Windows' <tlhelp32.h> on Linux: not Windows, but the process snapshot that
 * src/main/native/WinAPI.c walks; kernel32.c reads it from /proc.
 */
#ifndef STUB_TLHELP32_H
#define STUB_TLHELP32_H

#include <windows.h>

#define TH32CS_SNAPPROCESS 0x2

typedef struct {
    DWORD dwSize;
    DWORD th32ProcessID;
    DWORD th32ParentProcessID;
} PROCESSENTRY32W;

HANDLE CreateToolhelp32Snapshot(DWORD flags, DWORD processId);
BOOL Process32FirstW(HANDLE snapshot, PROCESSENTRY32W *entry);
BOOL Process32NextW(HANDLE snapshot, PROCESSENTRY32W *entry);

#endif
