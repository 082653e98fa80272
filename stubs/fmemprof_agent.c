/*
 * Stand-in for the fmemprof-agent library, the native memory profiler that the agent loads from
 * its natives folder, which can't be had here. It samples heap allocations with JVMTI's
 * SampledObjectAlloc events: each sample is counted, and kept with its class, size, frame number
 * and up to the stack depth of frames; stop writes them to the output file, a line per sample.
 * Built by the project's pom into target/natives/libfmemprof-agent.so.
 */
#include <jni.h>
#include <jvmti.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define JNI(type, name) JNIEXPORT type JNICALL Java_gg_telvavio_profiling_agent_bootstrap_profiling_FmemprofProfiler_##name
#define DEFAULT_DEPTH 16

typedef struct sample {
    long long frame, size;
    char *class_name, *stack;
    struct sample *next;
} sample_t;

static JavaVM *vm;
static jvmtiEnv *jvmti;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int active, paused, depth = DEFAULT_DEPTH;
static char *output_path;
static long long frame, sample_count, total_bytes;
static sample_t *samples, *last_sample;

static void free_sample(sample_t *s) {
    free(s->class_name);
    free(s->stack);
    free(s);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *loaded, void *reserved) {
    vm = loaded;
    return JNI_VERSION_1_8;
}

/* A class signature such as Ljava/lang/String; as java.lang.String; arrays keep their form. */
static void append_class(char *out, size_t size, jclass klass) {
    char *signature = NULL;
    size_t length = strlen(out);
    if ((*jvmti)->GetClassSignature(jvmti, klass, &signature, NULL) != JVMTI_ERROR_NONE) {
        snprintf(out + length, size - length, "?");
        return;
    }
    if (signature[0] == 'L') {
        snprintf(out + length, size - length, "%.*s", (int) strlen(signature) - 2, signature + 1);
        for (char *c = out + length; *c; c++) if (*c == '/') *c = '.';
    } else {
        snprintf(out + length, size - length, "%s", signature);
    }
    (*jvmti)->Deallocate(jvmti, (unsigned char *) signature);
}

static void JNICALL on_sample(jvmtiEnv *env, JNIEnv *jni, jthread thread, jobject object, jclass klass, jlong size) {
    char name[512] = "", stack[4096] = "";
    jvmtiFrameInfo frames[256];
    jint count = 0;
    pthread_mutex_lock(&lock);
    int keep = active && !paused;
    int max_frames = depth < 256 ? depth : 256;
    pthread_mutex_unlock(&lock);
    if (!keep) return;
    append_class(name, sizeof name, klass);
    (*jvmti)->GetStackTrace(jvmti, thread, 0, max_frames, frames, &count);
    for (jint i = 0; i < count; i++) {
        jclass declaring;
        char *method = NULL;
        size_t length = strlen(stack);
        if (i) snprintf(stack + length, sizeof stack - length, ";");
        if ((*jvmti)->GetMethodDeclaringClass(jvmti, frames[i].method, &declaring) == JVMTI_ERROR_NONE) {
            append_class(stack, sizeof stack, declaring);
            (*jni)->DeleteLocalRef(jni, declaring);
        }
        if ((*jvmti)->GetMethodName(jvmti, frames[i].method, &method, NULL, NULL) == JVMTI_ERROR_NONE) {
            length = strlen(stack);
            snprintf(stack + length, sizeof stack - length, ".%s", method);
            (*jvmti)->Deallocate(jvmti, (unsigned char *) method);
        }
    }
    sample_t *s = malloc(sizeof *s);
    s->size = size;
    s->class_name = strdup(name);
    s->stack = strdup(stack);
    s->next = NULL;
    pthread_mutex_lock(&lock);
    if (active) {
        s->frame = frame;
        sample_count++;
        total_bytes += size;
        if (last_sample) last_sample->next = s; else samples = s;
        last_sample = s;
        s = NULL;
    }
    pthread_mutex_unlock(&lock);
    if (s) free_sample(s);
}

static int set_sampling(jvmtiEventMode mode) {
    return (*jvmti)->SetEventNotificationMode(jvmti, mode, JVMTI_EVENT_SAMPLED_OBJECT_ALLOC, NULL) == JVMTI_ERROR_NONE;
}

JNI(jboolean, initialize)(JNIEnv *env, jclass cls) {
    jvmtiCapabilities capabilities = { 0 };
    jvmtiEventCallbacks callbacks = { 0 };
    if ((*vm)->GetEnv(vm, (void **) &jvmti, JVMTI_VERSION_11) != JNI_OK) return JNI_FALSE;
    capabilities.can_generate_sampled_object_alloc_events = 1;
    callbacks.SampledObjectAlloc = on_sample;
    return (*jvmti)->AddCapabilities(jvmti, &capabilities) == JVMTI_ERROR_NONE
        && (*jvmti)->SetEventCallbacks(jvmti, &callbacks, sizeof callbacks) == JVMTI_ERROR_NONE;
}

JNI(jboolean, isActive)(JNIEnv *env, jobject self) {
    return active;
}

JNI(jboolean, isPaused)(JNIEnv *env, jobject self) {
    return paused;
}

JNI(jboolean, setOutputPath)(JNIEnv *env, jobject self, jstring path) {
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    jboolean set = JNI_FALSE;
    pthread_mutex_lock(&lock);
    if (!active && chars[0]) {
        free(output_path);
        output_path = strdup(chars);
        set = JNI_TRUE;
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    return set;
}

JNI(void, setStackDepth)(JNIEnv *env, jobject self, jint frames) {
    pthread_mutex_lock(&lock);
    depth = frames;
    pthread_mutex_unlock(&lock);
}

static void free_samples(void) {
    while (samples) {
        sample_t *next = samples->next;
        free_sample(samples);
        samples = next;
    }
    last_sample = NULL;
}

JNI(jboolean, start)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    jboolean started = !active && output_path != NULL;
    if (started) {
        free_samples();
        frame = sample_count = total_bytes = 0;
        active = 1;
        paused = 0;
    }
    pthread_mutex_unlock(&lock);
    if (started && !set_sampling(JVMTI_ENABLE)) {
        active = 0;
        started = JNI_FALSE;
    }
    return started;
}

JNI(jboolean, stop)(JNIEnv *env, jobject self) {
    if (!active) return JNI_FALSE;
    set_sampling(JVMTI_DISABLE);
    pthread_mutex_lock(&lock);
    active = paused = 0;
    FILE *file = fopen(output_path, "w");
    int written = file != NULL;
    if (file) {
        fprintf(file, "# frame\tclass\tsize\tframes\n");
        for (sample_t *s = samples; s; s = s->next) {
            fprintf(file, "%lld\t%s\t%lld\t%s\n", s->frame, s->class_name, s->size, s->stack);
        }
        written = !ferror(file);
        written &= fclose(file) == 0;
    }
    free_samples();
    pthread_mutex_unlock(&lock);
    return written;
}

JNI(jboolean, pause)(JNIEnv *env, jobject self) {
    if (!active || paused || !set_sampling(JVMTI_DISABLE)) return JNI_FALSE;
    paused = 1;
    return JNI_TRUE;
}

JNI(jboolean, resume)(JNIEnv *env, jobject self) {
    if (!paused || !set_sampling(JVMTI_ENABLE)) return JNI_FALSE;
    paused = 0;
    return JNI_TRUE;
}

JNI(void, markFrame)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    frame++;
    pthread_mutex_unlock(&lock);
}

JNI(jlong, getSampleCount)(JNIEnv *env, jobject self) {
    return sample_count;
}

JNI(jlong, getTotalBytesAllocated)(JNIEnv *env, jobject self) {
    return total_bytes;
}

JNI(jstring, getOutputPath)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    jstring path = (*env)->NewStringUTF(env, output_path ? output_path : "");
    pthread_mutex_unlock(&lock);
    return path;
}
