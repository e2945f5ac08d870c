/*
 * Stand-in for the maker's native spatial media library (libspatial_media.so), which can't be had
 * here. SpatialData.hasSM(path) reads the file's spherical (360) video metadata itself, written
 * from the public format descriptions: it walks the MP4/MOV boxes (moov/trak/mdia/minf/stbl/stsd
 * and the video sample entries) and returns int[2] {tagged, stereoMode}:
 * - Spherical Video V1: a uuid box ffcc8263-f855-4a93-8814-587a02521fdd whose XML holds
 *   <GSpherical:Spherical>true</GSpherical:Spherical> and, optionally,
 *   <GSpherical:StereoMode>top-bottom|left-right|mono</GSpherical:StereoMode>;
 * - Spherical Video V2: an sv3d box (tagged) and an st3d box (stereo_mode after version/flags).
 * tagged is 1 or 0; stereoMode is 1 for top-bottom, 2 for left-right, else 0.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

static const unsigned char V1_UUID[16] = {
    0xff, 0xcc, 0x82, 0x63, 0xf8, 0x55, 0x4a, 0x93, 0x88, 0x14, 0x58, 0x7a, 0x02, 0x52, 0x1f, 0xdd
};

static uint64_t be(const unsigned char *p, int n)
{
    uint64_t v = 0;
    while (n-- > 0)
        v = v << 8 | *p++;
    return v;
}

/* Reads the V1 XML payload of a uuid box at [pos, end). */
static void read_v1(int fd, int64_t pos, int64_t end, jint r[2])
{
    int64_t n = end - pos;
    if (n < 16 || n > (1 << 20))
        return;
    char *x = malloc(n + 1);
    if (pread(fd, x, n, pos) == n && !memcmp(x, V1_UUID, 16)) {
        x[n] = 0;
        const char *m = strstr(x + 16, "<GSpherical:StereoMode>");
        if (strstr(x + 16, "<GSpherical:Spherical>true</GSpherical:Spherical>"))
            r[0] = 1;
        if (m && !strncmp(m + 23, "top-bottom", 10))
            r[1] = 1;
        else if (m && !strncmp(m + 23, "left-right", 10))
            r[1] = 2;
    }
    free(x);
}

/* Walks the boxes in [pos, end); entries != 0 means they are stsd's sample entries. */
static void walk(int fd, int64_t pos, int64_t end, int entries, jint r[2])
{
    unsigned char h[16];
    while (pos + 8 <= end && pread(fd, h, 16, pos) >= 8) {
        int64_t size = be(h, 4), hdr = 8;
        if (size == 1)
            size = be(h + 8, 8), hdr = 16;
        else if (size == 0)
            size = end - pos;
        if (size < hdr || size > end - pos)
            return;
        int64_t body = pos + hdr, stop = pos + size;
        const char *type = (const char *) h + 4;
        if (entries)        /* a visual sample entry: 78 bytes of fields, then boxes */
            walk(fd, body + 78, stop, 0, r);
        else if (!memcmp(type, "moov", 4) || !memcmp(type, "trak", 4) || !memcmp(type, "mdia", 4)
                 || !memcmp(type, "minf", 4) || !memcmp(type, "stbl", 4))
            walk(fd, body, stop, 0, r);
        else if (!memcmp(type, "stsd", 4))     /* version/flags, entry_count */
            walk(fd, body + 8, stop, 1, r);
        else if (!memcmp(type, "uuid", 4))
            read_v1(fd, body, stop, r);
        else if (!memcmp(type, "sv3d", 4))
            r[0] = 1;
        else if (!memcmp(type, "st3d", 4) && pread(fd, h, 5, body) == 5)
            r[1] = h[4] == 1 ? 1 : h[4] == 2 ? 2 : 0;
        pos = stop;
    }
}

JNIEXPORT jintArray JNICALL Java_com_mivoro_SpatialData_hasSM(JNIEnv *env, jobject self, jstring path)
{
    jint r[2] = { 0, 0 };
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(p, O_RDONLY | O_CLOEXEC);
    (*env)->ReleaseStringUTFChars(env, path, p);
    struct stat st;
    if (fd >= 0) {
        if (fstat(fd, &st) == 0)
            walk(fd, 0, st.st_size, 0, r);
        close(fd);
    }
    jintArray a = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, a, 0, 2, r);
    return a;
}
