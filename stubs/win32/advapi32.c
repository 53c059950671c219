/*
 * Stand-in for Windows' advapi32 registry on Linux: not Windows, but the registry calls that
 * src/main/native/WinAPI.c makes, kept in the folder that the environment variable
 * WINAPI_REGISTRY names. Each predefined root key is a subfolder (HKEY_CURRENT_USER, ...), each
 * key a folder below it, each value a file "=name" holding its type (a DWORD) and then its data.
 * Enumeration is in sorted name order; a subkey's last write time is its folder's. Names are
 * compared as they are written, case included. The other predefined keys (performance data and
 * the like) have no folder and give ERROR_INVALID_HANDLE.
 */
#define _GNU_SOURCE
#include <windows.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/stat.h>
#include <unistd.h>

struct Win32Key {
    char *path;
};

struct Root {
    HKEY key;
    const char *name;
};

static const struct Root roots[] = {
    {HKEY_CLASSES_ROOT, "HKEY_CLASSES_ROOT"},
    {HKEY_CURRENT_USER, "HKEY_CURRENT_USER"},
    {HKEY_LOCAL_MACHINE, "HKEY_LOCAL_MACHINE"},
    {HKEY_USERS, "HKEY_USERS"},
    {HKEY_CURRENT_CONFIG, "HKEY_CURRENT_CONFIG"},
};

static const struct Root *findRoot(HKEY key) {
    size_t i;
    for (i = 0; i < sizeof(roots) / sizeof(roots[0]); ++i) {
        if (roots[i].key == key) return &roots[i];
    }
    return NULL;
}

/* The folder of key, or of subKey below it; NULL with the status set when there is none. */
static char *keyPath(HKEY key, LPCWSTR subKey, LONG *status) {
    const char *registry = getenv("WINAPI_REGISTRY");
    const struct Root *root = findRoot(key);
    char *base = NULL, *sub = NULL, *path = NULL;
    int length = -1;
    *status = ERROR_NOT_ENOUGH_MEMORY;
    if (root) {
        if (!registry) {
            *status = ERROR_FILE_NOT_FOUND;
            return NULL;
        }
        length = asprintf(&base, "%s/%s", registry, root->name);
    }
    else if (key && (ULONG_PTR)key < (ULONG_PTR)HKEY_CLASSES_ROOT) {
        length = asprintf(&base, "%s", key->path);
    }
    else {
        *status = ERROR_INVALID_HANDLE;
        return NULL;
    }
    if (length < 0) return NULL;
    if (subKey && subKey[0]) {
        if ((sub = Win32PathFromWide(subKey)) && asprintf(&path, "%s/%s", base, sub) < 0) path = NULL;
        free(base);
        free(sub);
        base = path;
    }
    if (base) *status = ERROR_SUCCESS;
    return base;
}

static char *valuePath(HKEY key, LPCWSTR valueName, LONG *status) {
    char *folder = keyPath(key, NULL, status), *name, *path = NULL;
    size_t length;
    if (!folder) return NULL;
    for (length = 0; valueName && valueName[length]; ++length) {
    }
    name = Win32Utf8FromWide(valueName, length);
    if (name && asprintf(&path, "%s/=%s", folder, name) < 0) path = NULL;
    free(folder);
    free(name);
    return path;
}

static LONG newKey(char *path, PHKEY result) {
    struct Win32Key *key = malloc(sizeof(*key));
    if (!key) {
        free(path);
        return ERROR_NOT_ENOUGH_MEMORY;
    }
    key->path = path;
    *result = key;
    return ERROR_SUCCESS;
}

LONG RegOpenKeyExW(HKEY key, LPCWSTR subKey, DWORD options, REGSAM samDesired, PHKEY result) {
    LONG status;
    struct stat st;
    char *path = keyPath(key, subKey, &status);
    if (!path) return status;
    if (stat(path, &st) != 0 || !S_ISDIR(st.st_mode)) {
        free(path);
        return ERROR_FILE_NOT_FOUND;
    }
    return newKey(path, result);
}

LONG RegCreateKeyExW(HKEY key, LPCWSTR subKey, DWORD reserved, LPWSTR keyClass, DWORD options,
        REGSAM samDesired, LPSECURITY_ATTRIBUTES attributes, PHKEY result, LPDWORD disposition) {
    LONG status;
    struct stat st;
    char *path = keyPath(key, subKey, &status), *c;
    if (!path) return status;
    if (disposition) {
        *disposition = stat(path, &st) == 0 ? REG_OPENED_EXISTING_KEY : REG_CREATED_NEW_KEY;
    }
    /* Every folder on the way is made, the registry's own and the root key's included. */
    for (c = path + 1; ; ++c) {
        char separator = *c;
        if (separator && separator != '/') continue;
        *c = 0;
        if (mkdir(path, 0777) != 0 && errno != EEXIST) {
            free(path);
            return (LONG)Win32ErrorFromErrno(errno);
        }
        if (!(*c = separator)) break;
    }
    return newKey(path, result);
}

LONG RegCloseKey(HKEY key) {
    if ((ULONG_PTR)key >= (ULONG_PTR)HKEY_CLASSES_ROOT) return ERROR_SUCCESS;
    if (!key) return ERROR_INVALID_HANDLE;
    free(key->path);
    free(key);
    return ERROR_SUCCESS;
}

/* A changed value makes a new last write time for its key, as on Windows. */
static void touch(HKEY key) {
    LONG status;
    char *folder = keyPath(key, NULL, &status);
    if (folder) utimensat(AT_FDCWD, folder, NULL, 0);
    free(folder);
}

LONG RegSetValueExW(HKEY key, LPCWSTR valueName, DWORD reserved, DWORD type, const BYTE *data,
        DWORD size) {
    LONG status = ERROR_SUCCESS;
    char *path = valuePath(key, valueName, &status);
    int fd;
    if (!path) return status;
    fd = open(path, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0666);
    free(path);
    if (fd < 0) return (LONG)Win32ErrorFromErrno(errno);
    if (write(fd, &type, sizeof(type)) != sizeof(type) || (size && write(fd, data, size) != (ssize_t)size)) {
        status = (LONG)Win32ErrorFromErrno(errno);
    }
    close(fd);
    touch(key);
    return status;
}

/* Without data only the size is told; with too small a buffer ERROR_MORE_DATA and the size. */
static LONG readValue(const char *path, LPDWORD type, LPBYTE data, LPDWORD size) {
    int fd = open(path, O_RDONLY | O_CLOEXEC);
    struct stat st;
    DWORD valueType, length;
    LONG status = ERROR_SUCCESS;
    if (fd < 0) return (LONG)Win32ErrorFromErrno(errno);
    if (fstat(fd, &st) != 0 || st.st_size < (off_t)sizeof(valueType)
            || read(fd, &valueType, sizeof(valueType)) != sizeof(valueType)) {
        status = ERROR_GEN_FAILURE;
    }
    else {
        length = (DWORD)(st.st_size - sizeof(valueType));
        if (type) *type = valueType;
        if (data && *size < length) status = ERROR_MORE_DATA;
        else if (data && read(fd, data, length) != (ssize_t)length) status = ERROR_GEN_FAILURE;
        if (size) *size = length;
    }
    close(fd);
    return status;
}

LONG RegQueryValueExW(HKEY key, LPCWSTR valueName, LPDWORD reserved, LPDWORD type, LPBYTE data,
        LPDWORD size) {
    LONG status;
    char *path = valuePath(key, valueName, &status);
    if (!path) return status;
    status = readValue(path, type, data, size);
    free(path);
    return status;
}

static int compareNames(const void *a, const void *b) {
    return strcmp(*(char *const *)a, *(char *const *)b);
}

/* The name at index among a key folder's values (files) or subkeys (folders), in sorted order. */
static LONG nthName(const char *folder, DWORD index, int values, char **result) {
    DIR *dir = opendir(folder);
    struct dirent *entry;
    struct stat st;
    char **names = NULL, **grown;
    size_t count = 0, i;
    LONG status = ERROR_SUCCESS;
    if (!dir) return (LONG)Win32ErrorFromErrno(errno);
    while ((entry = readdir(dir))) {
        if (!strcmp(entry->d_name, ".") || !strcmp(entry->d_name, "..")
                || fstatat(dirfd(dir), entry->d_name, &st, 0) != 0
                || (values ? !S_ISREG(st.st_mode) || entry->d_name[0] != '=' : !S_ISDIR(st.st_mode))) {
            continue;
        }
        if (!(grown = realloc(names, (count + 1) * sizeof(char *)))
                || !(grown[count] = strdup(entry->d_name + (values ? 1 : 0)))) {
            if (grown) names = grown;
            status = ERROR_NOT_ENOUGH_MEMORY;
            break;
        }
        names = grown;
        ++count;
    }
    closedir(dir);
    qsort(names, count, sizeof(char *), compareNames);
    *result = NULL;
    if (status == ERROR_SUCCESS && index >= count) status = ERROR_NO_MORE_ITEMS;
    for (i = 0; i < count; ++i) {
        if (status == ERROR_SUCCESS && i == index) *result = names[i];
        else free(names[i]);
    }
    free(names);
    return status;
}

/* UTF-8 into a UTF-16 buffer of capacity units, NUL included; (DWORD)-1 when it does not fit. */
static DWORD wideFromUtf8(const char *text, LPWSTR out, DWORD capacity) {
    const unsigned char *p = (const unsigned char *)text;
    DWORD n = 0;
    while (*p) {
        uint32_t c = *p++;
        int extra = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;
        if (extra) c &= 0x3F >> extra;
        for (; extra > 0 && (*p & 0xC0) == 0x80; --extra) c = c << 6 | (*p++ & 0x3F);
        if (n + (c >= 0x10000 ? 2 : 1) >= capacity) return (DWORD)-1;
        if (c >= 0x10000) {
            out[n++] = (WCHAR)(0xD800 + ((c - 0x10000) >> 10));
            out[n++] = (WCHAR)(0xDC00 + (c & 0x3FF));
        }
        else {
            out[n++] = (WCHAR)c;
        }
    }
    out[n] = 0;
    return n;
}

LONG RegEnumValueW(HKEY key, DWORD index, LPWSTR valueName, LPDWORD valueNameLength,
        LPDWORD reserved, LPDWORD type, LPBYTE data, LPDWORD size) {
    LONG status;
    char *folder = keyPath(key, NULL, &status), *name = NULL, *path = NULL;
    DWORD length;
    if (!folder) return status;
    status = nthName(folder, index, 1, &name);
    if (status == ERROR_SUCCESS) {
        if ((length = wideFromUtf8(name, valueName, *valueNameLength)) == (DWORD)-1) {
            status = ERROR_MORE_DATA;
        }
        else if (asprintf(&path, "%s/=%s", folder, name) < 0) {
            status = ERROR_NOT_ENOUGH_MEMORY;
            path = NULL;
        }
        else {
            *valueNameLength = length;
            status = readValue(path, type, data, size);
        }
    }
    free(folder);
    free(name);
    free(path);
    return status;
}

LONG RegEnumKeyExW(HKEY key, DWORD index, LPWSTR name, LPDWORD nameLength, LPDWORD reserved,
        LPWSTR keyClass, LPDWORD classLength, PFILETIME lastWriteTime) {
    LONG status;
    char *folder = keyPath(key, NULL, &status), *subKey = NULL;
    struct stat st;
    DWORD length;
    uint64_t ticks;
    if (!folder) return status;
    status = nthName(folder, index, 0, &subKey);
    if (status == ERROR_SUCCESS) {
        if ((length = wideFromUtf8(subKey, name, *nameLength)) == (DWORD)-1) {
            status = ERROR_MORE_DATA;
        }
        else {
            *nameLength = length;
            if (lastWriteTime) {
                char *path = NULL;
                if (asprintf(&path, "%s/%s", folder, subKey) < 0 || stat(path, &st) != 0) {
                    status = ERROR_NOT_ENOUGH_MEMORY;
                }
                else {
                    /* 100 ns ticks since 1601-01-01 */
                    ticks = (uint64_t)st.st_mtim.tv_sec * 10000000 + st.st_mtim.tv_nsec / 100
                        + 116444736000000000ULL;
                    lastWriteTime->dwLowDateTime = (DWORD)ticks;
                    lastWriteTime->dwHighDateTime = (DWORD)(ticks >> 32);
                }
                free(path);
            }
        }
    }
    free(folder);
    free(subKey);
    return status;
}

LONG RegDeleteValueW(HKEY key, LPCWSTR valueName) {
    LONG status;
    char *path = valuePath(key, valueName, &status);
    int result;
    if (!path) return status;
    result = unlink(path);
    free(path);
    if (result != 0) return (LONG)Win32ErrorFromErrno(errno);
    touch(key);
    return ERROR_SUCCESS;
}

/* A key with subkeys is refused, as on Windows; its values go with it. */
LONG RegDeleteKeyW(HKEY key, LPCWSTR subKey) {
    LONG status;
    char *path = keyPath(key, subKey, &status), *name = NULL;
    DIR *dir;
    struct dirent *entry;
    if (!path) return status;
    status = nthName(path, 0, 0, &name);
    free(name);
    if (status == ERROR_SUCCESS) status = ERROR_ACCESS_DENIED;
    else if (status == ERROR_NO_MORE_ITEMS && (dir = opendir(path))) {
        while ((entry = readdir(dir))) {
            if (entry->d_name[0] == '=') unlinkat(dirfd(dir), entry->d_name, 0);
        }
        closedir(dir);
        status = rmdir(path) == 0 ? ERROR_SUCCESS : (LONG)Win32ErrorFromErrno(errno);
    }
    free(path);
    return status;
}

LONG RegFlushKey(HKEY key) {
    LONG status;
    char *folder = keyPath(key, NULL, &status);
    int fd;
    if (!folder) return status;
    fd = open(folder, O_RDONLY | O_DIRECTORY | O_CLOEXEC);
    free(folder);
    if (fd < 0) return (LONG)Win32ErrorFromErrno(errno);
    status = fsync(fd) == 0 ? ERROR_SUCCESS : (LONG)Win32ErrorFromErrno(errno);
    close(fd);
    return status;
}
