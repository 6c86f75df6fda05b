/*
 * Stand-in for the maker's RTSP client library (libSonixLive2, native, not to be had): opens the
 * camera's stream at the URL's host (port 554 unless the URL names one), asks for the URL's path
 * in one line ("path", or "path?start=S" after a seek) and reads records
 * [kind 'V' | 'A' | 'E'][timestamp us, 8 bytes][length, 4 bytes][bytes] until 'E', calling the
 * class's show() for each H.264 access unit and audioCallback() for each 16-bit mono 11025 Hz
 * PCM chunk. At 'E' it sends the "SN" end markers and waits for stopLive().
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

static char host[256], path[1024];
static int port = 554, fd = -1, seek_second = -1;
static volatile int stop_flag;
static long long first_ts = -1, last_ts;
static int video_frames;

static int read_fully(int s, unsigned char *buf, int len) {
    int done = 0;
    while (done < len) {
        ssize_t n = recv(s, buf + done, len - done, 0);
        if (n <= 0) return -1;
        done += (int) n;
    }
    return 0;
}

static int open_stream(void) {
    struct addrinfo hints, *res;
    char service[16], line[1100];
    int s;
    memset(&hints, 0, sizeof hints);
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof service, "%d", port);
    if (getaddrinfo(host, service, &hints, &res) != 0) return -1;
    s = socket(res->ai_family, res->ai_socktype, res->ai_protocol);
    if (s < 0 || connect(s, res->ai_addr, res->ai_addrlen) != 0) {
        if (s >= 0) close(s);
        freeaddrinfo(res);
        return -1;
    }
    freeaddrinfo(res);
    if (seek_second >= 0) snprintf(line, sizeof line, "%s?start=%d\n", path, seek_second);
    else snprintf(line, sizeof line, "%s\n", path);
    if (send(s, line, strlen(line), 0) < 0) {
        close(s);
        return -1;
    }
    return s;
}

static jint setup(JNIEnv *env, jstring jurl) {
    const char *url = (*env)->GetStringUTFChars(env, jurl, NULL);
    const char *start = strstr(url, "://"), *slash, *colon;
    start = start ? start + 3 : url;
    slash = strchr(start, '/');
    snprintf(path, sizeof path, "%s", slash ? slash + 1 : "");
    snprintf(host, sizeof host, "%.*s", (int) (slash ? slash - start : (long) strlen(start)), start);
    (*env)->ReleaseStringUTFChars(env, jurl, url);
    colon = strchr(host, ':');
    port = 554;
    if (colon) {
        port = atoi(colon + 1);
        host[colon - host] = 0;
    }
    seek_second = -1;
    stop_flag = 0;
    fd = open_stream();
    return fd >= 0 ? 0 : -1;
}

static void call(JNIEnv *env, jclass cls, jmethodID m, const unsigned char *data, int len, double ts) {
    jbyteArray array = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *) data);
    (*env)->CallStaticVoidMethod(env, cls, m, array, ts);
    (*env)->DeleteLocalRef(env, array);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

static void event_loop(JNIEnv *env, jclass cls) {
    jmethodID show = (*env)->GetStaticMethodID(env, cls, "show", "([BD)V");
    jmethodID audio = (*env)->GetStaticMethodID(env, cls, "audioCallback", "([BD)V");
    unsigned char head[13], *data = NULL;
    int capacity = 0;
    stop_flag = 0;
    if (fd < 0) fd = open_stream();
    while (!stop_flag && fd >= 0 && read_fully(fd, head, 13) == 0) {
        long long ts = 0;
        int i, len = (head[9] << 24) | (head[10] << 16) | (head[11] << 8) | head[12];
        for (i = 1; i <= 8; i++) ts = (ts << 8) | head[i];
        if (head[0] == 'E') {
            static const unsigned char end_video[8] = { 'S', 'N', 0, 0, 0, 0, 0, 0 };
            call(env, cls, show, end_video, 8, (double) last_ts);
            call(env, cls, audio, end_video, 2, (double) last_ts);
            while (!stop_flag) usleep(20000);
            break;
        }
        if (len > capacity) data = realloc(data, capacity = len);
        if (read_fully(fd, data, len) != 0) break;
        if (head[0] == 'V') {
            if (first_ts < 0) first_ts = ts;
            last_ts = ts;
            video_frames++;
            call(env, cls, show, data, len, (double) ts);
        } else if (head[0] == 'A') {
            call(env, cls, audio, data, len, (double) ts);
        }
    }
    free(data);
}

static void stop(void) {
    stop_flag = 1;
    if (fd >= 0) shutdown(fd, SHUT_RDWR);
}

static void tear_down(void) {
    if (fd >= 0) close(fd);
    fd = -1;
}

/* Frames a second, from the stream's time stamps; 30 until two frames have come. */
static jint frame_rate(void) {
    if (video_frames < 2 || last_ts <= first_ts) return 30;
    int fps = (int) ((video_frames - 1) * 1000000LL / (last_ts - first_ts) + 0.5);
    return fps > 0 ? fps : 30;
}

static void init_live(void) {
    first_ts = -1;
    video_frames = 0;
}

/* RTSPClient: static natives. */
JNIEXPORT jint JNICALL Java_com_bravador_RTSPClient_getFramerate(JNIEnv *e, jclass c) { return frame_rate(); }
JNIEXPORT void JNICALL Java_com_bravador_RTSPClient_initLive(JNIEnv *e, jclass c, jint p) { init_live(); }
JNIEXPORT jint JNICALL Java_com_bravador_RTSPClient_setupLive(JNIEnv *e, jclass c, jstring u) { return setup(e, u); }
JNIEXPORT jint JNICALL Java_com_bravador_RTSPClient_subsessionLive(JNIEnv *e, jclass c, jint t) { return 0; }
JNIEXPORT void JNICALL Java_com_bravador_RTSPClient_playLive(JNIEnv *e, jclass c, jint r) { }
JNIEXPORT void JNICALL Java_com_bravador_RTSPClient_runEventLoopLive2(JNIEnv *e, jclass c) { event_loop(e, c); }
JNIEXPORT void JNICALL Java_com_bravador_RTSPClient_stopLive(JNIEnv *e, jclass c) { stop(); }
JNIEXPORT void JNICALL Java_com_bravador_RTSPClient_tearDown(JNIEnv *e, jclass c) { tear_down(); }

/* RTSPClient2: instance natives, callbacks on the object's class. */
JNIEXPORT jint JNICALL Java_com_bravador_RTSPClient2_getFramerate(JNIEnv *e, jclass c) { return frame_rate(); }
JNIEXPORT void JNICALL Java_com_bravador_RTSPClient2_initLive(JNIEnv *e, jobject o, jint p) { init_live(); }
JNIEXPORT jint JNICALL Java_com_bravador_RTSPClient2_setupLive(JNIEnv *e, jobject o, jstring u) { return setup(e, u); }
JNIEXPORT jint JNICALL Java_com_bravador_RTSPClient2_subsessionLive(JNIEnv *e, jobject o, jint t) { return 0; }
JNIEXPORT void JNICALL Java_com_bravador_RTSPClient2_playLive(JNIEnv *e, jobject o, jint r) { }
JNIEXPORT void JNICALL Java_com_bravador_RTSPClient2_runEventLoopLive2(JNIEnv *e, jobject o)
{ event_loop(e, (*e)->GetObjectClass(e, o)); }
JNIEXPORT void JNICALL Java_com_bravador_RTSPClient2_rtspSeek(JNIEnv *e, jobject o, jdouble s, jdouble scale)
{ seek_second = (int) s; tear_down(); }
JNIEXPORT void JNICALL Java_com_bravador_RTSPClient2_stopLive(JNIEnv *e, jobject o) { stop(); }
JNIEXPORT void JNICALL Java_com_bravador_RTSPClient2_tearDown(JNIEnv *e, jobject o) { tear_down(); }
JNIEXPORT void JNICALL Java_com_bravador_RTSPClient2_audioDeAlloc(JNIEnv *e, jclass c) { }
