/*
 * Stand-in for the maker's native ffmpeg interface library (libffmpeg_interface.so), which can't
 * be had here. The JNI methods of com.mivoro.FFmpeg hand the work to Debian's ffmpeg/ffprobe:
 * - run(argv) runs the program argv[0] names ("ffmpeg", found on PATH) with the rest of argv and
 *   standard input from /dev/null, reads its stderr and writes lines "progress : PERCENT : %" to
 *   the redirected standard output file, the output's time as a share of the input's whole
 *   "Duration:" (the app rescales it by the trimmed share, ConversionProgressDialog.setMaxProgress),
 *   and a last "100" line on success. An aspect given as setdar/setsar=NUM:DEN, which the
 *   maker's older ffmpeg took, is passed as NUM/DEN (Debian's reads ':' as the next option).
 * - ffprobe(argv) runs argv[0] ("ffprobe") with its standard output going to that file (its
 *   stderr is dropped).
 * - redirectSTDOUT({path}) opens the file, closeSTDOUT() closes it. The JVM's own stdout is left
 *   alone. The app redirects before it calls run or ffprobe.
 * - pause/cont/cancel send SIGSTOP, SIGCONT and SIGTERM (SIGKILL 3 s later) to the running tool.
 * run and ffprobe return true when the tool exits with 0 and was not cancelled.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <signal.h>
#include <spawn.h>
#include <stdlib.h>
#include <stdio.h>
#include <string.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

extern char **environ;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int out_fd = -1;     /* the redirected standard output file, -1 when none */
static pid_t child = 0;     /* the running tool, 0 when none */
static int cancelled = 0;

/* Returns the file that redirectSTDOUT opened, or -1. */
static int redirect_fd(void)
{
    pthread_mutex_lock(&lock);
    int fd = out_fd;
    pthread_mutex_unlock(&lock);
    return fd;
}

/* Rewrites setdar=NUM:DEN and setsar=NUM:DEN in a filter argument as NUM/DEN. */
static void old_aspect_syntax(char *arg)
{
    for (char *s = arg; (s = strstr(s, "set")); s++) {
        char *p = s + 7;
        if ((s[3] != 'd' && s[3] != 's') || strncmp(s + 4, "ar=", 3))
            continue;
        while (*p >= '0' && *p <= '9')
            p++;
        if (p > s + 7 && *p == ':' && p[1] >= '0' && p[1] <= '9')
            *p = '/';
    }
}

/* Starts argv[0] from PATH: stdin /dev/null, stdout to out (-1: inherited), stderr to err
 * (-1: /dev/null, as native stderr goes nowhere on the device). */
static pid_t spawn(JNIEnv *env, jobjectArray args, int out, int err)
{
    int n = (*env)->GetArrayLength(env, args);
    char **argv = calloc(n + 1, sizeof *argv);
    for (int i = 0; i < n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, args, i);
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        argv[i] = strdup(c);
        old_aspect_syntax(argv[i]);
        (*env)->ReleaseStringUTFChars(env, s, c);
        (*env)->DeleteLocalRef(env, s);
    }
    posix_spawn_file_actions_t fa;
    posix_spawn_file_actions_init(&fa);
    posix_spawn_file_actions_addopen(&fa, 0, "/dev/null", O_RDONLY, 0);
    if (out >= 0)
        posix_spawn_file_actions_adddup2(&fa, out, 1);
    if (err >= 0)
        posix_spawn_file_actions_adddup2(&fa, err, 2);
    else
        posix_spawn_file_actions_addopen(&fa, 2, "/dev/null", O_WRONLY, 0);
    posix_spawnattr_t at;
    sigset_t none, dfl;
    posix_spawnattr_init(&at);
    sigemptyset(&none);
    sigemptyset(&dfl);
    sigaddset(&dfl, SIGPIPE);
    posix_spawnattr_setsigmask(&at, &none);
    posix_spawnattr_setsigdefault(&at, &dfl);
    posix_spawnattr_setflags(&at, POSIX_SPAWN_SETSIGMASK | POSIX_SPAWN_SETSIGDEF);
    pid_t pid;
    int rc = n > 0 ? posix_spawnp(&pid, argv[0], &fa, &at, argv, environ) : -1;
    posix_spawnattr_destroy(&at);
    posix_spawn_file_actions_destroy(&fa);
    for (int i = 0; i < n; i++)
        free(argv[i]);
    free(argv);
    if (rc != 0)
        return -1;
    pthread_mutex_lock(&lock);
    child = pid;
    cancelled = 0;
    pthread_mutex_unlock(&lock);
    return pid;
}

/* Reaps the tool; true when it exited with 0 and was not cancelled. */
static jboolean finish(pid_t pid)
{
    int status = 0;
    while (waitpid(pid, &status, 0) < 0 && errno == EINTR)
        ;
    pthread_mutex_lock(&lock);
    int c = cancelled;
    child = 0;
    cancelled = 0;
    pthread_mutex_unlock(&lock);
    return !c && WIFEXITED(status) && WEXITSTATUS(status) == 0;
}

static jboolean signal_child(int sig)
{
    pthread_mutex_lock(&lock);
    int ok = child > 0 && kill(child, sig) == 0;
    pthread_mutex_unlock(&lock);
    return ok;
}

/* Parses ffmpeg's time syntax, [[HH:]MM:]SS[.frac], without the locale; -1 when none. */
static double parse_time(const char *s)
{
    double v = 0;
    int digits = 0;
    for (;;) {
        double part = 0, scale = 1;
        for (; *s >= '0' && *s <= '9'; s++, digits++)
            part = part * 10 + (*s - '0');
        if (*s == '.')
            for (s++; *s >= '0' && *s <= '9'; s++)
                part += (*s - '0') * (scale /= 10);
        v = v * 60 + part;
        if (*s != ':')
            return digits ? v : -1;
        s++;
    }
}

/* Writes one progress line, with one decimal and a '.' whatever the locale. */
static void write_progress(int fd, double pct)
{
    char buf[64];
    int tenths = pct < 0 ? 0 : pct > 100 ? 1000 : (int) (pct * 10);
    int n = snprintf(buf, sizeof buf, "progress : %d.%d : %%\n", tenths / 10, tenths % 10);
    if (fd >= 0)
        (void) !write(fd, buf, n);
}

JNIEXPORT jboolean JNICALL Java_com_mivoro_FFmpeg_run(JNIEnv *env, jobject self, jobjectArray args)
{
    double total = -1;
    int fd = redirect_fd();
    int p[2];
    if (pipe2(p, O_CLOEXEC) < 0)
        return JNI_FALSE;
    pid_t pid = spawn(env, args, -1, p[1]);
    close(p[1]);
    if (pid < 0) {
        close(p[0]);
        return JNI_FALSE;
    }
    write_progress(fd, 0);

    /* ffmpeg ends its status lines with '\r', the others with '\n'. */
    char line[1024], buf[4096];
    int len = 0;
    time_t kill_at = 0;
    struct pollfd pfd = { p[0], POLLIN, 0 };
    for (;;) {
        int ready = poll(&pfd, 1, 1000);
        pthread_mutex_lock(&lock);
        if (cancelled && !kill_at)
            kill_at = time(NULL) + 3;
        pthread_mutex_unlock(&lock);
        if (kill_at && time(NULL) >= kill_at)
            kill(pid, SIGKILL);
        if (ready <= 0)
            continue;
        ssize_t r = read(p[0], buf, sizeof buf);
        if (r < 0 && errno == EINTR)
            continue;
        if (r <= 0)
            break;
        for (ssize_t i = 0; i < r; i++) {
            if (buf[i] != '\r' && buf[i] != '\n') {
                if (len < (int) sizeof line - 1)
                    line[len++] = buf[i];
                continue;
            }
            line[len] = 0;
            len = 0;
            const char *s;
            double d;
            if (total < 0 && (s = strstr(line, "Duration: ")) && (d = parse_time(s + 10)) > 0)
                total = d;
            else if (total > 0 && (s = strstr(line, "time=")) && (d = parse_time(s + 5)) >= 0) {
                write_progress(fd, d * 100 / total);
            }
        }
    }
    close(p[0]);
    jboolean ok = finish(pid);
    if (ok)
        write_progress(fd, 100);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_mivoro_FFmpeg_ffprobe(JNIEnv *env, jobject self, jobjectArray args)
{
    pid_t pid = spawn(env, args, redirect_fd(), -1);
    return pid < 0 ? JNI_FALSE : finish(pid);
}

JNIEXPORT jboolean JNICALL Java_com_mivoro_FFmpeg_redirectSTDOUT(JNIEnv *env, jclass cls, jobjectArray args)
{
    jstring s = (*env)->GetObjectArrayElement(env, args, 0);
    const char *path = (*env)->GetStringUTFChars(env, s, NULL);
    int fd = open(path, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0644);
    (*env)->ReleaseStringUTFChars(env, s, path);
    if (fd < 0)
        return JNI_FALSE;
    pthread_mutex_lock(&lock);
    if (out_fd >= 0)
        close(out_fd);
    out_fd = fd;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_mivoro_FFmpeg_closeSTDOUT(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    if (out_fd >= 0)
        close(out_fd);
    out_fd = -1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_mivoro_FFmpeg_pause(JNIEnv *env, jobject self)
{
    return signal_child(SIGSTOP);
}

JNIEXPORT jboolean JNICALL Java_com_mivoro_FFmpeg_cont(JNIEnv *env, jobject self)
{
    return signal_child(SIGCONT);
}

/* SIGTERM lets ffmpeg close its output; SIGCONT wakes it if paused. run kills it 3 s later. */
JNIEXPORT jboolean JNICALL Java_com_mivoro_FFmpeg_cancel(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    int ok = child > 0 && kill(child, SIGTERM) == 0;
    if (ok) {
        kill(child, SIGCONT);
        cancelled = 1;
    }
    pthread_mutex_unlock(&lock);
    return ok;
}
