/*
 * Stand-in for Windows' kernel32 on Linux: not Windows, but the calls that
 * src/main/native/WinAPI.c makes, doing the work over POSIX. A HANDLE points at a Win32Object: a
 * file or pipe descriptor, a process or its main thread, or a process snapshot read from /proc.
 * GetLastError is per thread, with errno mapped to Win32 codes. Handles are close-on-exec unless
 * made inheritable. Processes start by fork and execve with everything prepared before the fork.
 */
#define _GNU_SOURCE
#include <windows.h>
#include <tlhelp32.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

#define GENERIC_READ 0x80000000
#define GENERIC_WRITE 0x40000000
#define GENERIC_ALL 0x10000000
#define FILE_READ_DATA 0x1
#define FILE_WRITE_DATA 0x2
#define FILE_APPEND_DATA 0x4
#define TRUNCATE_EXISTING 5
#define ERROR_NO_MORE_FILES 18
#define ERROR_MR_MID_NOT_FOUND 317
#define CURRENT_PROCESS ((HANDLE)(LONG_PTR)-1)

extern char **environ;

enum { KIND_ANY = -1, KIND_FILE, KIND_PROCESS, KIND_THREAD, KIND_SNAPSHOT };

struct Process {
    pid_t pid;
    int child, done, terminated, refs, resumeFd;
    DWORD exitCode;
    struct Process *next;
};

struct Win32Object {
    int kind, fd;
    DWORD flags;
    struct Process *process;
    PROCESSENTRY32W *entries;
    int count, next;
};

static __thread DWORD lastError;
static pthread_mutex_t processLock = PTHREAD_MUTEX_INITIALIZER;
static struct Process *processes;
static struct Win32Object stdObjects[3] = {{KIND_FILE, 0}, {KIND_FILE, 1}, {KIND_FILE, 2}};

static const struct { DWORD code; const char *text; } messages[] = {
    {NO_ERROR, "The operation completed successfully."},
    {ERROR_FILE_NOT_FOUND, "The system cannot find the file specified."},
    {ERROR_PATH_NOT_FOUND, "The system cannot find the path specified."},
    {ERROR_ACCESS_DENIED, "Access is denied."},
    {ERROR_INVALID_HANDLE, "The handle is invalid."},
    {ERROR_NOT_ENOUGH_MEMORY, "Not enough memory resources are available to process this command."},
    {ERROR_NOT_SAME_DEVICE, "The system cannot move the file to a different disk drive."},
    {ERROR_GEN_FAILURE, "A device attached to the system is not functioning."},
    {ERROR_NOT_SUPPORTED, "The request is not supported."},
    {ERROR_FILE_EXISTS, "The file exists."},
    {ERROR_INVALID_PARAMETER, "The parameter is incorrect."},
    {ERROR_BROKEN_PIPE, "The pipe has been ended."},
    {ERROR_DISK_FULL, "There is not enough space on the disk."},
    {ERROR_DIR_NOT_EMPTY, "The directory is not empty."},
    {ERROR_ALREADY_EXISTS, "Cannot create a file when that file already exists."},
    {ERROR_FILENAME_EXCED_RANGE, "The filename or extension is too long."},
    {ERROR_NO_DATA, "The pipe is being closed."},
    {ERROR_MORE_DATA, "More data is available."},
    {ERROR_NO_MORE_ITEMS, "No more data is available."},
    {ERROR_DIRECTORY, "The directory name is invalid."},
};

DWORD GetLastError(void) {
    return lastError;
}

void SetLastError(DWORD code) {
    lastError = code;
}

DWORD Win32ErrorFromErrno(int error) {
    switch (error) {
    case 0: return NO_ERROR;
    case ENOENT: return ERROR_FILE_NOT_FOUND;
    case ENOTDIR: return ERROR_PATH_NOT_FOUND;
    case EACCES: case EPERM: case EISDIR: case EROFS: return ERROR_ACCESS_DENIED;
    case EBADF: return ERROR_INVALID_HANDLE;
    case ENOMEM: return ERROR_NOT_ENOUGH_MEMORY;
    case EXDEV: return ERROR_NOT_SAME_DEVICE;
    case EEXIST: return ERROR_ALREADY_EXISTS;
    case EINVAL: case ESRCH: case ESPIPE: return ERROR_INVALID_PARAMETER;
    case EPIPE: return ERROR_NO_DATA;
    case ENOSPC: return ERROR_DISK_FULL;
    case ENOTEMPTY: return ERROR_DIR_NOT_EMPTY;
    case ENAMETOOLONG: return ERROR_FILENAME_EXCED_RANGE;
    default: return ERROR_GEN_FAILURE;
    }
}

static BOOL fail(DWORD code) {
    lastError = code;
    return FALSE;
}

static BOOL failErrno(void) {
    return fail(Win32ErrorFromErrno(errno));
}

DWORD FormatMessageW(DWORD flags, const void *source, DWORD messageId, DWORD languageId,
        LPWSTR buffer, DWORD size, va_list *arguments) {
    size_t i, j, length;
    LPWSTR text;
    for (i = 0; i < sizeof(messages) / sizeof(messages[0]); ++i) {
        if (messages[i].code != messageId) continue;
        length = strlen(messages[i].text);
        if (!(flags & FORMAT_MESSAGE_ALLOCATE_BUFFER) || !(text = malloc((length + 3) * sizeof(WCHAR)))) {
            return fail(ERROR_NOT_SUPPORTED);
        }
        for (j = 0; j < length; ++j) text[j] = (WCHAR)messages[i].text[j];
        text[length++] = '\r';
        text[length++] = '\n';
        text[length] = 0;
        *(LPWSTR *)buffer = text;
        return (DWORD)length;
    }
    return fail(ERROR_MR_MID_NOT_FOUND);
}

HLOCAL LocalFree(HLOCAL memory) {
    free(memory);
    return NULL;
}

static size_t wideLength(LPCWSTR text) {
    size_t length = 0;
    while (text[length]) ++length;
    return length;
}

char *Win32Utf8FromWide(LPCWSTR text, size_t length) {
    char *result = malloc(length * 3 + 1), *out = result;
    size_t i;
    if (!result) return NULL;
    for (i = 0; i < length; ++i) {
        uint32_t c = text[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < length && text[i + 1] >= 0xDC00 && text[i + 1] < 0xE000) {
            c = 0x10000 + ((c - 0xD800) << 10) + (text[++i] - 0xDC00);
        }
        if (c < 0x80) {
            *out++ = (char)c;
        }
        else if (c < 0x800) {
            *out++ = (char)(0xC0 | c >> 6);
            *out++ = (char)(0x80 | (c & 0x3F));
        }
        else if (c < 0x10000) {
            *out++ = (char)(0xE0 | c >> 12);
            *out++ = (char)(0x80 | (c >> 6 & 0x3F));
            *out++ = (char)(0x80 | (c & 0x3F));
        }
        else {
            *out++ = (char)(0xF0 | c >> 18);
            *out++ = (char)(0x80 | (c >> 12 & 0x3F));
            *out++ = (char)(0x80 | (c >> 6 & 0x3F));
            *out++ = (char)(0x80 | (c & 0x3F));
        }
    }
    *out = 0;
    return result;
}

/* A Windows path as a POSIX one: the \\?\ prefix dropped, backslashes made slashes, UTF-8. */
char *Win32PathFromWide(LPCWSTR path) {
    char *result, *c;
    if (!path) {
        fail(ERROR_INVALID_PARAMETER);
        return NULL;
    }
    if (path[0] == '\\' && path[1] == '\\' && path[2] == '?' && path[3] == '\\') path += 4;
    if (!(result = Win32Utf8FromWide(path, wideLength(path)))) {
        fail(ERROR_NOT_ENOUGH_MEMORY);
        return NULL;
    }
    for (c = result; *c; ++c) {
        if (*c == '\\') *c = '/';
    }
    return result;
}

static HANDLE newObject(int kind, int fd, struct Process *process) {
    struct Win32Object *object = calloc(1, sizeof(*object));
    if (!object) {
        fail(ERROR_NOT_ENOUGH_MEMORY);
        return NULL;
    }
    object->kind = kind;
    object->fd = fd;
    object->process = process;
    return object;
}

static struct Win32Object *getObject(HANDLE handle, int kind) {
    if (!handle || handle == INVALID_HANDLE_VALUE || (kind != KIND_ANY && handle->kind != kind)) {
        fail(ERROR_INVALID_HANDLE);
        return NULL;
    }
    return handle;
}

static int inheritable(LPSECURITY_ATTRIBUTES attributes) {
    return attributes && attributes->bInheritHandle;
}

static void releaseProcess(struct Process *process) {
    struct Process **link;
    pthread_mutex_lock(&processLock);
    if (--process->refs == 0) {
        for (link = &processes; *link && *link != process; link = &(*link)->next) {
        }
        if (*link) *link = process->next;
        if (process->child && !process->done) waitpid(process->pid, NULL, WNOHANG);
        free(process);
    }
    pthread_mutex_unlock(&processLock);
}

BOOL CloseHandle(HANDLE handle) {
    struct Win32Object *object = getObject(handle, KIND_ANY);
    if (!object) return FALSE;
    if (object->flags & HANDLE_FLAG_PROTECT_FROM_CLOSE) return fail(ERROR_INVALID_HANDLE);
    if (object->kind == KIND_FILE && close(object->fd) != 0 && errno != EINTR) return failErrno();
    if (object->process) releaseProcess(object->process);
    free(object->entries);
    if (object < stdObjects || object >= stdObjects + 3) free(object);
    return TRUE;
}

BOOL CreatePipe(HANDLE *readPipe, HANDLE *writePipe, LPSECURITY_ATTRIBUTES attributes, DWORD size) {
    int fds[2];
    if (pipe2(fds, inheritable(attributes) ? 0 : O_CLOEXEC) != 0) return failErrno();
    *readPipe = newObject(KIND_FILE, fds[0], NULL);
    *writePipe = newObject(KIND_FILE, fds[1], NULL);
    if (!*readPipe || !*writePipe) {
        close(fds[0]);
        close(fds[1]);
        free(*readPipe);
        free(*writePipe);
        return fail(ERROR_NOT_ENOUGH_MEMORY);
    }
    return TRUE;
}

/* A pipe whose writers have all closed fails with ERROR_BROKEN_PIPE, as on Windows. */
BOOL ReadFile(HANDLE file, LPVOID buffer, DWORD count, LPDWORD bytesRead, LPOVERLAPPED overlapped) {
    struct Win32Object *object = getObject(file, KIND_FILE);
    struct stat st;
    ssize_t done;
    if (!object) return FALSE;
    do {
        done = read(object->fd, buffer, count);
    } while (done < 0 && errno == EINTR);
    if (done < 0) return failErrno();
    if (done == 0 && count > 0 && fstat(object->fd, &st) == 0 && S_ISFIFO(st.st_mode)) {
        return fail(ERROR_BROKEN_PIPE);
    }
    if (bytesRead) *bytesRead = (DWORD)done;
    return TRUE;
}

BOOL WriteFile(HANDLE file, const void *buffer, DWORD count, LPDWORD written,
        LPOVERLAPPED overlapped) {
    struct Win32Object *object = getObject(file, KIND_FILE);
    DWORD total = 0;
    ssize_t done;
    if (!object) return FALSE;
    while (total < count) {
        done = write(object->fd, (const char *)buffer + total, count - total);
        if (done < 0 && errno != EINTR) return failErrno();
        if (done > 0) total += (DWORD)done;
    }
    if (written) *written = total;
    return TRUE;
}

HANDLE CreateFileW(LPCWSTR fileName, DWORD desiredAccess, DWORD shareMode,
        LPSECURITY_ATTRIBUTES attributes, DWORD creationDisposition, DWORD flagsAndAttributes,
        HANDLE templateFile) {
    /* CREATE_NEW, CREATE_ALWAYS, OPEN_EXISTING, OPEN_ALWAYS, TRUNCATE_EXISTING */
    static const int dispositions[] = {0, O_CREAT | O_EXCL, O_CREAT | O_TRUNC, 0, O_CREAT, O_TRUNC};
    int reading = (desiredAccess & (GENERIC_READ | GENERIC_ALL | FILE_READ_DATA)) != 0;
    int writing = (desiredAccess & (GENERIC_WRITE | GENERIC_ALL | FILE_WRITE_DATA | FILE_APPEND_DATA)) != 0;
    int fd;
    char *path;
    HANDLE handle;
    if (creationDisposition < 1 || creationDisposition > TRUNCATE_EXISTING) {
        fail(ERROR_INVALID_PARAMETER);
        return INVALID_HANDLE_VALUE;
    }
    if (!(path = Win32PathFromWide(fileName))) return INVALID_HANDLE_VALUE;
    fd = open(path, (writing ? (reading ? O_RDWR : O_WRONLY) : O_RDONLY)
        | dispositions[creationDisposition] | (inheritable(attributes) ? 0 : O_CLOEXEC), 0666);
    free(path);
    if (fd < 0) {
        fail(errno == EEXIST ? ERROR_FILE_EXISTS : Win32ErrorFromErrno(errno));
        return INVALID_HANDLE_VALUE;
    }
    if (!(handle = newObject(KIND_FILE, fd, NULL))) {
        close(fd);
        return INVALID_HANDLE_VALUE;
    }
    lastError = NO_ERROR;
    return handle;
}

BOOL SetFilePointerEx(HANDLE file, LARGE_INTEGER distance, PLARGE_INTEGER newPointer, DWORD method) {
    struct Win32Object *object = getObject(file, KIND_FILE);
    off_t position;
    if (!object) return FALSE;
    /* FILE_BEGIN, FILE_CURRENT and FILE_END have the values of SEEK_SET, SEEK_CUR and SEEK_END. */
    if ((position = lseek(object->fd, distance.QuadPart, (int)method)) < 0) return failErrno();
    if (newPointer) newPointer->QuadPart = position;
    return TRUE;
}

BOOL SetEndOfFile(HANDLE file) {
    struct Win32Object *object = getObject(file, KIND_FILE);
    off_t position;
    if (!object) return FALSE;
    if ((position = lseek(object->fd, 0, SEEK_CUR)) < 0 || ftruncate(object->fd, position) != 0) {
        return failErrno();
    }
    return TRUE;
}

DWORD GetFileType(HANDLE file) {
    struct Win32Object *object = getObject(file, KIND_FILE);
    struct stat st;
    if (!object) return FILE_TYPE_UNKNOWN;
    if (fstat(object->fd, &st) != 0) return failErrno();
    lastError = NO_ERROR;
    if (S_ISREG(st.st_mode) || S_ISDIR(st.st_mode)) return FILE_TYPE_DISK;
    if (S_ISCHR(st.st_mode)) return FILE_TYPE_CHAR;
    if (S_ISFIFO(st.st_mode) || S_ISSOCK(st.st_mode)) return FILE_TYPE_PIPE;
    return FILE_TYPE_UNKNOWN;
}

BOOL CreateDirectoryW(LPCWSTR pathName, LPSECURITY_ATTRIBUTES attributes) {
    char *path = Win32PathFromWide(pathName);
    int result;
    if (!path) return FALSE;
    result = mkdir(path, 0777);
    free(path);
    if (result != 0) return fail(errno == ENOENT ? ERROR_PATH_NOT_FOUND : Win32ErrorFromErrno(errno));
    return TRUE;
}

/* link or symlink: the existing file (or the link's target) gets the new name. */
static BOOL makeLink(int (*call)(const char *, const char *), LPCWSTR fileName, LPCWSTR existing) {
    char *name = Win32PathFromWide(fileName), *from = Win32PathFromWide(existing);
    int result = name && from ? call(from, name) : -1;
    int error = errno;
    free(name);
    free(from);
    if (result != 0) return name && from ? fail(Win32ErrorFromErrno(error)) : FALSE;
    return TRUE;
}

BOOL CreateHardLinkW(LPCWSTR fileName, LPCWSTR existingFileName, LPSECURITY_ATTRIBUTES attributes) {
    return makeLink(link, fileName, existingFileName);
}

BOOLEAN CreateSymbolicLinkW(LPCWSTR symlinkFileName, LPCWSTR targetFileName, DWORD flags) {
    return (BOOLEAN)makeLink(symlink, symlinkFileName, targetFileName);
}

/* NULL when the process has no such descriptor open. */
HANDLE GetStdHandle(DWORD stdHandle) {
    int fd = (int)(STD_INPUT_HANDLE - stdHandle);
    if (fd < 0 || fd > 2) {
        fail(ERROR_INVALID_HANDLE);
        return INVALID_HANDLE_VALUE;
    }
    return fcntl(fd, F_GETFD) < 0 ? NULL : &stdObjects[fd];
}

HANDLE GetCurrentProcess(void) {
    return CURRENT_PROCESS;
}

BOOL DuplicateHandle(HANDLE sourceProcess, HANDLE source, HANDLE targetProcess, HANDLE *target,
        DWORD desiredAccess, BOOL inheritHandle, DWORD options) {
    struct Win32Object *object;
    HANDLE copy;
    int fd;
    if (sourceProcess != CURRENT_PROCESS || targetProcess != CURRENT_PROCESS) {
        return fail(ERROR_NOT_SUPPORTED);
    }
    if (!(object = getObject(source, KIND_ANY))) return FALSE;
    if (object->kind == KIND_SNAPSHOT) return fail(ERROR_NOT_SUPPORTED);
    if (object->kind == KIND_FILE) {
        if ((fd = fcntl(object->fd, inheritHandle ? F_DUPFD : F_DUPFD_CLOEXEC, 0)) < 0) return failErrno();
        if (!(copy = newObject(KIND_FILE, fd, NULL))) {
            close(fd);
            return FALSE;
        }
    }
    else {
        pthread_mutex_lock(&processLock);
        ++object->process->refs;
        pthread_mutex_unlock(&processLock);
        if (!(copy = newObject(object->kind, -1, object->process))) {
            releaseProcess(object->process);
            return FALSE;
        }
        copy->flags = inheritHandle ? HANDLE_FLAG_INHERIT : 0;
    }
    *target = copy;
    if (options & DUPLICATE_CLOSE_SOURCE) CloseHandle(source);
    return TRUE;
}

/* A descriptor's inherit flag is the absence of close-on-exec. */
BOOL SetHandleInformation(HANDLE handle, DWORD mask, DWORD flags) {
    struct Win32Object *object = getObject(handle, KIND_ANY);
    if (!object) return FALSE;
    if (object->kind == KIND_FILE && (mask & HANDLE_FLAG_INHERIT)
            && fcntl(object->fd, F_SETFD, (flags & HANDLE_FLAG_INHERIT) ? 0 : FD_CLOEXEC) != 0) {
        return failErrno();
    }
    object->flags = (object->flags & ~mask) | (flags & mask);
    return TRUE;
}

BOOL GetHandleInformation(HANDLE handle, LPDWORD flags) {
    struct Win32Object *object = getObject(handle, KIND_ANY);
    int fdFlags;
    if (!object) return FALSE;
    *flags = object->flags;
    if (object->kind == KIND_FILE) {
        if ((fdFlags = fcntl(object->fd, F_GETFD)) < 0) return failErrno();
        *flags = (*flags & ~HANDLE_FLAG_INHERIT) | ((fdFlags & FD_CLOEXEC) ? 0 : HANDLE_FLAG_INHERIT);
    }
    return TRUE;
}

/*
 * Splits a command line by Windows' rules: the program name runs to a blank or between quotes;
 * after it, 2n backslashes before a quote give n and the quote opens or closes quoting, 2n+1 give
 * n and a literal quote, and "" inside quotes is a literal quote. The strings share argv[0]'s block.
 */
static char **splitCommandLine(const char *line) {
    size_t length = strlen(line), slashes;
    char **argv = calloc(length / 2 + 2, sizeof(char *)), *out = malloc(length + 1);
    const char *p = line;
    int argc = 0, quoted;
    if (!argv || !out) {
        free(argv);
        free(out);
        return NULL;
    }
    while (*p == ' ' || *p == '\t') ++p;
    if (*p) {
        argv[argc++] = out;
        if (*p == '"') {
            for (++p; *p && *p != '"'; ) *out++ = *p++;
            if (*p) ++p;
        }
        else {
            while (*p && *p != ' ' && *p != '\t') *out++ = *p++;
        }
        *out++ = 0;
    }
    for (;;) {
        while (*p == ' ' || *p == '\t') ++p;
        if (!*p) break;
        argv[argc++] = out;
        for (quoted = 0; *p && (quoted || (*p != ' ' && *p != '\t')); ) {
            for (slashes = 0; p[slashes] == '\\'; ++slashes) {
            }
            if (p[slashes] == '"') {
                for (p += slashes; slashes >= 2; slashes -= 2) *out++ = '\\';
                if (slashes) {
                    *out++ = '"';
                    ++p;
                }
                else if (quoted && p[1] == '"') {
                    *out++ = '"';
                    p += 2;
                }
                else {
                    quoted = !quoted;
                    ++p;
                }
            }
            else if (slashes) {
                memcpy(out, p, slashes);
                out += slashes;
                p += slashes;
            }
            else {
                *out++ = *p++;
            }
        }
        *out++ = 0;
    }
    if (argc == 0) free(out);
    return argv;
}

/* The program as it is when it holds a slash, else the first executable file of that name on PATH. */
static char *findProgram(const char *name) {
    const char *path = getenv("PATH"), *end;
    char *candidate;
    struct stat st;
    if (strchr(name, '/')) {
        if (access(name, X_OK) != 0) return NULL;
        return strdup(name);
    }
    for (; path && *path; path = *end ? end + 1 : end) {
        end = strchr(path, ':');
        if (!end) end = path + strlen(path);
        if (asprintf(&candidate, "%.*s/%s", (int)(end - path), path, name) < 0) return NULL;
        if (stat(candidate, &st) == 0 && S_ISREG(st.st_mode) && access(candidate, X_OK) == 0) {
            return candidate;
        }
        free(candidate);
    }
    errno = ENOENT;
    return NULL;
}

static void freeStrings(char **strings) {
    char **s;
    for (s = strings; s && *s; ++s) free(*s);
    free(strings);
}

/* The UTF-16 block "A=1\0B=2\0\0" as an envp array. */
static char **environmentFromBlock(LPCWSTR block) {
    LPCWSTR p;
    size_t count = 0, i = 0;
    char **envp;
    for (p = block; *p; p += wideLength(p) + 1) ++count;
    if (!(envp = calloc(count + 1, sizeof(char *)))) return NULL;
    for (p = block; *p; p += wideLength(p) + 1) {
        if (!(envp[i++] = Win32Utf8FromWide(p, wideLength(p)))) {
            freeStrings(envp);
            return NULL;
        }
    }
    return envp;
}

BOOL CreateProcessW(LPCWSTR applicationName, LPWSTR commandLine,
        LPSECURITY_ATTRIBUTES processAttributes, LPSECURITY_ATTRIBUTES threadAttributes,
        BOOL inheritHandles, DWORD creationFlags, LPVOID environment, LPCWSTR currentDirectory,
        LPSTARTUPINFOW startupInfo, LPPROCESS_INFORMATION processInformation) {
    LPCWSTR text = commandLine ? commandLine : applicationName;
    char *line = NULL, *application = NULL, *program = NULL, *directory = NULL;
    char **argv = NULL, **envp = NULL;
    int std[3] = {-1, -1, -1}, resume[2] = {-1, -1}, useStd, i;
    struct Process *process = NULL;
    HANDLE processHandle = NULL, threadHandle = NULL;
    DWORD error = NO_ERROR;
    struct stat st;
    pid_t pid;

    useStd = (startupInfo->dwFlags & STARTF_USESTDHANDLES) != 0;
    if (!text || (environment && !(creationFlags & CREATE_UNICODE_ENVIRONMENT))) {
        error = ERROR_INVALID_PARAMETER;
        goto done;
    }
    if (!(line = Win32Utf8FromWide(text, wideLength(text))) || !(argv = splitCommandLine(line))
            || (applicationName && !(application = Win32PathFromWide(applicationName)))) {
        error = ERROR_NOT_ENOUGH_MEMORY;
        goto done;
    }
    if (!argv[0]) {
        error = ERROR_INVALID_PARAMETER;
        goto done;
    }
    if (!(program = findProgram(application ? application : argv[0]))) {
        error = Win32ErrorFromErrno(errno);
        goto done;
    }
    if (currentDirectory) {
        if (!(directory = Win32PathFromWide(currentDirectory))) {
            error = lastError;
            goto done;
        }
        if (stat(directory, &st) != 0 || !S_ISDIR(st.st_mode)) {
            error = ERROR_DIRECTORY;
            goto done;
        }
    }
    if (environment && !(envp = environmentFromBlock(environment))) {
        error = ERROR_NOT_ENOUGH_MEMORY;
        goto done;
    }
    if (useStd) {
        HANDLE handles[3] = {startupInfo->hStdInput, startupInfo->hStdOutput, startupInfo->hStdError};
        for (i = 0; i < 3; ++i) {
            if (!handles[i] || handles[i] == INVALID_HANDLE_VALUE) continue;
            if (handles[i]->kind != KIND_FILE) {
                error = ERROR_INVALID_HANDLE;
                goto done;
            }
            /* Above 2, so that the child's dup2 onto 0, 1 and 2 never overwrites a source. */
            if ((std[i] = fcntl(handles[i]->fd, F_DUPFD_CLOEXEC, 3)) < 0) {
                error = Win32ErrorFromErrno(errno);
                goto done;
            }
        }
    }
    if (!(process = calloc(1, sizeof(*process)))
            || !(processHandle = newObject(KIND_PROCESS, -1, process))
            || !(threadHandle = newObject(KIND_THREAD, -1, process))) {
        error = ERROR_NOT_ENOUGH_MEMORY;
        goto done;
    }
    if (pipe2(resume, O_CLOEXEC) != 0 || (pid = fork()) < 0) {
        error = Win32ErrorFromErrno(errno);
        goto done;
    }
    if (pid == 0) {
        char c;
        close(resume[1]);
        for (i = 0; useStd && i < 3; ++i) {
            if (std[i] >= 0) dup2(std[i], i);
            else close(i);
        }
        if (directory && chdir(directory) != 0) _exit(127);
        /* CREATE_SUSPENDED: held here until ResumeThread closes the other end. */
        while (read(resume[0], &c, 1) < 0 && errno == EINTR) {
        }
        if (!inheritHandles) close_range(3, ~0U, 0);
        execve(program, argv, envp ? envp : environ);
        _exit(127);
    }
    process->pid = pid;
    process->child = 1;
    process->refs = 2;
    process->resumeFd = -1;
    if (creationFlags & CREATE_SUSPENDED) {
        process->resumeFd = resume[1];
        resume[1] = -1;
    }
    processHandle->flags = inheritable(processAttributes) ? HANDLE_FLAG_INHERIT : 0;
    threadHandle->flags = inheritable(threadAttributes) ? HANDLE_FLAG_INHERIT : 0;
    pthread_mutex_lock(&processLock);
    process->next = processes;
    processes = process;
    pthread_mutex_unlock(&processLock);
    processInformation->hProcess = processHandle;
    processInformation->hThread = threadHandle;
    processInformation->dwProcessId = processInformation->dwThreadId = (DWORD)pid;
    process = NULL;
    processHandle = threadHandle = NULL;

done:
    for (i = 0; i < 3; ++i) {
        if (std[i] >= 0) close(std[i]);
    }
    for (i = 0; i < 2; ++i) {
        if (resume[i] >= 0) close(resume[i]);
    }
    if (argv) free(argv[0]);
    free(argv);
    freeStrings(envp);
    free(line);
    free(application);
    free(program);
    free(directory);
    free(process);
    free(processHandle);
    free(threadHandle);
    return error == NO_ERROR ? TRUE : fail(error);
}

/* Called with processLock held: notes an exit that waitpid (or, for another's child, kill) shows. */
static void updateProcess(struct Process *process) {
    int status;
    if (process->done) return;
    if (process->child) {
        if (waitpid(process->pid, &status, WNOHANG) != process->pid) return;
        if (!process->terminated) {
            process->exitCode = WIFEXITED(status) ? WEXITSTATUS(status) : 128 + WTERMSIG(status);
        }
        process->done = 1;
    }
    else if (kill(process->pid, 0) != 0 && errno == ESRCH) {
        process->done = 1;
    }
}

DWORD ResumeThread(HANDLE thread) {
    struct Win32Object *object = getObject(thread, KIND_THREAD);
    DWORD count;
    if (!object) return (DWORD)-1;
    pthread_mutex_lock(&processLock);
    count = object->process->resumeFd >= 0;
    if (count) close(object->process->resumeFd);
    object->process->resumeFd = -1;
    pthread_mutex_unlock(&processLock);
    return count;
}

DWORD WaitForSingleObject(HANDLE handle, DWORD milliseconds) {
    struct Win32Object *object = getObject(handle, KIND_ANY);
    struct timespec start, now, pause = {0, 2000000};
    int done;
    if (!object) return WAIT_FAILED;
    if (!object->process) {
        fail(ERROR_INVALID_HANDLE);
        return WAIT_FAILED;
    }
    clock_gettime(CLOCK_MONOTONIC, &start);
    for (;;) {
        pthread_mutex_lock(&processLock);
        updateProcess(object->process);
        done = object->process->done;
        pthread_mutex_unlock(&processLock);
        if (done) return WAIT_OBJECT_0;
        clock_gettime(CLOCK_MONOTONIC, &now);
        if (milliseconds != INFINITE && (now.tv_sec - start.tv_sec) * 1000
                + (now.tv_nsec - start.tv_nsec) / 1000000 >= milliseconds) {
            return WAIT_TIMEOUT;
        }
        nanosleep(&pause, NULL);
    }
}

BOOL GetExitCodeProcess(HANDLE process, LPDWORD exitCode) {
    struct Win32Object *object = getObject(process, KIND_PROCESS);
    if (!object) return FALSE;
    pthread_mutex_lock(&processLock);
    updateProcess(object->process);
    *exitCode = object->process->done ? object->process->exitCode : STILL_ACTIVE;
    pthread_mutex_unlock(&processLock);
    return TRUE;
}

/* Records the exit code; a child of this process is reaped at once. */
BOOL TerminateProcess(HANDLE process, UINT exitCode) {
    struct Win32Object *object = getObject(process, KIND_PROCESS);
    struct Process *target;
    BOOL ok = TRUE;
    if (!object) return FALSE;
    target = object->process;
    pthread_mutex_lock(&processLock);
    updateProcess(target);
    if (target->done || kill(target->pid, SIGKILL) != 0) {
        ok = FALSE;
    }
    else {
        target->exitCode = exitCode;
        target->terminated = 1;
        if (target->child) {
            while (waitpid(target->pid, NULL, 0) < 0 && errno == EINTR) {
            }
            target->done = 1;
        }
    }
    pthread_mutex_unlock(&processLock);
    return ok ? TRUE : fail(ERROR_ACCESS_DENIED);
}

HANDLE OpenProcess(DWORD desiredAccess, BOOL inheritHandle, DWORD processId) {
    struct Process *process;
    HANDLE handle;
    if ((pid_t)processId <= 0) {
        fail(ERROR_INVALID_PARAMETER);
        return NULL;
    }
    pthread_mutex_lock(&processLock);
    for (process = processes; process && process->pid != (pid_t)processId; process = process->next) {
    }
    if (process) {
        ++process->refs;
    }
    else if (kill((pid_t)processId, 0) != 0 && errno == ESRCH) {
        pthread_mutex_unlock(&processLock);
        fail(ERROR_INVALID_PARAMETER);
        return NULL;
    }
    else if ((process = calloc(1, sizeof(*process)))) {
        process->pid = (pid_t)processId;
        process->refs = 1;
        process->resumeFd = -1;
        process->next = processes;
        processes = process;
    }
    pthread_mutex_unlock(&processLock);
    if (!process) {
        fail(ERROR_NOT_ENOUGH_MEMORY);
        return NULL;
    }
    if (!(handle = newObject(KIND_PROCESS, -1, process))) releaseProcess(process);
    return handle;
}

/* Each process's id and parent id, read from /proc/N/stat. */
HANDLE CreateToolhelp32Snapshot(DWORD flags, DWORD processId) {
    struct Win32Object *object;
    struct dirent *entry;
    DIR *dir;
    if (!(flags & TH32CS_SNAPPROCESS)) {
        fail(ERROR_INVALID_PARAMETER);
        return INVALID_HANDLE_VALUE;
    }
    if (!(dir = opendir("/proc"))) {
        failErrno();
        return INVALID_HANDLE_VALUE;
    }
    if (!(object = newObject(KIND_SNAPSHOT, -1, NULL))) {
        closedir(dir);
        return INVALID_HANDLE_VALUE;
    }
    while ((entry = readdir(dir))) {
        char path[64], text[512], *end;
        int pid = atoi(entry->d_name), parent;
        size_t length;
        FILE *file;
        PROCESSENTRY32W *grown;
        if (pid <= 0) continue;
        snprintf(path, sizeof(path), "/proc/%d/stat", pid);
        if (!(file = fopen(path, "r"))) continue;
        length = fread(text, 1, sizeof(text) - 1, file);
        fclose(file);
        text[length] = 0;
        /* The command name is in parentheses and may hold blanks, so the fields follow the last ')'. */
        if (!(end = strrchr(text, ')')) || sscanf(end + 1, " %*c %d", &parent) != 1) continue;
        if (!(grown = realloc(object->entries, (object->count + 1) * sizeof(PROCESSENTRY32W)))) break;
        object->entries = grown;
        grown[object->count].dwSize = sizeof(PROCESSENTRY32W);
        grown[object->count].th32ProcessID = (DWORD)pid;
        grown[object->count++].th32ParentProcessID = (DWORD)parent;
    }
    closedir(dir);
    return object;
}

BOOL Process32NextW(HANDLE snapshot, PROCESSENTRY32W *entry) {
    struct Win32Object *object = getObject(snapshot, KIND_SNAPSHOT);
    if (!object) return FALSE;
    if (object->next >= object->count) return fail(ERROR_NO_MORE_FILES);
    *entry = object->entries[object->next++];
    return TRUE;
}

BOOL Process32FirstW(HANDLE snapshot, PROCESSENTRY32W *entry) {
    struct Win32Object *object = getObject(snapshot, KIND_SNAPSHOT);
    if (!object) return FALSE;
    object->next = 0;
    return Process32NextW(snapshot, entry);
}
