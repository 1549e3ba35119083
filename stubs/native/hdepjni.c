/*
 * Stand-in for the proprietary native engine library (libhdepjni) that
 * com.ralnoro.hadoop.ep.EPNativeInterface loads through JNI. The real library runs DS2 programs
 * over rows; this one runs an identity program: every input row goes out with the same values, in
 * the record format the task asks for (DELIMITED, FIXED or NATIVE), and the output metadata is the
 * input HDMD with the column layout and that record format written in. Input rows are read as
 * NATIVE rows (buffers flagged for direct copy), FIXED records or delimited lines, as the input
 * HDMD says; when the input and output formats agree (FIXED: in one layout), or either is
 * another format (JSON, XML, ...), the buffer is copied unchanged. A DS2 program with no SET statement reads no input: its
 * task ends at once with no rows. In grid output mode the rows would come from the grid,
 * which is not here: the task ends with no rows and leaves its counters file (all zero) in the
 * Embedded Process temporary folder.
 *
 * Memory is plain malloc/realloc/free. Each task keeps four queues of buffer ids: input filled
 * (Java puts, the executor takes), input empty (the executor returns, Java gets), output empty
 * (Java puts, the executor takes) and output filled (the executor puts, Java gets), with the
 * writer counts that end the input and the output.
 */
#include <errno.h>
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>

#define JFN(ret, name) JNIEXPORT ret JNICALL Java_com_ralnoro_hadoop_ep_EPNativeInterface_##name
#define TASK(h) ((task *)(intptr_t)(h))
#define PTR(a) ((void *)(intptr_t)(a))
#define FLAG_USE_DIRECT_COPY 0x10
#define FMT_DELIMITED 1
#define FMT_FIXED 2
#define FMT_NATIVE 10

/* Column kinds, from the HDMD <type> */
enum { C_TEXT, C_BINARY, C_INT, C_FLOAT, C_DECIMAL, C_DATE, C_TIME, C_TIMESTAMP };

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
    jlong *fgrp, fixLen; /* FIXED input records: the input HDMD's layout (as grp) and record length */
    int *kind, *size;   /* per column: kind (C_*), bytes of its value in a native row */
    int inFmt;          /* the input HDMD's record format: FMT_DELIMITED, FMT_FIXED or 0 (another) */
    char inSep, inQual, outSep, outQual;
    char *rowBuf;       /* unquoted text of the row being read */
    size_t rowCap;
    char *work;         /* the converted rows of one buffer */
    size_t workCap;
    char *counters;     /* grid output mode: the counters file to leave */
    ring inFilled, inEmpty, outEmpty, outFilled;
    jlong *inAddr, *inLen, *inCap; jint *inRows, *inFlags;
    jlong *outAddr, *outCap, *outLen, *outRealloc; jint *outRows, *outFmtOf;
    int inWriters, outWriters, producerDone, aborted, dropping, inside;
    int noInput;        /* the DS2 program has no SET statement: it reads no input */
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
 * at least 8, timestamps 16, decimals 24 (19 are written). Also gives the column's kind and the
 * bytes its value is written with. */
static long slot(const char *col, const char *end, int *kind, int *size) {
    static const char *names[] = {"DECIMAL", "NUMERIC", "TIMESTAMP", "BIGINT", "INT", "INTEGER", "SMALLINT",
                                  "TINYINT", "DOUBLE", "FLOAT", "REAL", "DATE", "TIME", "BOOLEAN", "BINARY", NULL};
    static const int kinds[] = {C_DECIMAL, C_DECIMAL, C_TIMESTAMP, C_INT, C_INT, C_INT, C_INT,
                                C_INT, C_FLOAT, C_FLOAT, C_FLOAT, C_DATE, C_TIME, C_INT, C_BINARY};
    static const int sizes[] = {19, 19, 8, 8, 4, 4, 2, 1, 8, 4, 4, 8, 8, 1, 0};
    const char *t = tagval(col, end, "type");
    long c = tagnum(col, end, "charlength", 0), b = tagnum(col, end, "bytelength", 0);
    long m = c > b ? c : b;
    *kind = C_TEXT;
    for (int k = 0; t && names[k]; k++)
        if (typeis(t, names[k])) {
            *kind = kinds[k];
            *size = sizes[k];
            if (k < 14) {
                long min = k < 2 ? 24 : k == 2 ? 16 : 8;
                return b > min ? b : min;
            }
            break;
        }
    *size = (int)(m > 0 ? m : 1);
    return m > 0 ? m : 1;
}

/* Next "<column>" (not "<columns>") at or after p, or NULL. */
static const char *nextcol(const char *p) {
    while ((p = strstr(p, "<column")) && p[7] != '>' && p[7] != ' ') p += 7;
    return p;
}

/* The character of <name>c</name> or <name ctrl="n"/> in [p, end), or dflt. */
static char sepchar(const char *p, const char *end, const char *name, char dflt) {
    char open[32];
    snprintf(open, sizeof open, "<%s", name);
    const char *s = strstr(p, open);
    if (!s || s >= end) return dflt;
    s += strlen(open);
    const char *gt = strchr(s, '>'), *c = strstr(s, "ctrl=");
    if (c && c < gt) return (char)strtol(c + 6, NULL, 10);
    if (!gt || gt[-1] == '/' || gt[1] == '<') return dflt;
    s = gt + 1;
    if (*s != '&') return *s;
    if (!strncmp(s, "&amp;", 5)) return '&';
    if (!strncmp(s, "&lt;", 4)) return '<';
    if (!strncmp(s, "&gt;", 4)) return '>';
    if (!strncmp(s, "&quot;", 6)) return '"';
    if (!strncmp(s, "&apos;", 6)) return '\'';
    if (s[1] == '#') return (char)(s[2] == 'x' ? strtol(s + 3, NULL, 16) : strtol(s + 2, NULL, 10));
    return *s;
}

static void append(task *t, size_t *cap, const char *s, size_t n) {
    if (t->xmlLen + n > *cap) { *cap = (t->xmlLen + n) * 2; t->xml = realloc(t->xml, *cap); }
    memcpy(t->xml + t->xmlLen, s, n);
    t->xmlLen += n;
}

/* Reads the columns of the input HDMD. When every column carries offset, indOffset and
 * indLength, that layout is kept and the output HDMD is the input HDMD. Otherwise each column
 * gets a 4-byte indicator and an 8-aligned value slot, written into the output HDMD. FIXED input
 * records are read at the input HDMD's offsets and record length (no indicator: the value is
 * present). */
static void layout(task *t, const char *in, size_t len) {
    const char *p, *e;
    int n = 0, given = 1;
    for (p = nextcol(in); p && (e = strstr(p, "</column>")); p = nextcol(e)) {
        n++;
        if (!tagval(p, e, "offset") || !tagval(p, e, "indOffset") || !tagval(p, e, "indLength")) given = 0;
    }
    t->ncols = n;
    t->grp = calloc(4 * (size_t)n + 1, sizeof(jlong));
    t->fgrp = calloc(4 * (size_t)n + 1, sizeof(jlong));
    t->kind = calloc((size_t)n + 1, sizeof(int));
    t->size = calloc((size_t)n + 1, sizeof(int));
    size_t cap = len + 128 * (size_t)n + 1;
    t->xml = malloc(cap);
    t->xmlLen = 0;
    long pos = 0, end = 0;
    const char *from = in;
    int i = 0;
    for (p = nextcol(in); p && (e = strstr(p, "</column>")); p = nextcol(e), i++) {
        long off, ioff, ilen, s = slot(p, e, &t->kind[i], &t->size[i]);
        if (given) {
            off = tagnum(p, e, "offset", 0); ioff = tagnum(p, e, "indOffset", 0); ilen = tagnum(p, e, "indLength", 4);
            if (t->size[i] > s) t->size[i] = (int)s;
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
            char buf[128];
            int k = snprintf(buf, sizeof buf, "<offset>%ld</offset><indOffset>%ld</indOffset><indLength>%ld</indLength>", off, ioff, ilen);
            /* a number or date with no byte length: the bytes its value takes */
            if (t->kind[i] != C_TEXT && t->kind[i] != C_BINARY && !tagval(p, e, "bytelength"))
                k += snprintf(buf + k, sizeof buf - k, "<bytelength>%d</bytelength>", t->size[i]);
            append(t, &cap, buf, k);
        }
        t->grp[4 * i] = i + 1; t->grp[4 * i + 1] = off; t->grp[4 * i + 2] = ioff; t->grp[4 * i + 3] = ilen;
        long fo = tagnum(p, e, "offset", -1);   /* a column with no offset: the layout computed here */
        t->fgrp[4 * i] = i + 1; t->fgrp[4 * i + 1] = fo < 0 ? off : fo;
        t->fgrp[4 * i + 2] = tagnum(p, e, "indOffset", fo < 0 ? ioff : 0); t->fgrp[4 * i + 3] = tagnum(p, e, "indLength", fo < 0 ? ilen : 0);
        if (off + s > end) end = off + s;
        if (ioff + ilen > end) end = ioff + ilen;
    }
    append(t, &cap, from, in + len - from);
    end = (end + 7) & ~7L;
    t->recLen = end > 8 ? end : 8;
    /* the record format and delimiters of the input, from the elements ahead of the columns */
    const char *hend = strstr(in, "<columns");
    if (!hend) hend = in + len;
    const char *ft = tagval(in, hend, "fileType"), *rf = tagval(in, hend, "recfm");
    int fixed = rf && typeis(rf, "FIXED");
    if (ft && !typeis(ft, "DELIMITED") && !typeis(ft, "BINARY") && !typeis(ft, "FIXED")) t->inFmt = 0;
    else if (fixed) t->inFmt = FMT_FIXED;
    else t->inFmt = ft && !typeis(ft, "DELIMITED") ? 0 : FMT_DELIMITED;
    if (given && tagnum(in, hend, "reclen", 0) > t->recLen) t->recLen = tagnum(in, hend, "reclen", 0);
    t->fixLen = tagnum(in, hend, "reclen", t->recLen);
    t->inSep = sepchar(in, hend, "fieldsep", ',');
    t->inQual = sepchar(in, hend, "textqual", 0);
}

/* Replaces the header element <name ...>...</name> (or <name .../>) of the output HDMD with
 * elem, or adds elem after the <hdmd> start tag. */
static void setelem(task *t, const char *name, const char *elem) {
    char *x = t->xml = realloc(t->xml, t->xmlLen + 1), *hend, *p = x, *q = NULL;
    size_t n = strlen(name), el = strlen(elem);
    x[t->xmlLen] = 0;
    hend = strstr(x, "<columns");
    if (!hend) hend = x + t->xmlLen;
    while ((p = strchr(p, '<')) && p < hend) {
        if (!strncmp(p + 1, name, n) && strchr(" />", p[n + 1])) break;
        p++;
    }
    if (p && p < hend) {
        char *gt = strchr(p, '>');
        if (gt[-1] == '/') q = gt + 1;
        else {
            char close[40];
            snprintf(close, sizeof close, "</%s>", name);
            q = strstr(gt, close);
            q = q ? q + strlen(close) : gt + 1;
        }
    } else {
        p = strstr(x, "<hdmd");
        p = p ? strchr(p, '>') + 1 : x;
        q = p;
    }
    size_t at = p - x, cut = q - p, rest = t->xmlLen - at - cut;
    x = realloc(x, t->xmlLen + el + 1);
    memmove(x + at + el, x + at + cut, rest);
    memcpy(x + at, elem, el);
    t->xmlLen = t->xmlLen - cut + el;
    x[t->xmlLen] = 0;
    t->xml = x;
}

static void setsep(task *t, const char *name, char c) {
    char e[64];
    if ((unsigned char)c < 32) snprintf(e, sizeof e, "<%s ctrl=\"%d\"/>", name, c);
    else snprintf(e, sizeof e, "<%s>%s</%s>", name, c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : (char[]){c, 0}, name);
    setelem(t, name, e);
}

/* The output HDMD says the record format the rows go out in (and for DELIMITED and FIXED the file
 * type, whatever the input's): for FIXED and NATIVE the record length, for DELIMITED the delimiter
 * and text qualifier. */
static void outhdmd(task *t) {
    char e[64];
    if (t->outFmt == FMT_DELIMITED || t->outFmt == FMT_FIXED)
        setelem(t, "fileType", t->outFmt == FMT_FIXED ? "<fileType>FIXED</fileType>" : "<fileType>DELIMITED</fileType>");
    if (t->outFmt == FMT_DELIMITED) {
        setelem(t, "recfm", "<recfm>DELIMITED</recfm>");
        setelem(t, "reclen", "");
        setsep(t, "fieldsep", t->outSep);
        if (t->outQual) setsep(t, "textqual", t->outQual);
    } else if (t->outFmt == FMT_FIXED || t->outFmt == FMT_NATIVE) {
        setelem(t, "recfm", t->outFmt == FMT_FIXED ? "<recfm>FIXED</recfm>" : "<recfm>NATIVE</recfm>");
        snprintf(e, sizeof e, "<reclen>%ld</reclen>", (long)t->recLen);
        setelem(t, "reclen", e);
    }
}

/* ---------- rows: reading and writing the record formats ---------- */

enum { V_NULL, V_TEXT, V_DBL, V_INT };
typedef struct { int v; const char *s; size_t n; double d; long long i; char buf[48]; } val;

/* Days from 1970-01-01 of a civil date, and back (proleptic Gregorian). */
static long daysfrom(long y, long m, long d) {
    y -= m <= 2;
    long era = (y >= 0 ? y : y - 399) / 400, yoe = y - era * 400;
    long doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1, doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
    return era * 146097 + doe - 719468;
}

static void civil(long z, long *y, long *m, long *d) {
    z += 719468;
    long era = (z >= 0 ? z : z - 146096) / 146097, doe = z - era * 146097;
    long yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365, doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
    long mp = (5 * doy + 2) / 153;
    *d = doy - (153 * mp + 2) / 5 + 1;
    *m = mp + (mp < 10 ? 3 : -9);
    *y = yoe + era * 400 + (*m <= 2);
}

#define SAS_EPOCH 3653   /* days from 1960-01-01 to 1970-01-01 */

static double flr(double x) { double r = (double)(long long)x; return r > x ? r - 1 : r; }

/* A value as text, in buf when it must be formatted. */
static const char *astext(const val *x, int kind, char *buf, size_t *n) {
    if (x->v == V_TEXT) { *n = x->n; return x->s; }
    if (x->v == V_INT) { *n = snprintf(buf, 48, "%lld", x->i); return buf; }
    double v = x->d;
    if (kind == C_DATE || kind == C_TIMESTAMP) {
        double day = flr(kind == C_DATE ? v : v / 86400);
        long y, m, d;
        civil((long)day - SAS_EPOCH, &y, &m, &d);
        *n = snprintf(buf, 48, "%04ld-%02ld-%02ld", y, m, d);
        if (kind == C_DATE) return buf;
        v -= day * 86400;
        buf[(*n)++] = ' ';
    } else *n = 0;
    if (kind == C_TIME || kind == C_TIMESTAMP) {
        long sec = (long)flr(v), ms = (long)flr((v - sec) * 1000 + 0.5);
        if (ms >= 1000) { sec++; ms -= 1000; }
        *n += snprintf(buf + *n, 48 - *n, "%02ld:%02ld:%02ld", sec / 3600 % 24, sec / 60 % 60, sec % 60);
        if (ms) *n += snprintf(buf + *n, 48 - *n, ".%03ld", ms);
        return buf;
    }
    if (v > -1e15 && v < 1e15 && v == flr(v)) *n = snprintf(buf, 48, "%.0f", v);
    else {
        *n = snprintf(buf, 48, "%.15g", v);
        if (strtod(buf, NULL) != v) *n = snprintf(buf, 48, "%.17g", v);
    }
    return buf;
}

/* A value as a number (days for dates, seconds for times and timestamps); 0 if it is none. */
static int asnum(const val *x, int kind, double *d, long long *i) {
    if (x->v == V_DBL) { *d = x->d; *i = (long long)x->d; return 1; }
    if (x->v == V_INT) { *i = x->i; *d = (double)x->i; return 1; }
    char s[64], *e;
    size_t n = x->n < 63 ? x->n : 63;
    memcpy(s, x->s, n);
    s[n] = 0;
    long y, mo, dd, h = 0, mi = 0;
    double sec = 0;
    int k = 0;
    if ((kind == C_DATE || kind == C_TIMESTAMP) && sscanf(s, "%ld%*[-/]%ld%*[-/]%ld%n", &y, &mo, &dd, &k) == 3) {
        *d = daysfrom(y, mo, dd) + SAS_EPOCH;
        if (kind == C_TIMESTAMP) {
            sscanf(s + k, "%*[ T]%ld:%ld:%lf", &h, &mi, &sec);
            *d = *d * 86400 + h * 3600 + mi * 60 + sec;
        }
        *i = (long long)*d;
        return 1;
    }
    if (kind == C_TIME && sscanf(s, "%ld:%ld:%lf", &h, &mi, &sec) >= 2) {
        *d = h * 3600 + mi * 60 + sec;
        *i = (long long)*d;
        return 1;
    }
    errno = 0;
    *i = strtoll(s, &e, 10);
    if (e > s && !*e && !errno) { *d = (double)*i; return 1; }
    *d = strtod(s, &e);
    *i = (long long)*d;
    return e > s && !*e;
}

static long long getint(const char *p, int n) {
    int8_t b; int16_t h; int32_t w; int64_t l;
    switch (n) {
    case 1: memcpy(&b, p, 1); return b;
    case 2: memcpy(&h, p, 2); return h;
    case 4: memcpy(&w, p, 4); return w;
    default: memcpy(&l, p, 8); return l;
    }
}

static void putint(char *p, int n, long long v) {
    int8_t b = (int8_t)v; int16_t h = (int16_t)v; int32_t w = (int32_t)v; int64_t l = v;
    memcpy(p, n == 1 ? (void *)&b : n == 2 ? (void *)&h : n == 4 ? (void *)&w : (void *)&l, n);
}

/* Reads the row at r as NativeBufferSerDe writes it, in layout g: each value at its offset, its
 * indicator the byte count or -1 for NULL (no indicator: the value is present); dates, times and
 * timestamps as 1960-based doubles or, with an indicator of 4, 3 or 11, as the year/month/day and
 * hour/minute/second fields. */
static void readnative(task *t, const jlong *g, const char *r, val *v) {
    for (int c = 0; c < t->ncols; c++) {
        const char *p = r + g[4 * c + 1];
        int il = (int)g[4 * c + 3], sz = t->size[c];
        long long ind = il == 1 || il == 2 || il == 4 ? getint(r + g[4 * c + 2], il) : sz;
        val *x = &v[c];
        x->v = ind < 0 ? V_NULL : V_DBL;
        if (ind < 0) continue;
        switch (t->kind[c]) {
        case C_TEXT: case C_BINARY:
            x->v = V_TEXT; x->s = p; x->n = ind < sz ? (size_t)ind : (size_t)sz;
            break;
        case C_INT:
            x->v = V_INT; x->i = getint(p, ind == 1 || ind == 2 || ind == 4 || ind == 8 ? (int)ind : sz);
            break;
        case C_FLOAT:
            if (ind == 4 || (ind != 8 && sz == 4)) { float f; memcpy(&f, p, 4); x->d = f; } else memcpy(&x->d, p, 8);
            break;
        case C_DECIMAL: {
            uint64_t m = 0;
            const unsigned char *u = (const unsigned char *)p;
            int scale = (signed char)u[1], hi = 0, k;
            for (k = 15; k >= 8; k--) hi |= u[3 + k];
            for (k = 7; k >= 0; k--) m = m << 8 | u[3 + k];
            if (hi) {
                x->d = 0;
                for (k = 15; k >= 0; k--) x->d = x->d * 256 + u[3 + k];
                for (k = 0; k < scale; k++) x->d /= 10;
                if (!u[2]) x->d = -x->d;
                break;
            }
            char dg[32];
            int n = snprintf(dg, sizeof dg, "%llu", (unsigned long long)m), o = 0;
            if (!u[2]) x->buf[o++] = '-';
            if (scale > 0 && scale < 30) {
                if (n <= scale) { o += sprintf(x->buf + o, "0."); while (n < scale--) x->buf[o++] = '0'; sprintf(x->buf + o, "%s", dg); }
                else sprintf(x->buf + o, "%.*s.%s", n - scale, dg, dg + n - scale);
            } else sprintf(x->buf + o, "%s", dg);
            x->v = V_TEXT; x->s = x->buf; x->n = strlen(x->buf);
            break;
        }
        case C_DATE:
            if (ind == 4) x->d = daysfrom(getint(p, 2), (unsigned char)p[2], (unsigned char)p[3]) + SAS_EPOCH;
            else memcpy(&x->d, p, 8);
            break;
        case C_TIME:
            if (ind == 3) x->d = p[0] * 3600 + p[1] * 60 + p[2];
            else memcpy(&x->d, p, 8);
            break;
        case C_TIMESTAMP:
            if (ind == 11) {
                x->d = (daysfrom(getint(p, 2), (unsigned char)p[2], (unsigned char)p[3]) + SAS_EPOCH) * 86400.0
                       + p[4] * 3600 + p[5] * 60 + p[6] + getint(p + 7, 4) / 1e9;
            } else memcpy(&x->d, p, 8);
            break;
        }
    }
}

/* Writes a row at r in the same layout (r holds recLen bytes). A value that does not read as its
 * column's type is written as NULL. */
static void writenative(task *t, char *r, const val *v) {
    memset(r, 0, t->recLen);
    for (int c = 0; c < t->ncols; c++) {
        char *p = r + t->grp[4 * c + 1], buf[48];
        int il = (int)t->grp[4 * c + 3], sz = t->size[c], k = t->kind[c];
        long long ind = sz, i;
        double d;
        size_t n;
        if (v[c].v == V_NULL) ind = -1;
        else if (k == C_TEXT || k == C_BINARY) {
            const char *s = astext(&v[c], k, buf, &n);
            ind = n < (size_t)sz ? (long long)n : sz;
            memcpy(p, s, ind);
            if (k == C_TEXT) memset(p + ind, ' ', sz - ind);
        } else if (k == C_DECIMAL) {
            const char *s = astext(&v[c], k, buf, &n);
            uint64_t m = 0;
            int scale = 0, dot = 0, neg = 0, digits = 0;
            for (size_t j = 0; j < n; j++) {
                if (s[j] == '-') neg = 1;
                else if (s[j] == '.') dot = 1;
                else if (s[j] >= '0' && s[j] <= '9' && digits < 19) { m = m * 10 + (s[j] - '0'); scale += dot; digits += m > 0; }
            }
            if (!asnum(&v[c], k, &d, &i)) ind = -1;
            else {
                p[0] = (char)(m ? digits : 1); p[1] = (char)scale; p[2] = neg ? 0 : 1;
                for (int j = 0; j < 8; j++) p[3 + j] = (char)(m >> (8 * j));
                ind = 16;
            }
        } else if (!asnum(&v[c], k, &d, &i)) ind = -1;
        else if (k == C_INT) putint(p, sz, i);
        else if (sz == 4) { float f = (float)d; memcpy(p, &f, 4); }
        else memcpy(p, &d, 8);
        if (il == 1 || il == 2 || il == 4) putint(r + t->grp[4 * c + 2], il, ind);
    }
}

/* Reads the delimited line [p, e) into v: fields split on the input delimiter, a field that starts
 * with the text qualifier runs to the closing one (a doubled qualifier stands for itself), and an
 * empty field is NULL. */
static void readtext(task *t, const char *p, const char *e, val *v) {
    if ((size_t)(e - p) + 1 > t->rowCap) { t->rowCap = (e - p) * 2 + 64; t->rowBuf = realloc(t->rowBuf, t->rowCap); }
    char *o = t->rowBuf;
    for (int c = 0; c < t->ncols; c++) {
        val *x = &v[c];
        x->v = V_NULL;
        if (p > e || (c > 0 && p == e)) continue;
        x->s = o;
        if (t->inQual && p < e && *p == t->inQual) {
            for (p++; p < e; p++) {
                if (*p == t->inQual) { if (p + 1 < e && p[1] == t->inQual) p++; else { p++; break; } }
                *o++ = *p;
            }
            while (p < e && *p != t->inSep) p++;
        } else
            while (p < e && *p != t->inSep) *o++ = *p++;
        x->n = o - x->s;
        if (x->n) x->v = V_TEXT;
        p++;
    }
}

static void grow(task *t, size_t n) {
    if (n > t->workCap) { t->workCap = n * 2; t->work = realloc(t->work, t->workCap); }
}

/* Appends the row as a delimited line to the work buffer at *len. */
static void writetext(task *t, size_t *len, const val *v) {
    char sep = t->outSep, q = t->outQual, buf[48];
    for (int c = 0; c < t->ncols; c++) {
        size_t n = 0;
        const char *s = v[c].v == V_NULL ? "" : astext(&v[c], t->kind[c], buf, &n);
        if (t->kind[c] == C_TEXT && v[c].v == V_TEXT) while (n && s[n - 1] == ' ') n--;
        int quote = q && (memchr(s, sep, n) || memchr(s, q, n) || memchr(s, '\n', n) || memchr(s, '\r', n));
        grow(t, *len + 2 * n + 4);
        char *o = t->work + *len;
        if (c) *o++ = sep;
        if (quote) *o++ = q;
        for (size_t j = 0; j < n; j++) {
            if (quote && s[j] == q) *o++ = q;
            *o++ = s[j];
        }
        if (quote) *o++ = q;
        *len = o - t->work;
    }
    grow(t, *len + 1);
    t->work[(*len)++] = '\n';
}

/* Converts the rows of an input buffer of format in into the work buffer, in the task's output
 * format. Returns the length; *rows gets the row count. */
static size_t convert(task *t, int in, const char *p, jlong len, jint *rows) {
    val *v = calloc((size_t)t->ncols + 1, sizeof(val));
    size_t out = 0;
    jlong step = in == FMT_FIXED ? t->fixLen : t->recLen;
    jint n = 0, max = in == FMT_NATIVE ? *rows : (jint)(len / step);
    const char *e = p + len;
    for (;;) {
        if (in == FMT_DELIMITED) {
            if (p >= e) break;
            const char *eol = p;
            while (eol < e && *eol != '\n' && *eol != '\r') eol++;
            readtext(t, p, eol, v);
            p = eol < e && *eol == '\r' && eol + 1 < e && eol[1] == '\n' ? eol + 2 : eol + 1;
        } else {
            if (n >= max) break;
            readnative(t, in == FMT_FIXED ? t->fgrp : t->grp, p + (size_t)n * step, v);
        }
        if (t->outFmt == FMT_DELIMITED) writetext(t, &out, v);
        else {
            grow(t, out + t->recLen);
            writenative(t, t->work + out, v);
            out += t->recLen;
        }
        n++;
    }
    free(v);
    *rows = n;
    return out;
}

/* ---------- grid output mode: the counters file ---------- */

/* Where OutputCommitterHelper looks for the engine's counters: the task configuration's
 * Embedded Process temporary folder (sas.ep.tempdir, /tmp by default), on the local file system. */
static char *countersFile(JNIEnv *env, jobjectArray strs, void *t) {
    const char *dir = "/tmp";
    jstring d = NULL;
    jclass c = (*env)->FindClass(env, "com/ralnoro/hadoop/ep/HadoopConfigCache");
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "getHadoopConf", "()Lorg/apache/hadoop/conf/Configuration;") : NULL;
    jobject conf = m ? (*env)->CallStaticObjectMethod(env, c, m) : NULL;
    if (conf) {
        jmethodID get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, conf), "get",
                                            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
        if (get) d = (*env)->CallObjectMethod(env, conf, get, (*env)->NewStringUTF(env, "sas.ep.tempdir"),
                                              (*env)->NewStringUTF(env, "/tmp"));
    }
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); d = NULL; }
    const char *s = d ? (*env)->GetStringUTFChars(env, d, NULL) : NULL;
    if (s) dir = s;
    if (!strncmp(dir, "file:", 5)) { dir += 5; while (dir[0] == '/' && dir[1] == '/') dir++; }
    jstring job = strs && (*env)->GetArrayLength(env, strs) > 0 ? (*env)->GetObjectArrayElement(env, strs, 0) : NULL;
    const char *j = job ? (*env)->GetStringUTFChars(env, job, NULL) : NULL;
    char *f = NULL;
    if (!strstr(dir, "://")) {
        size_t n = strlen(dir) + (j ? strlen(j) : 0) + 80;
        f = malloc(n);
        snprintf(f, n, "%s/%s-%lx.epcontext.~0-0-0-0-0-0-0~", dir, j ? j : "task", (unsigned long)(uintptr_t)t);
    }
    if (j) (*env)->ReleaseStringUTFChars(env, job, j);
    if (s) (*env)->ReleaseStringUTFChars(env, d, s);
    return f;
}

static void writeCounters(const char *f) {
    char *p = strdup(f);
    for (char *q = strchr(p + 1, '/'); q; q = strchr(q + 1, '/')) {
        *q = 0;
        mkdir(p, 0777);
        *q = '/';
    }
    FILE *o = fopen(p, "w");
    if (o) fclose(o);
    free(p);
}

/* ---------- task life cycle ---------- */

/* Whether the DS2 text [p, p+n) has a SET statement (the word "set" outside comments and quoted
 * text). A program with none makes its own rows and reads no input (the Spark parallelize
 * functions run such programs and open no input channel): its input has ended from the start. */
static int readsinput(const char *p, size_t n) {
    const char *e = p + n;
    int prev = 0;
    if (!p || !n) return 1;
    while (p < e) {
        if (*p == '/' && p + 1 < e && p[1] == '*') {
            for (p += 2; p + 1 < e && !(*p == '*' && p[1] == '/'); p++) ;
            p += 2; prev = 0; continue;
        }
        if (*p == '\'' || *p == '"') {
            char q = *p++;
            while (p < e && *p != q) p++;
            p++; prev = 0; continue;
        }
        int w = (*p >= 'a' && *p <= 'z') || (*p >= 'A' && *p <= 'Z') || (*p >= '0' && *p <= '9') || *p == '_';
        if (w && !prev && e - p > 3 && !strncasecmp(p, "set", 3) &&
            !((p[3] >= 'a' && p[3] <= 'z') || (p[3] >= 'A' && p[3] <= 'Z') || (p[3] >= '0' && p[3] <= '9') || p[3] == '_'))
            return 1;
        prev = w; p++;
    }
    return 0;
}

static void resetInput(task *t) {
    t->inFilled.n = t->inEmpty.n = 0;
    t->inWriters = t->noInput ? 0 : t->inThreads;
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
    jchar ch[2] = {0};
    jboolean itemStore = JNI_FALSE;
    (*env)->GetShortArrayRegion(env, sa, 0, 4, s);
    (*env)->GetBooleanArrayRegion(env, ba, 0, 1, &itemStore);
    (*env)->GetCharArrayRegion(env, ca, 0, 2, ch);
    (*env)->GetIntArrayRegion(env, ia, 0, 13, a);
    (*env)->GetLongArrayRegion(env, la, 0, 10, l);
    task *t = calloc(1, sizeof(task));
    if (!t) return -1;
    pthread_mutex_init(&t->mu, NULL);
    pthread_cond_init(&t->cv, NULL);
    t->grid = s[0]; t->outFmt = s[3];
    t->outSep = (char)ch[0]; t->outQual = (char)ch[1];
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
    if (!t->outSep) t->outSep = t->inSep;     /* no delimiter asked for: the input HDMD's */
    if (!t->outQual) t->outQual = t->inQual;
    outhdmd(t);
    /* the DS2 code (l[4], l[5]) is text unless it is an item store */
    t->noInput = !itemStore && !readsinput(PTR(l[4]), l[4] && l[5] > 0 ? (size_t)l[5] : 0);
    if (t->grid == 2 || t->grid == 4) t->counters = countersFile(env, strs, t);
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
    free(t->work); t->work = NULL; t->workCap = 0;
    free(t->rowBuf); t->rowBuf = NULL; t->rowCap = 0;
    free(t->counters); t->counters = NULL;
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
        /* the rows are rewritten unless they are already in the output format and layout (or either
         * format is one the stand-in does not read or write) */
        int in = (t->inFlags[b] & FLAG_USE_DIRECT_COPY) ? FMT_NATIVE : t->inFmt, ok = 1;
        int out = t->outFmt == FMT_DELIMITED || t->outFmt == FMT_FIXED || t->outFmt == FMT_NATIVE ? t->outFmt : 0;
        int same = in == out && (in != FMT_DELIMITED || (t->outSep == t->inSep && t->outQual == t->inQual))
                   && (in != FMT_FIXED || (t->fixLen == t->recLen && !memcmp(t->fgrp, t->grp, 4 * (size_t)t->ncols * sizeof(jlong))));
        const void *from = PTR(t->inAddr[b]);
        jint rows = t->inRows[b];
        if (in && out && !same) {
            n = convert(t, in, from, t->inLen[b], &rows);
            from = t->work;
        }
        if (t->outCap[o] < n) {
            void *p = realloc(PTR(t->outAddr[o]), n);
            if (p) { t->outAddr[o] = (jlong)(intptr_t)p; t->outCap[o] = n; t->outRealloc[o]++; } else ok = 0;
        }
        if (ok) memcpy(PTR(t->outAddr[o]), from, n);
        pthread_mutex_lock(&t->mu);
        if (ok) {
            t->outLen[o] = n; t->outRows[o] = rows;
            t->outFmtOf[o] = in && out && !same ? out : (t->inFlags[b] & FLAG_USE_DIRECT_COPY) ? 10 : t->outFmt;
            rpush(&t->outFilled, o);
        } else {
            rc = 1;
            rpush(&t->outEmpty, o);
        }
        rpush(&t->inEmpty, b);
        pthread_cond_broadcast(&t->cv);
    }
    t->producerDone = 1;
    if (t->counters) writeCounters(t->counters);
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
