/*
 * Stand-in for libcloudapp.so, the vendor's native streaming library, which can't be had here.
 * It implements the natives of JNIWrapper and OpusJNIWrapper over a plain TCP connection to a
 * peer (stubs/cloudphone/CloudPhone.java in the tests): frames both ways are a channel byte, a
 * 4-byte big-endian length and the payload; channel 0 carries text lines. There is no video
 * decoder or renderer: getBitmap returns null. Opus decoding hands on to libopus.
 */
#include <jni.h>
#include <opus/opus.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define JW(type, name) JNIEXPORT type JNICALL Java_com_huawei_zennorio_jniwrapper_JNIWrapper_##name
#define OW(type, name) JNIEXPORT type JNICALL Java_com_huawei_zennorio_jniwrapper_OpusJNIWrapper_##name
#define MAX_CONF 64
#define STATUS_CONNECTED 3
#define STATUS_STOPPED 9
#define LOG_LEVEL_INFO 4

struct frame {
    struct frame *next;
    int len;
    unsigned char data[];
};

static JavaVM *vm;
static jobject callback;
/* api_lock serialises connect and close, send_lock the writes, queue_lock the queues and counters */
static pthread_mutex_t api_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_mutex_t send_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_mutex_t queue_lock = PTHREAD_MUTEX_INITIALIZER;
static char *conf_keys[MAX_CONF];
static char *conf_values[MAX_CONF];
static int conf_count;
static int sock = -1;
static volatile int connected;
static volatile int stop_asked;
static int stopped;
static pthread_t reader;
static int reader_running;
static struct frame *heads[256];
static struct frame *tails[256];
static long frames_received;
static long bytes_received;
static long fps_second;
static long fps_count;
static long fps_last;
static int lag_ms;
static int ime_enabled;
static int stat_enabled;
static int log_enabled;
static int log_level;
static char log_path[1024];

static long now_ms(void)
{
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return tv.tv_sec * 1000L + tv.tv_usec / 1000;
}

static void log_line(const char *fmt, ...)
{
    if (!log_enabled || log_level > LOG_LEVEL_INFO) {
        return;
    }
    FILE *out = log_path[0] ? fopen(log_path, "a") : stderr;
    if (out == NULL) {
        return;
    }
    va_list args;
    va_start(args, fmt);
    fprintf(out, "cloudapp: ");
    vfprintf(out, fmt, args);
    fprintf(out, "\n");
    va_end(args);
    if (out != stderr) {
        fclose(out);
    }
}

static const char *conf_get(const char *key)
{
    for (int i = 0; i < conf_count; i++) {
        if (strcmp(conf_keys[i], key) == 0) {
            return conf_values[i];
        }
    }
    return NULL;
}

static int write_full(int fd, const void *buf, size_t len)
{
    const char *p = buf;
    while (len > 0) {
        ssize_t n = send(fd, p, len, MSG_NOSIGNAL);
        if (n <= 0) {
            return 0;
        }
        p += n;
        len -= n;
    }
    return 1;
}

static int read_full(int fd, void *buf, size_t len)
{
    char *p = buf;
    while (len > 0) {
        ssize_t n = recv(fd, p, len, 0);
        if (n <= 0) {
            return 0;
        }
        p += n;
        len -= n;
    }
    return 1;
}

static int send_frame(int channel, const void *data, int len)
{
    unsigned char header[5] = {channel, len >> 24, len >> 16, len >> 8, len};
    pthread_mutex_lock(&send_lock);
    int ok = connected && sock >= 0 && write_full(sock, header, 5) && write_full(sock, data, len);
    pthread_mutex_unlock(&send_lock);
    log_line("send channel %d length %d %s", channel, len, ok ? "ok" : "failed");
    return ok;
}

static int send_line(const char *fmt, ...)
{
    char line[4096];
    va_list args;
    va_start(args, fmt);
    int len = vsnprintf(line, sizeof(line), fmt, args);
    va_end(args);
    return send_frame(0, line, len < (int) sizeof(line) ? len : (int) sizeof(line) - 1);
}

static void notify(JNIEnv *env, int code, const char *message)
{
    pthread_mutex_lock(&queue_lock);
    jobject target = callback ? (*env)->NewLocalRef(env, callback) : NULL;
    pthread_mutex_unlock(&queue_lock);
    if (target == NULL) {
        return;
    }
    jmethodID onCmdReceive = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, target),
                                                 "onCmdReceive", "(ILjava/lang/String;)V");
    (*env)->CallVoidMethod(env, target, onCmdReceive, code, (*env)->NewStringUTF(env, message));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, target);
}

static void count_frame(int len)
{
    long second = now_ms() / 1000;
    if (second != fps_second) {
        fps_last = second == fps_second + 1 ? fps_count : 0;
        fps_second = second;
        fps_count = 0;
    }
    fps_count++;
    frames_received++;
    bytes_received += len + 5;
}

static void *read_loop(void *arg)
{
    int fd = (int) (long) arg;
    JNIEnv *env;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
    unsigned char header[5];
    while (read_full(fd, header, 5)) {
        int len = header[1] << 24 | header[2] << 16 | header[3] << 8 | header[4];
        if (len < 0) {
            break;
        }
        struct frame *f = malloc(sizeof(struct frame) + len + 1);
        if (f == NULL || !read_full(fd, f->data, len)) {
            free(f);
            break;
        }
        f->len = len;
        f->next = NULL;
        f->data[len] = 0;
        log_line("recv channel %d length %d", header[0], len);
        pthread_mutex_lock(&queue_lock);
        count_frame(len);
        if (header[0] != 0) {
            if (tails[header[0]]) {
                tails[header[0]]->next = f;
            } else {
                heads[header[0]] = f;
            }
            tails[header[0]] = f;
        }
        pthread_mutex_unlock(&queue_lock);
        if (header[0] == 0) {
            /* "<code> <message>" from the cloud */
            char *message = strchr((char *) f->data, ' ');
            notify(env, atoi((char *) f->data), message ? message + 1 : "");
            free(f);
        }
    }
    if (!stop_asked) {
        log_line("connection lost");
        notify(env, 2048, "connection lost");
    }
    connected = 0;
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static void close_peer(void)
{
    stop_asked = 1;
    connected = 0;
    if (sock >= 0) {
        shutdown(sock, SHUT_RDWR);
    }
    if (reader_running) {
        if (pthread_equal(reader, pthread_self())) {
            pthread_detach(reader);
        } else {
            pthread_join(reader, NULL);
        }
        reader_running = 0;
    }
    pthread_mutex_lock(&send_lock);
    if (sock >= 0) {
        close(sock);
        sock = -1;
    }
    pthread_mutex_unlock(&send_lock);
}

static int connect_peer(void)
{
    close_peer();
    const char *ip = conf_get("ip");
    const char *port = conf_get("port");
    struct sockaddr_in addr;
    memset(&addr, 0, sizeof(addr));
    addr.sin_family = AF_INET;
    addr.sin_port = htons(port ? atoi(port) : 0);
    if (ip == NULL || port == NULL || inet_pton(AF_INET, ip, &addr.sin_addr) != 1) {
        log_line("no valid ip and port set");
        return 0;
    }
    long start = now_ms();
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0 || connect(fd, (struct sockaddr *) &addr, sizeof(addr)) != 0) {
        log_line("connect to %s:%s failed", ip, port);
        if (fd >= 0) {
            close(fd);
        }
        return 0;
    }
    int on = 1;
    setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &on, sizeof(on));
    lag_ms = (int) (now_ms() - start);
    sock = fd;
    stop_asked = 0;
    stopped = 0;
    connected = 1;
    log_line("connected to %s:%s in %d ms", ip, port, lag_ms);
    for (int i = 0; i < conf_count; i++) {
        send_line("conf %s %s", conf_keys[i], conf_values[i]);
    }
    reader_running = pthread_create(&reader, NULL, read_loop, (void *) (long) fd) == 0;
    return 1;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *javaVm, void *reserved)
{
    vm = javaVm;
    return JNI_VERSION_1_6;
}

JW(jboolean, sendData)(JNIEnv *env, jclass clazz, jbyte msgID, jbyteArray buffer, jint size)
{
    jbyte *data = (*env)->GetByteArrayElements(env, buffer, NULL);
    int ok = send_frame((unsigned char) msgID, data, size);
    (*env)->ReleaseByteArrayElements(env, buffer, data, JNI_ABORT);
    return ok;
}

JW(jint, recvData)(JNIEnv *env, jclass clazz, jbyte msgID, jbyteArray buffer, jint size)
{
    int channel = (unsigned char) msgID;
    pthread_mutex_lock(&queue_lock);
    struct frame *f = heads[channel];
    if (f != NULL) {
        heads[channel] = f->next;
        if (heads[channel] == NULL) {
            tails[channel] = NULL;
        }
    }
    pthread_mutex_unlock(&queue_lock);
    if (f == NULL) {
        return 0;
    }
    int len = f->len;
    (*env)->SetByteArrayRegion(env, buffer, 0, len < size ? len : size, (jbyte *) f->data);
    free(f);
    return len;
}

JW(jboolean, sendTouchEvent)(JNIEnv *env, jclass clazz, jint a, jint b, jint c, jint d, jint e)
{
    return send_line("touch %d %d %d %d %d", a, b, c, d, e);
}

JW(jboolean, sendKeyEvent)(JNIEnv *env, jclass clazz, jint a, jint b)
{
    return send_line("key %d %d", a, b);
}

JW(jboolean, sendMotionEvent)(JNIEnv *env, jclass clazz, jint a, jint b, jint c, jint d)
{
    return send_line("motion %d %d %d %d", a, b, c, d);
}

JW(void, setJniConf)(JNIEnv *env, jclass clazz, jstring key, jstring value)
{
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    pthread_mutex_lock(&api_lock);
    int i = 0;
    while (i < conf_count && strcmp(conf_keys[i], k) != 0) {
        i++;
    }
    if (i < conf_count) {
        free(conf_values[i]);
        conf_values[i] = strdup(v);
    } else if (conf_count < MAX_CONF) {
        conf_keys[conf_count] = strdup(k);
        conf_values[conf_count++] = strdup(v);
    }
    pthread_mutex_unlock(&api_lock);
    (*env)->ReleaseStringUTFChars(env, key, k);
    (*env)->ReleaseStringUTFChars(env, value, v);
}

JW(jboolean, startXApi)(JNIEnv *env, jclass clazz, jobject surface, jboolean isEnableAudio)
{
    pthread_mutex_lock(&api_lock);
    int ok = connect_peer();
    pthread_mutex_unlock(&api_lock);
    return ok;
}

JW(void, stopXApi)(JNIEnv *env, jclass clazz, jboolean isReleaseSurface)
{
    pthread_mutex_lock(&api_lock);
    stopped = 1;
    close_peer();
    log_line("stopped");
    pthread_mutex_unlock(&api_lock);
}

JW(jboolean, reconnect)(JNIEnv *env, jclass clazz)
{
    return Java_com_huawei_zennorio_jniwrapper_JNIWrapper_startXApi(env, clazz, NULL, JNI_TRUE);
}

JW(jstring, getShowDetailString)(JNIEnv *env, jclass clazz)
{
    char detail[512];
    const char *ip = conf_get("ip");
    const char *port = conf_get("port");
    pthread_mutex_lock(&queue_lock);
    snprintf(detail, sizeof(detail), "%s:%s %s frames=%ld bytes=%ld lag=%dms", ip ? ip : "-",
             port ? port : "-", connected ? "connected" : (stopped ? "stopped" : "disconnected"),
             frames_received, bytes_received, lag_ms);
    pthread_mutex_unlock(&queue_lock);
    return (*env)->NewStringUTF(env, detail);
}

JW(jint, getJniStatus)(JNIEnv *env, jclass clazz)
{
    return connected ? STATUS_CONNECTED : (stopped ? STATUS_STOPPED : 0);
}

JW(jint, getRunningState)(JNIEnv *env, jclass clazz)
{
    return 0;
}

JW(jint, getSessionIdState)(JNIEnv *env, jclass clazz)
{
    return 0;
}

JW(jint, getPlayTimeoutState)(JNIEnv *env, jclass clazz)
{
    return 0;
}

JW(jint, getSendCmdState)(JNIEnv *env, jclass clazz)
{
    return 0;
}

JW(jboolean, getConnectStatus)(JNIEnv *env, jclass clazz)
{
    return connected;
}

JW(void, registerCasJNICallback)(JNIEnv *env, jclass clazz, jobject obj)
{
    pthread_mutex_lock(&queue_lock);
    if (callback != NULL) {
        (*env)->DeleteGlobalRef(env, callback);
    }
    callback = obj ? (*env)->NewGlobalRef(env, obj) : NULL;
    pthread_mutex_unlock(&queue_lock);
}

JW(jint, getLag)(JNIEnv *env, jclass clazz)
{
    return lag_ms;
}

JW(void, setLogPath)(JNIEnv *env, jclass clazz, jstring path)
{
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : "";
    snprintf(log_path, sizeof(log_path), "%s", p);
    if (path) {
        (*env)->ReleaseStringUTFChars(env, path, p);
    }
}

JW(void, setLogEnable)(JNIEnv *env, jclass clazz, jboolean enable)
{
    log_enabled = enable;
}

JW(void, setLogLevel)(JNIEnv *env, jclass clazz, jint level)
{
    log_level = level;
}

JW(jboolean, setImageQuality)(JNIEnv *env, jclass clazz, jstring width, jstring height)
{
    const char *w = (*env)->GetStringUTFChars(env, width, NULL);
    const char *h = (*env)->GetStringUTFChars(env, height, NULL);
    int ok = send_line("quality %s %s", w, h);
    (*env)->ReleaseStringUTFChars(env, width, w);
    (*env)->ReleaseStringUTFChars(env, height, h);
    return ok;
}

JW(jboolean, setMediaConfig)(JNIEnv *env, jclass clazz, jobject config)
{
    jclass map = (*env)->FindClass(env, "java/util/Map");
    jmethodID keySet = (*env)->GetMethodID(env, map, "keySet", "()Ljava/util/Set;");
    jmethodID get = (*env)->GetMethodID(env, map, "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
    jmethodID toArray = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/util/Collection"),
                                            "toArray", "()[Ljava/lang/Object;");
    jobjectArray keys = (*env)->CallObjectMethod(env, (*env)->CallObjectMethod(env, config, keySet), toArray);
    char line[4096] = "media";
    for (int i = 0; i < (*env)->GetArrayLength(env, keys); i++) {
        jstring key = (*env)->GetObjectArrayElement(env, keys, i);
        jstring value = (*env)->CallObjectMethod(env, config, get, key);
        const char *k = (*env)->GetStringUTFChars(env, key, NULL);
        const char *v = (*env)->GetStringUTFChars(env, value, NULL);
        size_t used = strlen(line);
        snprintf(line + used, sizeof(line) - used, " %s=%s", k, v);
        (*env)->ReleaseStringUTFChars(env, key, k);
        (*env)->ReleaseStringUTFChars(env, value, v);
    }
    return send_line("%s", line);
}

JW(jboolean, setWinRotation)(JNIEnv *env, jclass clazz, jint direction)
{
    return send_line("rotation %d", direction);
}

JW(jobject, getBitmap)(JNIEnv *env, jclass clazz)
{
    return NULL;
}

JW(jint, getRecvdVideoFrameCount)(JNIEnv *env, jclass clazz)
{
    return (jint) frames_received;
}

JW(jint, getRecvdMediaFlowCount)(JNIEnv *env, jclass clazz)
{
    return (jint) bytes_received;
}

JW(jint, enableRemoteIme)(JNIEnv *env, jclass clazz, jboolean enable)
{
    ime_enabled = enable;
    return send_line("ime %d", ime_enabled) ? ime_enabled : -1;
}

JW(jint, enableStatData)(JNIEnv *env, jclass clazz, jboolean enable)
{
    stat_enabled = enable;
    return send_line("stat %d", stat_enabled) ? stat_enabled : -1;
}

JW(jobject, getReportStatisticInfo)(JNIEnv *env, jclass clazz)
{
    jclass hashMap = (*env)->FindClass(env, "java/util/HashMap");
    jobject info = (*env)->NewObject(env, hashMap, (*env)->GetMethodID(env, hashMap, "<init>", "()V"));
    if (stat_enabled) {
        long second = now_ms() / 1000;
        char fps[32];
        pthread_mutex_lock(&queue_lock);
        snprintf(fps, sizeof(fps), "%ld",
                 second == fps_second ? fps_last : (second == fps_second + 1 ? fps_count : 0));
        pthread_mutex_unlock(&queue_lock);
        jmethodID put = (*env)->GetMethodID(env, hashMap, "put",
                                            "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
        (*env)->CallObjectMethod(env, info, put, (*env)->NewStringUTF(env, "refresh_fps"),
                                 (*env)->NewStringUTF(env, fps));
    }
    return info;
}

OW(jlong, createOpusDecoder)(JNIEnv *env, jclass clazz)
{
    int error;
    OpusDecoder *decoder = opus_decoder_create(48000, 2, &error);
    return error == OPUS_OK ? (jlong) (long) decoder : 0;
}

OW(jint, destroyOpusDecoder)(JNIEnv *env, jclass clazz, jlong handle)
{
    opus_decoder_destroy((OpusDecoder *) (long) handle);
    return 0;
}

OW(jint, opusDecode)(JNIEnv *env, jclass clazz, jlong handle, jbyteArray in, jint inLength,
                     jshortArray out, jint outCapacityInBytes)
{
    int frameSize = outCapacityInBytes / 4;
    opus_int16 *pcm = malloc(outCapacityInBytes);
    jbyte *data = (*env)->GetByteArrayElements(env, in, NULL);
    int samples = opus_decode((OpusDecoder *) (long) handle, (unsigned char *) data, inLength, pcm, frameSize, 0);
    (*env)->ReleaseByteArrayElements(env, in, data, JNI_ABORT);
    if (samples > 0) {
        (*env)->SetShortArrayRegion(env, out, 0, samples * 2, pcm);
    }
    free(pcm);
    return samples < 0 ? samples : samples * 2;
}
