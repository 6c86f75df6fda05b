/*
 * Stand-in for the maker's local-file demuxer (libPlayer, native, not to be had): reads a video
 * file as the camera stand-in writes it and hands its frames to the calling class.
 * File: "DVR1", then fps, width, height (4 bytes each, big-endian), then records
 * [kind 'V' | 'A' | 'G'][timestamp us, 8 bytes][length, 4 bytes][bytes]: H.264 Annex-B access
 * units, 16-bit mono 11025 Hz PCM, NMEA sentences. Stepping is paced by the frame rate.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef struct { long offset; int length; char kind; } Record;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *file;
static Record *records;
static int record_count, frame_count, next_record, frames_done;
static int fps = 30, width, height;
static volatile int stop_requested;
static struct timespec last_step;

static unsigned int be32(const unsigned char *b) {
    return ((unsigned) b[0] << 24) | ((unsigned) b[1] << 16) | ((unsigned) b[2] << 8) | b[3];
}

static void close_file(void) {
    if (file) fclose(file);
    file = NULL;
    free(records);
    records = NULL;
    record_count = frame_count = next_record = frames_done = 0;
}

static int open_file(JNIEnv *env, jstring jpath) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    unsigned char head[16], rec[13];
    int capacity = 1024;
    pthread_mutex_lock(&lock);
    close_file();
    file = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (!file || fread(head, 1, 16, file) != 16 || memcmp(head, "DVR1", 4) != 0) {
        close_file();
        pthread_mutex_unlock(&lock);
        return -1;
    }
    fps = be32(head + 4);
    width = be32(head + 8);
    height = be32(head + 12);
    if (fps <= 0) fps = 30;
    records = malloc(capacity * sizeof(Record));
    while (fread(rec, 1, 13, file) == 13 && rec[0] != 'E') {
        Record r = { ftell(file), (int) be32(rec + 9), (char) rec[0] };
        if (record_count == capacity) records = realloc(records, (capacity *= 2) * sizeof(Record));
        records[record_count++] = r;
        if (r.kind == 'V') frame_count++;
        if (fseek(file, r.length, SEEK_CUR) != 0) break;
    }
    clock_gettime(CLOCK_MONOTONIC, &last_step);
    pthread_mutex_unlock(&lock);
    return frame_count > 0 ? 0 : -1;
}

static jbyteArray read_record(JNIEnv *env, Record *r) {
    jbyteArray data = (*env)->NewByteArray(env, r->length);
    jbyte *bytes = malloc(r->length > 0 ? r->length : 1);
    fseek(file, r->offset, SEEK_SET);
    if (fread(bytes, 1, r->length, file) != (size_t) r->length) memset(bytes, 0, r->length);
    (*env)->SetByteArrayRegion(env, data, 0, r->length, bytes);
    free(bytes);
    return data;
}

/* Waits until one frame time has passed since the last step, unless stopped. */
static void pace(void) {
    long frame_ns = 1000000000L / fps;
    for (;;) {
        struct timespec now, nap = { 0, 2000000 };
        clock_gettime(CLOCK_MONOTONIC, &now);
        long elapsed = (now.tv_sec - last_step.tv_sec) * 1000000000L + (now.tv_nsec - last_step.tv_nsec);
        if (elapsed >= frame_ns || stop_requested) break;
        if (frame_ns - elapsed < nap.tv_nsec) nap.tv_nsec = frame_ns - elapsed;
        nanosleep(&nap, NULL);
    }
    clock_gettime(CLOCK_MONOTONIC, &last_step);
}

/* Hands the next video frame, and the audio before it, to the class; 0 at the end of the file. */
static jint step(JNIEnv *env, jclass cls, const char *video_cb, const char *audio_cb) {
    jmethodID on_video = (*env)->GetStaticMethodID(env, cls, video_cb, "([B)V");
    jmethodID on_audio = (*env)->GetStaticMethodID(env, cls, audio_cb, "([B)V");
    stop_requested = 0;
    pace();
    for (;;) {
        jbyteArray data;
        char kind;
        pthread_mutex_lock(&lock);
        if (!file || next_record >= record_count) {
            pthread_mutex_unlock(&lock);
            return 0;
        }
        kind = records[next_record].kind;
        data = kind == 'G' ? NULL : read_record(env, &records[next_record]);
        next_record++;
        if (kind == 'V') frames_done++;
        pthread_mutex_unlock(&lock);
        if (data) {
            (*env)->CallStaticVoidMethod(env, cls, kind == 'V' ? on_video : on_audio, data);
            (*env)->DeleteLocalRef(env, data);
            if ((*env)->ExceptionCheck(env)) return 1;
        }
        if (kind == 'V') return 1;
    }
}

static void seek_to(int second) {
    int target = second * fps, i, seen = 0;
    pthread_mutex_lock(&lock);
    if (target > frame_count) target = frame_count;
    for (i = 0; i < record_count && seen < target; i++) {
        if (records[i].kind == 'V') seen++;
    }
    next_record = i;
    frames_done = seen;
    pthread_mutex_unlock(&lock);
}

#define PLAYER_NATIVES(CLS, VIDEO_CB, AUDIO_CB)                                                              \
    JNIEXPORT jint JNICALL Java_com_android_player_##CLS##_decodeinit4(JNIEnv *e, jclass c, jstring p, jint g) \
    { return open_file(e, p); }                                                                              \
    JNIEXPORT jint JNICALL Java_com_android_player_##CLS##_stepFrame4(JNIEnv *e, jclass c)                   \
    { return step(e, c, VIDEO_CB, AUDIO_CB); }                                                               \
    JNIEXPORT jdouble JNICALL Java_com_android_player_##CLS##_duration4(JNIEnv *e, jclass c)                 \
    { return (double) frame_count / fps; }                                                                   \
    JNIEXPORT jint JNICALL Java_com_android_player_##CLS##_currentTime4(JNIEnv *e, jclass c)                 \
    { return frames_done / fps; }                                                                            \
    JNIEXPORT void JNICALL Java_com_android_player_##CLS##_seekTime4(JNIEnv *e, jclass c, jint s)            \
    { seek_to(s); }                                                                                          \
    JNIEXPORT void JNICALL Java_com_android_player_##CLS##_stopStepFrame4(JNIEnv *e, jclass c)               \
    { stop_requested = 1; }                                                                                  \
    JNIEXPORT jint JNICALL Java_com_android_player_##CLS##_decodeClose4(JNIEnv *e, jclass c)                 \
    { pthread_mutex_lock(&lock); close_file(); pthread_mutex_unlock(&lock); return 0; }                     \
    JNIEXPORT jint JNICALL Java_com_android_player_##CLS##_getWidth4(JNIEnv *e, jclass c)                    \
    { return width; }                                                                                        \
    JNIEXPORT jint JNICALL Java_com_android_player_##CLS##_getHeigth4(JNIEnv *e, jclass c)                   \
    { return height; }                                                                                       \
    JNIEXPORT jint JNICALL Java_com_android_player_##CLS##_getFrameRate(JNIEnv *e, jclass c)                 \
    { return fps; }

PLAYER_NATIVES(PlayerActivity, "onReceiveVideoData", "onReceiveAudioData")
PLAYER_NATIVES(PlayerActivityOld, "onReceiveVideoData4", "onReceiveAudioData4")
PLAYER_NATIVES(PlayerActivityOld2, "onReceiveVideoData", "onReceiveAudioData")
