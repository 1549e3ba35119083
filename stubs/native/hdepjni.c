/*
 * Stand-in for the proprietary native engine library (libhdepjni) that
 * com.ralnoro.hadoop.ep.EPNativeInterface loads through JNI. The real library runs DS2 programs
 * over rows; this one runs an identity program: every filled input buffer is copied unchanged
 * into an empty output buffer, and the output metadata is the input HDMD (with the column layout
 * written in, when the input HDMD does not carry one).
 *
 * Memory is plain malloc/realloc/free. Each task keeps four queues of buffer ids: input filled
 * (Java puts, the executor takes), input empty (the executor returns, Java gets), output empty
 * (Java puts, the executor takes) and output filled (the executor puts, Java gets), with the
 * writer counts that end the input and the output.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define JFN(ret, name) JNIEXPORT ret JNICALL Java_com_ralnoro_hadoop_ep_EPNativeInterface_##name
#define TASK(h) ((task *)(intptr_t)(h))
#define PTR(a) ((void *)(intptr_t)(a))
#define FLAG_USE_DIRECT_COPY 0x10

typedef struct { int *v, head, n, cap; } ring;

typedef struct {
    pthread_mutex_t mu;
    pthread_cond_t cv;
    short grid, outFmt;
    int nIn, nOut, inThreads, outThreads, fetch, ncols;
    char *xml;          /* output HDMD */
    size_t xmlLen;
    jlong *grp;         /* ordinal, offset, indOffset, indLength per column */
    jlong recLen;       /* native record length */
    ring inFilled, inEmpty, outEmpty, outFilled;
    jlong *inAddr, *inLen, *inCap; jint *inRows, *inFlags;
    jlong *outAddr, *outCap, *outLen, *outRealloc; jint *outRows, *outFmtOf;
    int inWriters, outWriters, producerDone, aborted, dropping, inside;
} task;

static int g_env = 1;

static void rinit(ring *r, int cap) { r->v = calloc(cap, sizeof(int)); r->cap = cap; r->head = r->n = 0; }
static void rpush(ring *r, int id) { if (r->n < r->cap) r->v[(r->head + r->n++) % r->cap] = id; }
static int rpop(ring *r) { int id = r->v[r->head]; r->head = (r->head + 1) % r->cap; r->n--; return id; }

/* ---------- HDMD columns and layout ---------- */

/* Value of <tag> inside [p, end), or NULL. */
static const char *tagval(const char *p, const char *end, const char *tag) {
    char open[32];
    snprintf(open, sizeof open, "<%s>", tag);
    const char *s = strstr(p, open);
    return (s && s < end) ? s + strlen(open) : NULL;
}

static long tagnum(const char *p, const char *end, const char *tag, long dflt) {
    const char *v = tagval(p, end, tag);
    return v ? strtol(v, NULL, 10) : dflt;
}

static int typeis(const char *v, const char *name) {
    while (*v == ' ' || *v == '\n' || *v == '\t' || *v == '\r') v++;
    size_t n = strlen(name);
    return strncasecmp(v, name, n) == 0 && (v[n] == '<' || v[n] == ' ');
}

/* Bytes a column value takes in a native row: text and binary their length, numbers and dates
 * at least 8, timestamps 16, decimals 24 (19 are written). */
static long slot(const char *col, const char *end) {
    static const char *fixed[] = {"DECIMAL", "NUMERIC", "TIMESTAMP", "BIGINT", "INT", "SMALLINT", "TINYINT",
                                  "DOUBLE", "FLOAT", "REAL", "DATE", "TIME", "BOOLEAN", NULL};
    const char *t = tagval(col, end, "type");
    long c = tagnum(col, end, "charlength", 0), b = tagnum(col, end, "bytelength", 0);
    for (int k = 0; t && fixed[k]; k++)
        if (typeis(t, fixed[k])) {
            long min = k < 2 ? 24 : k == 2 ? 16 : 8;
            return b > min ? b : min;
        }
    long m = c > b ? c : b;
    return m > 0 ? m : 1;
}

/* Next "<column>" (not "<columns>") at or after p, or NULL. */
static const char *nextcol(const char *p) {
    while ((p = strstr(p, "<column")) && p[7] != '>' && p[7] != ' ') p += 7;
    return p;
}

static void append(task *t, size_t *cap, const char *s, size_t n) {
    if (t->xmlLen + n > *cap) { *cap = (t->xmlLen + n) * 2; t->xml = realloc(t->xml, *cap); }
    memcpy(t->xml + t->xmlLen, s, n);
    t->xmlLen += n;
}

/* Reads the columns of the input HDMD. When every column carries offset, indOffset and
 * indLength, that layout is kept and the output HDMD is the input HDMD. Otherwise each column
 * gets a 4-byte indicator and an 8-aligned value slot, written into the output HDMD. */
static void layout(task *t, const char *in, size_t len) {
    const char *p, *e;
    int n = 0, given = 1;
    for (p = nextcol(in); p && (e = strstr(p, "</column>")); p = nextcol(e)) {
        n++;
        if (!tagval(p, e, "offset") || !tagval(p, e, "indOffset") || !tagval(p, e, "indLength")) given = 0;
    }
    t->ncols = n;
    t->grp = calloc(4 * (size_t)n + 1, sizeof(jlong));
    size_t cap = len + 96 * (size_t)n + 1;
    t->xml = malloc(cap);
    t->xmlLen = 0;
    long pos = 0, end = 0;
    const char *from = in;
    int i = 0;
    for (p = nextcol(in); p && (e = strstr(p, "</column>")); p = nextcol(e), i++) {
        long off, ioff, ilen, s = slot(p, e);
        if (given) {
            off = tagnum(p, e, "offset", 0); ioff = tagnum(p, e, "indOffset", 0); ilen = tagnum(p, e, "indLength", 4);
        } else {
            ioff = (pos + 3) & ~3L; ilen = 4; off = (ioff + 4 + 7) & ~7L; pos = off + s;
            /* copy the column without any offset elements, then add the computed ones */
            while (from < e) {
                const char *q = strchr(from, '<');
                if (!q || q >= e) q = e;
                append(t, &cap, from, q - from);
                from = q;
                if (from < e) {
                    const char *names[] = {"<offset>", "<indOffset>", "<indLength>"}, *close = NULL;
                    for (int k = 0; k < 3 && !close; k++)
                        if (!strncmp(from, names[k], strlen(names[k]))) close = strstr(from, k == 0 ? "</offset>" : k == 1 ? "</indOffset>" : "</indLength>");
                    const char *gt = close ? strchr(close, '>') : strchr(from, '>');
                    if (!close) append(t, &cap, from, gt + 1 - from);
                    from = gt + 1;
                }
            }
            char buf[96];
            int k = snprintf(buf, sizeof buf, "<offset>%ld</offset><indOffset>%ld</indOffset><indLength>%ld</indLength>", off, ioff, ilen);
            append(t, &cap, buf, k);
        }
        t->grp[4 * i] = i + 1; t->grp[4 * i + 1] = off; t->grp[4 * i + 2] = ioff; t->grp[4 * i + 3] = ilen;
        if (off + s > end) end = off + s;
        if (ioff + ilen > end) end = ioff + ilen;
    }
    append(t, &cap, from, in + len - from);
    end = (end + 7) & ~7L;
    t->recLen = end > 8 ? end : 8;
}

/* ---------- task life cycle ---------- */

static void resetInput(task *t) {
    t->inFilled.n = t->inEmpty.n = 0;
    t->inWriters = t->inThreads;
    t->producerDone = t->aborted = t->dropping = 0;
}

static void resetOutput(task *t) {
    t->outEmpty.n = t->outFilled.n = 0;
    memset(t->outRealloc, 0, t->nOut * sizeof(jlong));
    t->outWriters = t->outThreads;
    t->producerDone = t->aborted = 0;
}

JFN(jlong, embeddedBootstrap)(JNIEnv *env, jobject self, jstring parms, jlong maxMemory) {
    return (jlong)(intptr_t)&g_env;
}

JFN(jlong, createTaskEnvironment)(JNIEnv *env, jobject self, jlong envh, jshortArray sa, jintArray ia,
                                  jlongArray la, jbooleanArray ba, jcharArray ca, jobjectArray strs) {
    jshort s[4] = {0};
    jint a[13] = {0};
    jlong l[10] = {0};
    (*env)->GetShortArrayRegion(env, sa, 0, 4, s);
    (*env)->GetIntArrayRegion(env, ia, 0, 13, a);
    (*env)->GetLongArrayRegion(env, la, 0, 10, l);
    task *t = calloc(1, sizeof(task));
    if (!t) return -1;
    pthread_mutex_init(&t->mu, NULL);
    pthread_cond_init(&t->cv, NULL);
    t->grid = s[0]; t->outFmt = s[3];
    t->nIn = a[0] > 0 ? a[0] : 1; t->nOut = a[1] > 0 ? a[1] : 1;
    t->inThreads = a[2]; t->outThreads = a[3];
    t->fetch = a[8] > 0 ? (a[8] < 100000 ? a[8] : 100000) : 1024;
    rinit(&t->inFilled, t->nIn); rinit(&t->inEmpty, t->nIn);
    rinit(&t->outEmpty, t->nOut); rinit(&t->outFilled, t->nOut);
    t->inAddr = calloc(t->nIn, sizeof(jlong)); t->inLen = calloc(t->nIn, sizeof(jlong));
    t->inCap = calloc(t->nIn, sizeof(jlong)); t->inRows = calloc(t->nIn, sizeof(jint));
    t->inFlags = calloc(t->nIn, sizeof(jint));
    t->outAddr = calloc(t->nOut, sizeof(jlong)); t->outCap = calloc(t->nOut, sizeof(jlong));
    t->outLen = calloc(t->nOut, sizeof(jlong)); t->outRealloc = calloc(t->nOut, sizeof(jlong));
    t->outRows = calloc(t->nOut, sizeof(jint)); t->outFmtOf = calloc(t->nOut, sizeof(jint));
    /* the HDMD buffer is released by the caller right after this call: copy it (NUL-ended) */
    size_t hl = l[0] && l[1] > 0 ? (size_t)l[1] : 0;
    char *hdmd = malloc(hl + 1);
    if (hl) memcpy(hdmd, PTR(l[0]), hl);
    hdmd[hl] = 0;
    layout(t, hdmd, strlen(hdmd));
    free(hdmd);
    resetInput(t);
    resetOutput(t);
    return (jlong)(intptr_t)t;
}

JFN(jint, destroyTaskEnvironment)(JNIEnv *env, jobject self, jlong taskh) {
    task *t = TASK(taskh);
    pthread_mutex_lock(&t->mu);
    t->aborted = 1;
    pthread_cond_broadcast(&t->cv);
    while (t->inside > 0) pthread_cond_wait(&t->cv, &t->mu);
    free(t->xml); t->xml = NULL; t->xmlLen = 0;
    pthread_mutex_unlock(&t->mu);
    return 0;   /* the task struct itself stays, so a late call on the handle finds it aborted */
}

JFN(jboolean, destroyCoreEnvironment)(JNIEnv *env, jobject self, jlong envh) { return JNI_TRUE; }
JFN(jboolean, destroyTKEnvironment)(JNIEnv *env, jobject self) { return JNI_TRUE; }
JFN(jint, tktsDriverConnect)(JNIEnv *env, jobject self, jlong taskh) { return 0; }
JFN(jint, tktsPrepare)(JNIEnv *env, jobject self, jlong taskh) { return 0; }
JFN(jint, tktsDriverDisconnect)(JNIEnv *env, jobject self, jlong taskh) { return 0; }

/* The identity program: one filled input buffer becomes one filled output buffer. */
JFN(jint, tktsExecute)(JNIEnv *env, jobject self, jlong taskh) {
    task *t = TASK(taskh);
    int rc = 0;
    pthread_mutex_lock(&t->mu);
    t->inside++;
    for (;;) {
        while (!t->inFilled.n && t->inWriters > 0 && !t->aborted) pthread_cond_wait(&t->cv, &t->mu);
        if (t->aborted) { rc = 1; break; }
        if (!t->inFilled.n) break;                      /* every writer is done: end of input */
        int b = rpop(&t->inFilled);
        jlong n = t->inLen[b];
        if (t->inFlags[b] & FLAG_USE_DIRECT_COPY) {    /* whole native rows */
            jlong rows = (jlong)t->inRows[b] * t->recLen;
            if (rows > t->inCap[b]) rows = t->inCap[b];
            if (rows > n) n = rows;
        }
        if (t->grid == 1 || t->grid == 3 || t->dropping) {   /* no Java output consumer */
            rpush(&t->inEmpty, b);
            pthread_cond_broadcast(&t->cv);
            continue;
        }
        while (!t->outEmpty.n && t->outWriters > 0 && !t->aborted) pthread_cond_wait(&t->cv, &t->mu);
        if (t->aborted) { rc = 1; break; }
        if (!t->outEmpty.n) {                           /* every consumer is gone: drain the input */
            t->dropping = 1; rc = 1;
            rpush(&t->inEmpty, b);
            pthread_cond_broadcast(&t->cv);
            continue;
        }
        int o = rpop(&t->outEmpty);
        pthread_mutex_unlock(&t->mu);
        int ok = 1;
        if (t->outCap[o] < n) {
            void *p = realloc(PTR(t->outAddr[o]), n);
            if (p) { t->outAddr[o] = (jlong)(intptr_t)p; t->outCap[o] = n; t->outRealloc[o]++; } else ok = 0;
        }
        if (ok) memcpy(PTR(t->outAddr[o]), PTR(t->inAddr[b]), n);
        pthread_mutex_lock(&t->mu);
        if (ok) {
            t->outLen[o] = n; t->outRows[o] = t->inRows[b];
            t->outFmtOf[o] = (t->inFlags[b] & FLAG_USE_DIRECT_COPY) ? 10 : t->outFmt;
            rpush(&t->outFilled, o);
        } else {
            rc = 1;
            rpush(&t->outEmpty, o);
        }
        rpush(&t->inEmpty, b);
        pthread_cond_broadcast(&t->cv);
    }
    t->producerDone = 1;
    t->inside--;
    pthread_cond_broadcast(&t->cv);
    pthread_mutex_unlock(&t->mu);
    return rc;
}

/* ---------- buffer queues ---------- */

JFN(jboolean, queueDone)(JNIEnv *env, jobject self, jlong envh, jlong queueh) { return JNI_TRUE; }
JFN(jint, getBufferFromQueue)(JNIEnv *env, jobject self, jlong envh, jlong queueh) { return -1; }
JFN(jboolean, putBufferInQueue)(JNIEnv *env, jobject self, jlong envh, jlong queueh, jlong buf, jint id,
                                jlong address, jlong length, jlong capacity, jint rows, jint flags) {
    return JNI_TRUE;
}

JFN(jint, getInEmptyBuffer)(JNIEnv *env, jobject self, jlong taskh) {
    task *t = TASK(taskh);
    int id = -1;
    pthread_mutex_lock(&t->mu);
    t->inside++;
    while (!t->inEmpty.n && !t->aborted && !t->producerDone) pthread_cond_wait(&t->cv, &t->mu);
    if (t->inEmpty.n && !t->aborted) id = rpop(&t->inEmpty);
    t->inside--;
    pthread_cond_broadcast(&t->cv);
    pthread_mutex_unlock(&t->mu);
    return id;
}

JFN(jboolean, putInFilledBuffer)(JNIEnv *env, jobject self, jlong taskh, jint id, jlong data, jlong length,
                                 jlong capacity, jint rows, jint flags) {
    task *t = TASK(taskh);
    if (id < 0 || id >= t->nIn) return JNI_FALSE;
    pthread_mutex_lock(&t->mu);
    jboolean ok = !t->aborted;
    if (ok) {
        t->inAddr[id] = data; t->inLen[id] = length; t->inCap[id] = capacity;
        t->inRows[id] = rows; t->inFlags[id] = flags;
        rpush(&t->inFilled, id);
        pthread_cond_broadcast(&t->cv);
    }
    pthread_mutex_unlock(&t->mu);
    return ok;
}

JFN(jlongArray, getOutFilledBuffer)(JNIEnv *env, jobject self, jlong taskh) {
    task *t = TASK(taskh);
    jlong rc[8] = {0, -1, -1, 0, 0, 0, 0, 0};           /* the end marker */
    pthread_mutex_lock(&t->mu);
    t->inside++;
    while (!t->outFilled.n && !t->producerDone && !t->aborted) pthread_cond_wait(&t->cv, &t->mu);
    if (t->outFilled.n && !t->aborted) {
        int o = rpop(&t->outFilled);
        jlong r[8] = {t->outAddr[o], o, t->outLen[o], t->outCap[o], t->outRows[o], t->outRealloc[o],
                      t->outFmtOf[o], t->recLen};
        memcpy(rc, r, sizeof rc);
    }
    t->inside--;
    pthread_cond_broadcast(&t->cv);
    pthread_mutex_unlock(&t->mu);
    jlongArray arr = (*env)->NewLongArray(env, 8);
    if (arr) (*env)->SetLongArrayRegion(env, arr, 0, 8, rc);
    return arr;
}

JFN(jboolean, putOutEmptyBuffer)(JNIEnv *env, jobject self, jlong taskh, jint id, jlong data, jlong length,
                                 jlong capacity, jint flags) {
    task *t = TASK(taskh);
    if (id == -1) return JNI_TRUE;
    if (id < 0 || id >= t->nOut) return JNI_FALSE;
    pthread_mutex_lock(&t->mu);
    t->outAddr[id] = data; t->outCap[id] = capacity;
    rpush(&t->outEmpty, id);
    pthread_cond_broadcast(&t->cv);
    pthread_mutex_unlock(&t->mu);
    return JNI_TRUE;
}

static jint addWriters(task *t, int *count, int n) {
    pthread_mutex_lock(&t->mu);
    jint r = (*count += n);
    pthread_cond_broadcast(&t->cv);
    pthread_mutex_unlock(&t->mu);
    return r;
}

JFN(jint, inFilledBufferIncrementWriter)(JNIEnv *env, jobject self, jlong taskh, jint n) {
    return addWriters(TASK(taskh), &TASK(taskh)->inWriters, n);
}
JFN(jint, outEmptyBufferIncrementWriter)(JNIEnv *env, jobject self, jlong taskh, jint n) {
    return addWriters(TASK(taskh), &TASK(taskh)->outWriters, n);
}
/* No native reader or writer threads here: nothing to count. */
JFN(jint, inEmptyBufferIncrementWriter)(JNIEnv *env, jobject self, jlong taskh, jint n) { return n; }
JFN(jint, outFilledBufferIncrementWriter)(JNIEnv *env, jobject self, jlong taskh, jint n) { return n; }
JFN(jint, inFilledBufferWriterDone)(JNIEnv *env, jobject self, jlong taskh) {
    return addWriters(TASK(taskh), &TASK(taskh)->inWriters, -1);
}
JFN(jint, outEmptyBufferWriterDone)(JNIEnv *env, jobject self, jlong taskh) {
    return addWriters(TASK(taskh), &TASK(taskh)->outWriters, -1);
}

JFN(jint, initializeInputQueueWriters)(JNIEnv *env, jobject self, jlong taskh) {
    task *t = TASK(taskh);
    pthread_mutex_lock(&t->mu);
    resetInput(t);
    pthread_mutex_unlock(&t->mu);
    return 0;
}

JFN(jint, initializeOutputQueueWriters)(JNIEnv *env, jobject self, jlong taskh) {
    task *t = TASK(taskh);
    pthread_mutex_lock(&t->mu);
    resetOutput(t);
    pthread_mutex_unlock(&t->mu);
    return 0;
}

/* Drops (does not free) the empty output buffers still held: Java frees them. */
JFN(jint, flushOutEmptyBuffer)(JNIEnv *env, jobject self, jlong taskh) {
    task *t = TASK(taskh);
    pthread_mutex_lock(&t->mu);
    jint n = t->outEmpty.n;
    t->outEmpty.n = 0;
    pthread_mutex_unlock(&t->mu);
    return n;
}

/* ---------- metadata, counts, memory ---------- */

JFN(jbyteArray, getOutputMetaData)(JNIEnv *env, jobject self, jlong taskh) {
    task *t = TASK(taskh);
    if (!t->xml || !t->xmlLen) return NULL;
    jbyteArray arr = (*env)->NewByteArray(env, (jsize)t->xmlLen);
    if (arr) (*env)->SetByteArrayRegion(env, arr, 0, (jsize)t->xmlLen, (const jbyte *)t->xml);
    return arr;
}

JFN(jlongArray, getHdmdColumnsOffset)(JNIEnv *env, jobject self, jlong taskh) {
    task *t = TASK(taskh);
    jsize n = 4 * t->ncols + 1;
    t->grp[n - 1] = t->recLen;
    jlongArray arr = (*env)->NewLongArray(env, n);
    if (arr) (*env)->SetLongArrayRegion(env, arr, 0, n, t->grp);
    return arr;
}

JFN(jint, getTruncations)(JNIEnv *env, jobject self, jlong taskh) { return 0; }
JFN(jint, getTrancodeErrors)(JNIEnv *env, jobject self, jlong taskh) { return 0; }
JFN(jint, getFetchSize)(JNIEnv *env, jobject self, jlong taskh) { return TASK(taskh)->fetch; }

JFN(jlong, tkmAlloc)(JNIEnv *env, jobject self, jlong envh, jlong size) {
    return (jlong)(intptr_t)malloc(size > 0 ? (size_t)size : 1);
}
JFN(void, tkmRelease)(JNIEnv *env, jobject self, jlong envh, jlong address) { free(PTR(address)); }
JFN(jlong, tkmRealloc)(JNIEnv *env, jobject self, jlong envh, jlong address, jlong size) {
    return (jlong)(intptr_t)realloc(PTR(address), size > 0 ? (size_t)size : 1);
}

/* Hands back what it is given: the stand-in decodes nothing. */
JFN(jstring, decodePassword)(JNIEnv *env, jobject self, jlong envh, jstring s) { return s; }

JFN(jboolean, setEnv)(JNIEnv *env, jobject self, jstring name, jstring value) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    const char *v = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    int rc = setenv(n, v ? v : "", 1);
    (*env)->ReleaseStringUTFChars(env, name, n);
    if (v) (*env)->ReleaseStringUTFChars(env, value, v);
    return rc == 0;
}
