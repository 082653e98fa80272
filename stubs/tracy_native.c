/*
 * Stand-in for the tracy_native library, the native Tracy binding that the agent loads from its
 * natives folder, which can't be had here. No profiler program connects to it: everything runs
 * in-process. The client keeps what is registered and turns each call into an event line with
 * the calling thread and a monotonic time; a recorder bound to the client's port collects those
 * lines and writes them to its file; a sparse capture holds the events of each frame and passes
 * on only slow frames. Built by the project's pom into target/natives/tracy_native.so.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <time.h>
#include <unistd.h>
#include <sys/syscall.h>

#define JNI(type, cls, name) JNIEXPORT type JNICALL Java_gg_telvavio_tracy_##cls##_##name
#define GROW(array, count, capacity) \
    if ((count) == (capacity)) { \
        (capacity) = (capacity) ? (capacity) * 2 : 16; \
        (array) = realloc((array), (capacity) * sizeof(*(array))); \
    }
#define MAX_STACK 256

/* One lock guards every client, recorder and sparse capture. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

typedef struct { char *display, *cls, *method; int line, color; } zone_t;
typedef struct { char *name; int format, step, fill, color; } plot_t;

typedef struct client {
    int port;
    jclass error;
    zone_t *zones; size_t zone_count, zone_cap;
    plot_t *plots; size_t plot_count, plot_cap;
    char **messages; size_t message_count, message_cap;
    int sections;
    struct client *next;
} client_t;

/* In the order of TracyRecorder.State. */
enum { IDLE, CONNECTING, RECORDING, SAVING, FINISHED, FAILED };

typedef struct recorder {
    int state;
    client_t *client;
    FILE *file;
    char *path;
    char *lines; size_t length, cap;
    long long started, max_duration;
    size_t max_bytes;
    char error[512];
    struct recorder *next, *prev;
} recorder_t;

static client_t *clients;
static recorder_t *recorders;

/* Zones begun straight on the client, per thread, so that an end names its zone. */
static __thread long long zone_stack[MAX_STACK];
static __thread int zone_depth;

static long long now_ns(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

static long thread_id(void) {
    return (long) syscall(SYS_gettid);
}

/* A Java string as a C string with tab, newline and backslash escaped, so it fits one line. */
static char *text(JNIEnv *env, jstring value) {
    if (value == NULL) return strdup("");
    const char *raw = (*env)->GetStringUTFChars(env, value, NULL);
    char *out = malloc(strlen(raw) * 2 + 1), *p = out;
    for (const char *c = raw; *c; c++) {
        if (*c == '\n') { *p++ = '\\'; *p++ = 'n'; }
        else if (*c == '\t') { *p++ = '\\'; *p++ = 't'; }
        else if (*c == '\\') { *p++ = '\\'; *p++ = '\\'; }
        else *p++ = *c;
    }
    *p = 0;
    (*env)->ReleaseStringUTFChars(env, value, raw);
    return out;
}

static void append(recorder_t *r, const char *line, size_t length) {
    while (r->length + length + 1 > r->cap) {
        r->cap = r->cap ? r->cap * 2 : 4096;
        r->lines = realloc(r->lines, r->cap);
    }
    memcpy(r->lines + r->length, line, length);
    r->length += length;
    r->lines[r->length++] = '\n';
}

/* A limit that is reached ends the capture; what was captured stays for nStop to write. */
static void check_limits(recorder_t *r) {
    if (r->state == RECORDING
            && ((r->max_duration && now_ns() - r->started >= r->max_duration)
                || (r->max_bytes && r->length >= r->max_bytes))) {
        r->state = FINISHED;
    }
}

/* Hands one event of the client to each of its recorders that is recording. Lock held. */
static void emit_at(client_t *c, long long time, long tid, const char *kind, const char *format, ...) {
    char line[4096];
    int n = snprintf(line, sizeof line, "%lld\t%ld\t%s", time, tid, kind);
    if (format) {
        va_list args;
        va_start(args, format);
        line[n++] = '\t';
        n += vsnprintf(line + n, sizeof line - n, format, args);
        va_end(args);
    }
    if (n >= (int) sizeof line) n = sizeof line - 1;
    for (recorder_t *r = recorders; r; r = r->next) {
        if (r->client != c) continue;
        check_limits(r);
        if (r->state == RECORDING) append(r, line, n);
    }
}

#define EMIT(c, kind, ...) emit_at((c), now_ns(), thread_id(), (kind), __VA_ARGS__)

static zone_t *find_zone(JNIEnv *env, client_t *c, jlong handle) {
    if (handle < 1 || (size_t) handle > c->zone_count) {
        (*env)->ThrowNew(env, c->error, "Unknown zone handle");
        return NULL;
    }
    return &c->zones[handle - 1];
}

static plot_t *find_plot(JNIEnv *env, client_t *c, jlong handle) {
    if (handle < 1 || (size_t) handle > c->plot_count) {
        (*env)->ThrowNew(env, c->error, "Unknown plot handle");
        return NULL;
    }
    return &c->plots[handle - 1];
}

/* ── TracyClient ─────────────────────────────────────────────── */

JNI(jlong, TracyClient, nLoad)(JNIEnv *env, jclass cls, jstring errorClassName, jint port) {
    const char *name = (*env)->GetStringUTFChars(env, errorClassName, NULL);
    jclass error = (*env)->FindClass(env, name);
    (*env)->ReleaseStringUTFChars(env, errorClassName, name);
    if (error == NULL) return 0;
    client_t *c = calloc(1, sizeof *c);
    c->port = port;
    c->error = (*env)->NewGlobalRef(env, error);
    pthread_mutex_lock(&lock);
    c->next = clients;
    clients = c;
    pthread_mutex_unlock(&lock);
    return (jlong) c;
}

JNI(jlong, TracyClient, nRegisterZone)(JNIEnv *env, jclass cls, jlong h, jstring name, jstring className,
        jstring methodName, jint line, jint color) {
    client_t *c = (client_t *) h;
    zone_t zone = { text(env, name), text(env, className), text(env, methodName), line, color };
    pthread_mutex_lock(&lock);
    GROW(c->zones, c->zone_count, c->zone_cap);
    c->zones[c->zone_count++] = zone;
    jlong handle = c->zone_count;
    pthread_mutex_unlock(&lock);
    return handle;
}

/* Lock held. */
static void zone_begin(client_t *c, long long time, long tid, zone_t *zone) {
    emit_at(c, time, tid, "zone_begin", "%s", zone->display);
}

static void zone_end(client_t *c, long long time, long tid, jlong handle) {
    emit_at(c, time, tid, "zone_end", "%s", handle ? c->zones[handle - 1].display : "");
}

static void begin_on_thread(JNIEnv *env, client_t *c, jlong zoneId, int depth) {
    pthread_mutex_lock(&lock);
    zone_t *zone = find_zone(env, c, zoneId);
    if (zone) {
        if (depth < 0) zone_begin(c, now_ns(), thread_id(), zone);
        else EMIT(c, "zone_begin_callstack", "%s\t%d", zone->display, depth);
        if (zone_depth < MAX_STACK) zone_stack[zone_depth] = zoneId;
        zone_depth++;
    }
    pthread_mutex_unlock(&lock);
}

JNI(void, TracyClient, nBeginZone)(JNIEnv *env, jclass cls, jlong h, jlong zoneId) {
    begin_on_thread(env, (client_t *) h, zoneId, -1);
}

JNI(void, TracyClient, nBeginZoneWithCallstack)(JNIEnv *env, jclass cls, jlong h, jlong zoneId, jint depth) {
    begin_on_thread(env, (client_t *) h, zoneId, depth);
}

JNI(void, TracyClient, nEndZone)(JNIEnv *env, jclass cls, jlong h) {
    jlong handle = 0;
    if (zone_depth > 0 && --zone_depth < MAX_STACK) handle = zone_stack[zone_depth];
    pthread_mutex_lock(&lock);
    zone_end((client_t *) h, now_ns(), thread_id(), handle);
    pthread_mutex_unlock(&lock);
}

JNI(jlong, TracyClient, nRegisterPlot)(JNIEnv *env, jclass cls, jlong h, jstring name, jint format,
        jboolean step, jboolean fill, jint color) {
    client_t *c = (client_t *) h;
    plot_t plot = { text(env, name), format, step, fill, color };
    pthread_mutex_lock(&lock);
    GROW(c->plots, c->plot_count, c->plot_cap);
    c->plots[c->plot_count++] = plot;
    jlong handle = c->plot_count;
    pthread_mutex_unlock(&lock);
    return handle;
}

JNI(void, TracyClient, nPlotValueInt)(JNIEnv *env, jclass cls, jlong h, jlong plotHandle, jint value) {
    client_t *c = (client_t *) h;
    pthread_mutex_lock(&lock);
    plot_t *plot = find_plot(env, c, plotHandle);
    if (plot) EMIT(c, "plot", "%s\t%d", plot->name, value);
    pthread_mutex_unlock(&lock);
}

JNI(void, TracyClient, nPlotValueFloat)(JNIEnv *env, jclass cls, jlong h, jlong plotHandle, jfloat value) {
    client_t *c = (client_t *) h;
    pthread_mutex_lock(&lock);
    plot_t *plot = find_plot(env, c, plotHandle);
    if (plot) EMIT(c, "plot", "%s\t%g", plot->name, value);
    pthread_mutex_unlock(&lock);
}

JNI(jint, TracyClient, nRegisterMessage)(JNIEnv *env, jclass cls, jlong h, jstring message) {
    client_t *c = (client_t *) h;
    char *copy = text(env, message);
    pthread_mutex_lock(&lock);
    GROW(c->messages, c->message_count, c->message_cap);
    c->messages[c->message_count++] = copy;
    jint id = c->message_count;
    pthread_mutex_unlock(&lock);
    return id;
}

JNI(void, TracyClient, nSendMessage)(JNIEnv *env, jclass cls, jlong h, jint id) {
    client_t *c = (client_t *) h;
    pthread_mutex_lock(&lock);
    if (id < 1 || (size_t) id > c->message_count) (*env)->ThrowNew(env, c->error, "Unknown message id");
    else EMIT(c, "message", "%s", c->messages[id - 1]);
    pthread_mutex_unlock(&lock);
}

JNI(jint, TracyClient, nBeginSection)(JNIEnv *env, jclass cls, jlong h, jint category, jstring name) {
    client_t *c = (client_t *) h;
    char *copy = text(env, name);
    pthread_mutex_lock(&lock);
    jint id = ++c->sections;
    EMIT(c, "section_begin", "%d\t%d\t%s", id, category, copy);
    pthread_mutex_unlock(&lock);
    free(copy);
    return id;
}

/* Emits an event whose fields take one string, under the lock. */
static void emit_with_text(JNIEnv *env, jlong h, const char *kind, const char *format, jstring value, long long a, long long b) {
    char *copy = text(env, value);
    pthread_mutex_lock(&lock);
    EMIT((client_t *) h, kind, format, copy, a, b);
    pthread_mutex_unlock(&lock);
    free(copy);
}

static void emit_numbers(jlong h, const char *kind, const char *format, long long a, long long b, long long c) {
    pthread_mutex_lock(&lock);
    EMIT((client_t *) h, kind, format, a, b, c);
    pthread_mutex_unlock(&lock);
}

JNI(void, TracyClient, nEndSection)(JNIEnv *env, jclass cls, jlong h, jint id) {
    emit_numbers(h, "section_end", "%lld", id, 0, 0);
}

JNI(void, TracyClient, nSetupSection)(JNIEnv *env, jclass cls, jlong h, jint category, jstring description) {
    char *copy = text(env, description);
    pthread_mutex_lock(&lock);
    EMIT((client_t *) h, "section_setup", "%d\t%s", category, copy);
    pthread_mutex_unlock(&lock);
    free(copy);
}

JNI(void, TracyClient, nMarkFrame)(JNIEnv *env, jclass cls, jlong h) {
    pthread_mutex_lock(&lock);
    EMIT((client_t *) h, "frame_mark", NULL);
    pthread_mutex_unlock(&lock);
}

JNI(void, TracyClient, nFrameImage)(JNIEnv *env, jclass cls, jlong h, jobject image, jint width, jint height,
        jint offset, jboolean flip) {
    jlong bytes = image ? (*env)->GetDirectBufferCapacity(env, image) : 0;
    if (bytes < 0) {
        jmethodID remaining = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, image), "remaining", "()I");
        bytes = (*env)->CallIntMethod(env, image, remaining);
    }
    pthread_mutex_lock(&lock);
    EMIT((client_t *) h, "frame_image", "%d\t%d\t%d\t%d\t%lld", width, height, offset, flip, (long long) bytes);
    pthread_mutex_unlock(&lock);
}

JNI(void, TracyClient, nEmitZoneText)(JNIEnv *env, jclass cls, jlong h, jstring value) {
    emit_with_text(env, h, "zone_text", "%s", value, 0, 0);
}

JNI(void, TracyClient, nEmitZoneValue)(JNIEnv *env, jclass cls, jlong h, jlong value) {
    emit_numbers(h, "zone_value", "%lld", value, 0, 0);
}

JNI(void, TracyClient, nEmitZoneName)(JNIEnv *env, jclass cls, jlong h, jstring name) {
    emit_with_text(env, h, "zone_name", "%s", name, 0, 0);
}

JNI(void, TracyClient, nEmitZoneColor)(JNIEnv *env, jclass cls, jlong h, jint color) {
    emit_numbers(h, "zone_color", "0x%06llx", color & 0xffffffffLL, 0, 0);
}

JNI(void, TracyClient, nEmitMemoryAlloc)(JNIEnv *env, jclass cls, jlong h, jlong ptr, jlong size) {
    emit_numbers(h, "memory_alloc", "0x%llx\t%lld", ptr, size, 0);
}

JNI(void, TracyClient, nEmitMemoryFree)(JNIEnv *env, jclass cls, jlong h, jlong ptr) {
    emit_numbers(h, "memory_free", "0x%llx", ptr, 0, 0);
}

JNI(void, TracyClient, nGpuContextCreate)(JNIEnv *env, jclass cls, jlong h, jstring name, jint type,
        jlong gpuTimestamp, jfloat period) {
    char *copy = text(env, name);
    pthread_mutex_lock(&lock);
    EMIT((client_t *) h, "gpu_context_create", "%s\t%d\t%lld\t%g", copy, type, (long long) gpuTimestamp, period);
    pthread_mutex_unlock(&lock);
    free(copy);
}

JNI(void, TracyClient, nGpuZoneBegin)(JNIEnv *env, jclass cls, jlong h, jstring name, jint queryId, jint contextId) {
    emit_with_text(env, h, "gpu_zone_begin", "%s\t%lld\t%lld", name, queryId, contextId);
}

JNI(void, TracyClient, nGpuZoneEnd)(JNIEnv *env, jclass cls, jlong h, jint queryId, jint contextId) {
    emit_numbers(h, "gpu_zone_end", "%lld\t%lld", queryId, contextId, 0);
}

JNI(void, TracyClient, nGpuTime)(JNIEnv *env, jclass cls, jlong h, jlong gpuTimestamp, jint queryId, jint contextId) {
    emit_numbers(h, "gpu_time", "%lld\t%lld\t%lld", gpuTimestamp, queryId, contextId);
}

JNI(void, TracyClient, nGpuContextCalibrate)(JNIEnv *env, jclass cls, jlong h, jlong gpuTimestamp, jlong cpuDelta, jint contextId) {
    emit_numbers(h, "gpu_context_calibrate", "%lld\t%lld\t%lld", gpuTimestamp, cpuDelta, contextId);
}

/* ── TracyRecorder ───────────────────────────────────────────── */

JNI(jlong, TracyRecorder, nLoad)(JNIEnv *env, jclass cls) {
    recorder_t *r = calloc(1, sizeof *r);
    pthread_mutex_lock(&lock);
    r->next = recorders;
    if (recorders) recorders->prev = r;
    recorders = r;
    pthread_mutex_unlock(&lock);
    return (jlong) r;
}

JNI(void, TracyRecorder, nDestroy)(JNIEnv *env, jclass cls, jlong h) {
    recorder_t *r = (recorder_t *) h;
    pthread_mutex_lock(&lock);
    if (r->prev) r->prev->next = r->next; else recorders = r->next;
    if (r->next) r->next->prev = r->prev;
    pthread_mutex_unlock(&lock);
    if (r->file) fclose(r->file);
    free(r->lines);
    free(r->path);
    free(r);
}

JNI(jboolean, TracyRecorder, nStart)(JNIEnv *env, jclass cls, jlong h, jstring outputPath, jint port,
        jint memoryLimitPercent, jint maxDurationSeconds) {
    recorder_t *r = (recorder_t *) h;
    const char *path = (*env)->GetStringUTFChars(env, outputPath, NULL);
    jboolean started = JNI_FALSE;
    pthread_mutex_lock(&lock);
    client_t *c = clients;
    while (c && c->port != port) c = c->next;
    if (r->state != IDLE) {
        snprintf(r->error, sizeof r->error, "The recorder was already started");
    } else if (c == NULL) {
        snprintf(r->error, sizeof r->error, "No Tracy client on port %d", port);
    } else if ((r->file = fopen(path, "w")) == NULL) {
        snprintf(r->error, sizeof r->error, "Cannot create %s: %s", path, strerror(errno));
    } else {
        r->client = c;
        r->path = strdup(path);
        r->started = now_ns();
        r->max_duration = maxDurationSeconds > 0 ? maxDurationSeconds * 1000000000LL : 0;
        r->max_bytes = memoryLimitPercent > 0
            ? (size_t) sysconf(_SC_PHYS_PAGES) * sysconf(_SC_PAGESIZE) / 100 * memoryLimitPercent : 0;
        r->error[0] = 0;
        r->state = RECORDING;
        started = JNI_TRUE;
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, outputPath, path);
    return started;
}

/* The file: what the client registered, then the captured events in the order received. */
static int write_capture(recorder_t *r) {
    client_t *c = r->client;
    FILE *f = r->file;
    fprintf(f, "# tracy_native stand-in capture of the client on port %d\n", c->port);
    for (size_t i = 0; i < c->zone_count; i++) {
        zone_t *z = &c->zones[i];
        fprintf(f, "zone\t%zu\t%s\t%s\t%s\t%d\t0x%06x\n", i + 1, z->display, z->cls, z->method, z->line, z->color);
    }
    for (size_t i = 0; i < c->plot_count; i++) {
        plot_t *p = &c->plots[i];
        fprintf(f, "plot\t%zu\t%s\t%d\t%d\t%d\t0x%06x\n", i + 1, p->name, p->format, p->step, p->fill, p->color);
    }
    for (size_t i = 0; i < c->message_count; i++) {
        fprintf(f, "message\t%zu\t%s\n", i + 1, c->messages[i]);
    }
    fwrite(r->lines, 1, r->length, f);
    int failed = ferror(f);
    failed |= fclose(f) != 0;
    r->file = NULL;
    return !failed;
}

JNI(jboolean, TracyRecorder, nStop)(JNIEnv *env, jclass cls, jlong h) {
    recorder_t *r = (recorder_t *) h;
    jboolean saved = JNI_FALSE;
    pthread_mutex_lock(&lock);
    if (r->file == NULL) {
        snprintf(r->error, sizeof r->error, "The recorder is not recording");
    } else {
        r->state = SAVING;
        if (write_capture(r)) {
            r->state = FINISHED;
            saved = JNI_TRUE;
        } else {
            r->state = FAILED;
            snprintf(r->error, sizeof r->error, "Cannot write %s", r->path);
        }
        free(r->lines);
        r->lines = NULL;
        r->length = r->cap = 0;
    }
    pthread_mutex_unlock(&lock);
    return saved;
}

JNI(jint, TracyRecorder, nGetState)(JNIEnv *env, jclass cls, jlong h) {
    recorder_t *r = (recorder_t *) h;
    pthread_mutex_lock(&lock);
    check_limits(r);
    jint state = r->state;
    pthread_mutex_unlock(&lock);
    return state;
}

JNI(jstring, TracyRecorder, nGetLastError)(JNIEnv *env, jclass cls, jlong h) {
    recorder_t *r = (recorder_t *) h;
    pthread_mutex_lock(&lock);
    jstring error = (*env)->NewStringUTF(env, r->error);
    pthread_mutex_unlock(&lock);
    return error;
}

JNI(jlong, TracyRecorder, nGetMemoryUsage)(JNIEnv *env, jclass cls) {
    jlong total = 0;
    pthread_mutex_lock(&lock);
    for (recorder_t *r = recorders; r; r = r->next) total += r->length;
    pthread_mutex_unlock(&lock);
    return total;
}

/* ── TracySparseCapture ──────────────────────────────────────── */

typedef struct { int end; jlong zone; long long time; long tid; } held_t;

typedef struct {
    client_t *client;
    int running, adaptive;
    char *frame_name;
    long long threshold, floor;
    double multiplier;
    long long *window; int window_frames, window_count, window_next;
    int post_roll, post_roll_left;
    long long frame_start;
    held_t *held; size_t held_count, held_cap;
    jlong stack[MAX_STACK]; int depth;
    jlong kept, dropped, context;
} sparse_t;

JNI(jlong, TracySparseCapture, nLoad)(JNIEnv *env, jclass cls, jlong clientHandle) {
    sparse_t *s = calloc(1, sizeof *s);
    s->client = (client_t *) clientHandle;
    return (jlong) s;
}

JNI(void, TracySparseCapture, nDestroy)(JNIEnv *env, jclass cls, jlong h) {
    sparse_t *s = (sparse_t *) h;
    free(s->frame_name);
    free(s->window);
    free(s->held);
    free(s);
}

static jboolean sparse_start(JNIEnv *env, sparse_t *s, jstring frameName, long long threshold) {
    char *name = text(env, frameName);
    pthread_mutex_lock(&lock);
    jboolean started = !s->running;
    if (started) {
        free(s->frame_name);
        s->frame_name = name;
        s->threshold = threshold;
        s->window_count = s->window_next = 0;
        s->held_count = 0;
        s->depth = 0;
        s->kept = s->dropped = s->context = 0;
        s->post_roll_left = 0;
        s->frame_start = now_ns();
        s->running = 1;
    } else {
        free(name);
    }
    pthread_mutex_unlock(&lock);
    return started;
}

JNI(jboolean, TracySparseCapture, nStart)(JNIEnv *env, jclass cls, jlong h, jstring frameName, jint thresholdMs) {
    sparse_t *s = (sparse_t *) h;
    if (s->running) return JNI_FALSE;
    s->adaptive = 0;
    s->post_roll = 0;
    return sparse_start(env, s, frameName, thresholdMs * 1000000LL);
}

JNI(jboolean, TracySparseCapture, nStartAdaptive)(JNIEnv *env, jclass cls, jlong h, jstring frameName, jdouble multiplier,
        jint floorMs, jint windowFrames, jint postRollFrames) {
    sparse_t *s = (sparse_t *) h;
    if (s->running) return JNI_FALSE;
    s->adaptive = 1;
    s->multiplier = multiplier;
    s->floor = floorMs * 1000000LL;
    s->window_frames = windowFrames;
    s->window = realloc(s->window, windowFrames * sizeof *s->window);
    s->post_roll = postRollFrames;
    return sparse_start(env, s, frameName, s->floor);
}

JNI(void, TracySparseCapture, nStop)(JNIEnv *env, jclass cls, jlong h) {
    sparse_t *s = (sparse_t *) h;
    pthread_mutex_lock(&lock);
    s->running = 0;
    s->held_count = 0;
    pthread_mutex_unlock(&lock);
}

JNI(jboolean, TracySparseCapture, nIsRunning)(JNIEnv *env, jclass cls, jlong h) {
    return ((sparse_t *) h)->running;
}

/* While stopped the capture passes its calls straight to the client. */
JNI(void, TracySparseCapture, nBeginZone)(JNIEnv *env, jclass cls, jlong h, jlong zoneHandle) {
    sparse_t *s = (sparse_t *) h;
    if (!s->running) {
        begin_on_thread(env, s->client, zoneHandle, -1);
        return;
    }
    pthread_mutex_lock(&lock);
    if (find_zone(env, s->client, zoneHandle)) {
        GROW(s->held, s->held_count, s->held_cap);
        s->held[s->held_count++] = (held_t) { 0, zoneHandle, now_ns(), thread_id() };
        if (s->depth < MAX_STACK) s->stack[s->depth] = zoneHandle;
        s->depth++;
    }
    pthread_mutex_unlock(&lock);
}

JNI(void, TracySparseCapture, nEndZone)(JNIEnv *env, jclass cls, jlong h) {
    sparse_t *s = (sparse_t *) h;
    if (!s->running) {
        Java_gg_telvavio_tracy_TracyClient_nEndZone(env, cls, (jlong) s->client);
        return;
    }
    pthread_mutex_lock(&lock);
    jlong zone = 0;
    if (s->depth > 0 && --s->depth < MAX_STACK) zone = s->stack[s->depth];
    GROW(s->held, s->held_count, s->held_cap);
    s->held[s->held_count++] = (held_t) { 1, zone, now_ns(), thread_id() };
    pthread_mutex_unlock(&lock);
}

/* Ends the frame: a slow one, or one of the post-roll after it, goes on to the client. */
JNI(void, TracySparseCapture, nMarkFrame)(JNIEnv *env, jclass cls, jlong h) {
    sparse_t *s = (sparse_t *) h;
    if (!s->running) {
        Java_gg_telvavio_tracy_TracyClient_nMarkFrame(env, cls, (jlong) s->client);
        return;
    }
    pthread_mutex_lock(&lock);
    long long now = now_ns(), duration = now - s->frame_start;
    s->frame_start = now;
    int forward = 1;
    if (duration > s->threshold) {
        s->kept++;
        s->post_roll_left = s->post_roll;
    } else if (s->post_roll_left > 0) {
        s->context++;
        s->post_roll_left--;
    } else {
        s->dropped++;
        forward = 0;
    }
    if (forward) {
        for (size_t i = 0; i < s->held_count; i++) {
            held_t *e = &s->held[i];
            if (e->end) zone_end(s->client, e->time, e->tid, e->zone);
            else zone_begin(s->client, e->time, e->tid, &s->client->zones[e->zone - 1]);
        }
        EMIT(s->client, "frame_mark", "%s", s->frame_name);
    }
    s->held_count = 0;
    if (s->adaptive) {
        s->window[s->window_next] = duration;
        s->window_next = (s->window_next + 1) % s->window_frames;
        if (s->window_count < s->window_frames) s->window_count++;
        long long sum = 0;
        for (int i = 0; i < s->window_count; i++) sum += s->window[i];
        long long scaled = (long long) (s->multiplier * sum / s->window_count);
        s->threshold = scaled > s->floor ? scaled : s->floor;
    }
    pthread_mutex_unlock(&lock);
}

JNI(jlong, TracySparseCapture, nGetKeptFrames)(JNIEnv *env, jclass cls, jlong h) {
    return ((sparse_t *) h)->kept;
}

JNI(jlong, TracySparseCapture, nGetDroppedFrames)(JNIEnv *env, jclass cls, jlong h) {
    return ((sparse_t *) h)->dropped;
}

JNI(jlong, TracySparseCapture, nGetContextFrames)(JNIEnv *env, jclass cls, jlong h) {
    return ((sparse_t *) h)->context;
}

JNI(jlong, TracySparseCapture, nGetCurrentThresholdNanos)(JNIEnv *env, jclass cls, jlong h) {
    return ((sparse_t *) h)->threshold;
}

/* ── ThreadLocalBoolean ──────────────────────────────────────── */

static jlong flag_count;
static __thread unsigned char *flags;
static __thread jlong flags_cap;

JNI(jlong, ThreadLocalBoolean, nLoad)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jlong handle = ++flag_count;
    pthread_mutex_unlock(&lock);
    return handle;
}

JNI(void, ThreadLocalBoolean, nSet)(JNIEnv *env, jclass cls, jlong h, jboolean value) {
    if (h >= flags_cap) {
        jlong cap = h * 2;
        flags = realloc(flags, cap);
        memset(flags + flags_cap, 0, cap - flags_cap);
        flags_cap = cap;
    }
    flags[h] = value;
}

JNI(jboolean, ThreadLocalBoolean, nGet)(JNIEnv *env, jclass cls, jlong h) {
    return h < flags_cap && flags[h];
}
