/*
 * Stand-in for the native cloudwave library and the CloudWave service, which can't be had here.
 * Posts go to the file named by CLOUDWAVE_OUT, a line each; adaption messages come from a file.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define S "Ljava/lang/String;"
#define AR "Lcom/intel/ile/CloudWave$AdaptionRequest;"

typedef struct { char *s; size_t n; } buf;
typedef struct store { char *key; int count; buf points; struct store *next; } store;
typedef struct sub { int token; volatile int stop; FILE *f; jobject cw, handler; pthread_t thread; struct sub *next; } sub;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *out;
static char *log_id;
static store *stores;
static JavaVM *jvm;
static sub *subs;
static int tokens;

static void cat(buf *b, const char *t, size_t k)
{
    b->s = realloc(b->s, b->n + k + 1);
    memcpy(b->s + b->n, t, k);
    b->n += k;
    b->s[b->n] = 0;
}

/* Appends a field and the tab after it; the last tab of a line becomes its newline. */
static void add(buf *b, const char *t)
{
    cat(b, t, strlen(t));
    cat(b, "\t", 1);
}

static void addl(JNIEnv *e, buf *b, jlong v) { char t[32]; sprintf(t, "%lld", (long long) v); add(b, t); }
static void addd(JNIEnv *e, buf *b, jdouble v) { char t[64]; sprintf(t, "%g", v); add(b, t); }

static void adds(JNIEnv *e, buf *b, jstring v)
{
    const char *t = v ? (*e)->GetStringUTFChars(e, v, NULL) : "";
    add(b, t);
    if (v)
        (*e)->ReleaseStringUTFChars(e, v, t);
}

static char *cstr(JNIEnv *e, jstring v)
{
    buf b = {0};
    adds(e, &b, v);
    b.s[b.n - 1] = 0;
    return b.s;
}

static int npe(JNIEnv *e, int fail)
{
    if (fail)
        (*e)->ThrowNew(e, (*e)->FindClass(e, "java/lang/NullPointerException"), "may not be null");
    return fail;
}

/* Writes the lines in b to the service and empties b; the caller holds the lock. */
static void write_out(buf *b)
{
    if (!out && getenv("CLOUDWAVE_OUT"))
        out = fopen(getenv("CLOUDWAVE_OUT"), "a");
    if (!out)
        out = stderr;
    fputs(b->s ? b->s : "", out);
    fflush(out);
    free(b->s);
    *b = (buf) {0};
}

static void post(buf *b)
{
    b->s[b->n - 1] = '\n';
    pthread_mutex_lock(&lock);
    write_out(b);
    pthread_mutex_unlock(&lock);
}

static void flush_stores(void)
{
    pthread_mutex_lock(&lock);
    for (store *s = stores; s; s = s->next)
        write_out(&s->points);
    pthread_mutex_unlock(&lock);
}

static int head(JNIEnv *e, buf *b, const char *kind, jint src, jstring n, jstring c, jstring d)
{
    if (npe(e, !n || !c || !d))
        return 0;
    add(b, kind);
    addl(e, b, src);
    adds(e, b, n);
    adds(e, b, c);
    adds(e, b, d);
    return 1;
}

/* Keeps the point under its kind and name; posts them all once the name holds depth points. */
static void keep(JNIEnv *e, buf *b, jstring n, jint depth)
{
    buf key = {0};
    cat(&key, b->s, strchr(b->s, '\t') - b->s);
    adds(e, &key, n);
    b->s[b->n - 1] = '\n';
    pthread_mutex_lock(&lock);
    store *s = stores;
    while (s && strcmp(s->key, key.s))
        s = s->next;
    if (!s)
    {
        s = calloc(1, sizeof *s);
        s->key = key.s;
        s->next = stores;
        stores = s;
    }
    else
        free(key.s);
    cat(&s->points, b->s, b->n);
    if (++s->count >= depth)
    {
        write_out(&s->points);
        s->count = 0;
    }
    pthread_mutex_unlock(&lock);
    free(b->s);
}

#define RECORD(F, KIND, T, ADD) \
static void F(JNIEnv *e, jobject o, jint s, jstring n, jstring c, jstring d, jint depth, T v) \
{ \
    buf b = {0}; \
    if (head(e, &b, KIND, s, n, c, d)) \
        ADD(e, &b, v), keep(e, &b, n, depth); \
}
#define PROXY(F, KIND, T, ADD) \
static void F(JNIEnv *e, jobject o, jint s, jstring n, jstring c, jstring d, jint i, T v, jlong t, jstring data) \
{ \
    buf b = {0}; \
    if (head(e, &b, KIND, s, n, c, d)) \
        addl(e, &b, i), ADD(e, &b, v), addl(e, &b, t), adds(e, &b, data), post(&b); \
}
RECORD(metric_l, "metric", jlong, addl)
RECORD(metric_d, "metric", jdouble, addd)
RECORD(metric_s, "metric", jstring, adds)
RECORD(event_l, "event", jlong, addl)
RECORD(event_d, "event", jdouble, addd)
RECORD(event_s, "event", jstring, adds)
PROXY(proxy_metric_l, "proxy_metric", jlong, addl)
PROXY(proxy_metric_d, "proxy_metric", jdouble, addd)
PROXY(proxy_metric_s, "proxy_metric", jstring, adds)
PROXY(proxy_event_l, "proxy_event", jlong, addl)
PROXY(proxy_event_d, "proxy_event", jdouble, addd)
PROXY(proxy_event_s, "proxy_event", jstring, adds)

static jstring version(JNIEnv *e, jobject o)
{
    return (*e)->NewStringUTF(e, "cloudwave stand-in 1.0");
}

/* Time since the epoch in units of 10^-precision seconds. */
static jlong current_timestamp(JNIEnv *e, jobject o, jint precision)
{
    struct timespec ts;
    long long t, d = 1000000000;
    clock_gettime(CLOCK_REALTIME, &ts);
    t = ts.tv_sec;
    for (int i = 0; i < precision && i < 9; i++, d /= 10)
        t *= 10;
    return t + ts.tv_nsec / d;
}

static jint set_logId(JNIEnv *e, jobject o, jstring id)
{
    if (!id)
        return -1;
    char *t = cstr(e, id);
    pthread_mutex_lock(&lock);
    free(log_id);
    log_id = t;
    pthread_mutex_unlock(&lock);
    return 0;
}

static jstring get_logId(JNIEnv *e, jobject o)
{
    pthread_mutex_lock(&lock);
    jstring id = log_id ? (*e)->NewStringUTF(e, log_id) : NULL;
    pthread_mutex_unlock(&lock);
    return id;
}

static void record_native(JNIEnv *e, jobject o, jint level, jstring message)
{
    buf b = {0};
    add(&b, "log");
    addl(e, &b, level);
    pthread_mutex_lock(&lock);
    add(&b, log_id ? log_id : "");
    pthread_mutex_unlock(&lock);
    adds(e, &b, message);
    post(&b);
}

static jfieldID fid(JNIEnv *e, jobject p, const char *name, const char *sig)
{
    return (*e)->GetFieldID(e, (*e)->GetObjectClass(e, p), name, sig);
}

/* Posts an enactment point with the value of the given kind: 'J' long, 'D' double, else String. */
static void enact(JNIEnv *e, jobject p, char kind)
{
    if (npe(e, !p))
        return;
    buf b = {0};
    add(&b, "enactment");
    addl(e, &b, (*e)->GetIntField(e, p, fid(e, p, "source", "I")));
    adds(e, &b, (*e)->GetObjectField(e, p, fid(e, p, "name", S)));
    addl(e, &b, (*e)->GetIntField(e, p, fid(e, p, "severity", "I")));
    if (kind == 'J')
        addl(e, &b, (*e)->GetLongField(e, p, fid(e, p, "lvalue", "J")));
    else if (kind == 'D')
        addd(e, &b, (*e)->GetDoubleField(e, p, fid(e, p, "dvalue", "D")));
    else
        adds(e, &b, (*e)->GetObjectField(e, p, fid(e, p, "svalue", S)));
    adds(e, &b, (*e)->GetObjectField(e, p, fid(e, p, "data", S)));
    post(&b);
}

static void enact_l(JNIEnv *e, jobject o, jobject p) { enact(e, p, 'J'); }
static void enact_d(JNIEnv *e, jobject o, jobject p) { enact(e, p, 'D'); }
static void enact_s(JNIEnv *e, jobject o, jobject p) { enact(e, p, 'S'); }

static void put(JNIEnv *e, jobject r, const char *name, const char *v)
{
    if (v)
        (*e)->SetObjectField(e, r, fid(e, r, name, S), (*e)->NewStringUTF(e, v));
}

/* Hands each whole line of the stream file, also those appended later, to the handler. */
static void *follow(void *arg)
{
    sub *s = arg;
    JNIEnv *e;
    char *line = NULL, *f[6], *rest;
    size_t size = 0;
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &e, NULL);
    jmethodID create = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, s->cw), "CreateAdaptionRequest", "()" AR);
    jmethodID received = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, s->handler), "adaption_received", "(" AR ")I");
    while (!s->stop)
    {
        long at = ftell(s->f);
        ssize_t n = getline(&line, &size, s->f);
        if (n <= 0 || line[n - 1] != '\n')
        {
            fseek(s->f, at, SEEK_SET);
            usleep(20000);
            continue;
        }
        line[n - 1] = 0;
        rest = line;
        for (int i = 0; i < 6; i++)
            f[i] = strsep(&rest, "\t");
        (*e)->PushLocalFrame(e, 16);
        jobject r = (*e)->CallObjectMethod(e, s->cw, create);
        put(e, r, "name", f[0]);
        (*e)->SetIntField(e, r, fid(e, r, "type", "I"), f[1] ? atoi(f[1]) : 0);
        (*e)->SetLongField(e, r, fid(e, r, "lvalue", "J"), f[2] ? atoll(f[2]) : 0);
        (*e)->SetDoubleField(e, r, fid(e, r, "dvalue", "D"), f[3] ? atof(f[3]) : 0);
        put(e, r, "svalue", f[4]);
        put(e, r, "data", f[5]);
        (*e)->CallIntMethod(e, s->handler, received, r);
        if ((*e)->ExceptionCheck(e))
            (*e)->ExceptionDescribe(e);
        (*e)->PopLocalFrame(e, NULL);
    }
    free(line);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static jint subscribe(JNIEnv *e, jobject o, jstring esper, jobject handler)
{
    char *path = cstr(e, esper);
    FILE *f = handler ? fopen(path, "r") : NULL;
    free(path);
    if (!f)
        return -1;
    sub *s = calloc(1, sizeof *s);
    s->f = f;
    s->cw = (*e)->NewGlobalRef(e, o);
    s->handler = (*e)->NewGlobalRef(e, handler);
    pthread_mutex_lock(&lock);
    s->token = ++tokens;
    s->next = subs;
    subs = s;
    pthread_mutex_unlock(&lock);
    pthread_create(&s->thread, NULL, follow, s);
    return s->token;
}

/* Stops the subscription's thread and waits for it, so nothing is delivered after this returns. */
static jint unsubscribe(JNIEnv *e, jobject o, jint token)
{
    sub **p = &subs, *s;
    pthread_mutex_lock(&lock);
    while (*p && (*p)->token != token)
        p = &(*p)->next;
    if ((s = *p))
        *p = s->next;
    pthread_mutex_unlock(&lock);
    if (!s)
        return -1;
    s->stop = 1;
    pthread_join(s->thread, NULL);
    fclose(s->f);
    (*e)->DeleteGlobalRef(e, s->cw);
    (*e)->DeleteGlobalRef(e, s->handler);
    free(s);
    return 0;
}

#define REC "(I" S S S "I"
#define EP "(Lcom/intel/ile/CloudWave$EnactmentPoint;)V"
static JNINativeMethod methods[] = {
    {"version", "()" S, version},
    {"current_timestamp", "(I)J", current_timestamp},
    {"record_metric", REC "J)V", metric_l},
    {"record_metric", REC "D)V", metric_d},
    {"record_metric", REC S ")V", metric_s},
    {"record_event", REC "J)V", event_l},
    {"record_event", REC "D)V", event_d},
    {"record_event", REC S ")V", event_s},
    {"record_proxy_metric", REC "JJ" S ")V", proxy_metric_l},
    {"record_proxy_metric", REC "DJ" S ")V", proxy_metric_d},
    {"record_proxy_metric", REC S "J" S ")V", proxy_metric_s},
    {"record_proxy_event", REC "JJ" S ")V", proxy_event_l},
    {"record_proxy_event", REC "DJ" S ")V", proxy_event_d},
    {"record_proxy_event", REC S "J" S ")V", proxy_event_s},
    {"set_logId", "(" S ")I", set_logId},
    {"get_logId", "()" S, get_logId},
    {"record_native", "(I" S ")V", record_native},
    {"PostEnactment_long", EP, enact_l},
    {"PostEnactment_double", EP, enact_d},
    {"PostEnactment_string", EP, enact_s},
    {"SubscribeToAdaption", "(" S "Lcom/intel/ile/AdaptionHandler;)I", subscribe},
    {"UnSubscribeToAdaption", "(I)I", unsubscribe},
};

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *e;
    jvm = vm;
    (*vm)->GetEnv(vm, (void **) &e, JNI_VERSION_1_6);
    (*e)->RegisterNatives(e, (*e)->FindClass(e, "com/intel/ile/CloudWave"), methods, sizeof methods / sizeof *methods);
    atexit(flush_stores);
    return JNI_VERSION_1_6;
}
