/*
 * Stand-in for libaster_ygg, the app's native Yggdrasil mesh core (called through
 * uniffi/aster_ygg over JNA, contract 26), which can't be had here.
 * The mesh is replaced by this machine: every mesh socket, site visit, fetch, probe and
 * WebSocket goes over plain TCP (no TLS) to the loopback host:port named by the environment
 * variable ASTER_YGG_UPSTREAM, never to the address the code names; without it they fail as on
 * an unreachable network. Node, peers, datagrams (own key loops back, "PING:" is answered with
 * "PONG:" from the key it went to), engine config, the ephemeral node and site visits live in
 * memory. Only the functions the app calls are exported, plus every checksum the bindings check.
 */
#define _GNU_SOURCE
#include <arpa/inet.h>
#include <ctype.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/random.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

typedef struct { uint64_t cap, len; uint8_t *data; } RB;
typedef struct { int8_t code; RB err; } St;
typedef struct { uint8_t *p; size_t n, cap; } B;
typedef struct { const uint8_t *p; size_t n, o; } R;

enum { NO_NODE = 1, ALREADY_RUNNING, BAD_CONFIG, BAD_KEY, PEER, MESH_IO, TIMEOUT, WS_HANDSHAKE,
       WS_CLOSED, DENIED, UNCONFIGURED, PROXY, TLS, LIMIT };

/* ---- buffers ---- */
static void b_put(B *b, const void *s, size_t n) {
    if (b->n + n > b->cap) { b->cap = (b->n + n) * 2 + 64; b->p = realloc(b->p, b->cap); }
    if (n) memcpy(b->p + b->n, s, n);
    b->n += n;
}
static void b_be(B *b, uint64_t v, int w) {
    uint8_t t[8];
    for (int i = 0; i < w; i++) t[i] = (uint8_t)(v >> (8 * (w - 1 - i)));
    b_put(b, t, w);
}
static void b_bytes(B *b, const void *s, size_t n) { b_be(b, n, 4); b_put(b, s, n); }
static void b_str(B *b, const char *s) { b_bytes(b, s, strlen(s)); }
static void b_f64(B *b, double d) { uint64_t v; memcpy(&v, &d, 8); b_be(b, v, 8); }
static void b_fmt(B *b, const char *f, ...) {
    va_list a, c;
    va_start(a, f); va_copy(c, a);
    int n = vsnprintf(NULL, 0, f, a);
    va_end(a);
    if (b->n + n + 1 > b->cap) { b->cap = (b->n + n + 1) * 2; b->p = realloc(b->p, b->cap); }
    vsnprintf((char *)b->p + b->n, n + 1, f, c);
    va_end(c);
    b->n += n;
}
static void b_jstr(B *b, const char *s) {
    b_put(b, "\"", 1);
    for (; s && *s; s++) {
        unsigned char c = (unsigned char)*s;
        if (c == '"' || c == '\\') { b_put(b, "\\", 1); b_put(b, s, 1); }
        else if (c < 0x20) b_fmt(b, "\\u%04x", c);
        else b_put(b, s, 1);
    }
    b_put(b, "\"", 1);
}
static RB b_rb(B *b) { if (!b->p) b->p = malloc(b->cap = 1); RB r = { b->cap, b->n, b->p }; return r; }
static RB rb_raw(const char *s) { B b = {0}; b_put(&b, s, strlen(s)); return b_rb(&b); }
static RB rb_bytes(const void *s, size_t n) { B b = {0}; b_bytes(&b, s, n); return b_rb(&b); }
static char *rb_cstr(RB r) { /* a top-level string argument, taken over */
    char *s = malloc(r.len + 1);
    if (r.len) memcpy(s, r.data, r.len);
    s[r.len] = 0; free(r.data); return s;
}
static uint64_t r_be(R *r, int w) {
    uint64_t v = 0;
    if (r->o + w > r->n) { r->o = r->n + 1; return 0; }
    for (int i = 0; i < w; i++) v = v << 8 | r->p[r->o++];
    return v;
}
static const uint8_t *r_bytes(R *r, size_t *n) {
    *n = (size_t)(uint32_t)r_be(r, 4);
    if (r->o > r->n || *n > r->n - r->o) { r->o = r->n + 1; *n = 0; return NULL; }
    r->o += *n; return r->p + r->o - *n;
}
static char *r_str(R *r) {
    size_t n; const uint8_t *p = r_bytes(r, &n);
    char *s = malloc(n + 1);
    if (n) memcpy(s, p, n);
    s[n] = 0; return s;
}
static void fail(St *st, int v, const char *f, ...) {
    char m[256]; va_list a; va_start(a, f); vsnprintf(m, sizeof m, f, a); va_end(a);
    B b = {0}; b_be(&b, v, 4); b_str(&b, m);
    st->code = 1; st->err = b_rb(&b);
}
static const RB NONE = {0, 0, NULL};

/* ---- small helpers ---- */
static long long now_ms(void) {
    struct timespec t; clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}
static long long deadline(uint64_t ms) { return now_ms() + (long long)(ms > 86400000ULL ? 86400000ULL : ms); }
static void rnd(void *p, size_t n) {
    for (size_t o = 0; o < n;) { ssize_t k = getrandom((char *)p + o, n - o, 0); if (k > 0) o += k; }
}
static void tohex(const uint8_t *p, size_t n, char *o) {
    for (size_t i = 0; i < n; i++) sprintf(o + 2 * i, "%02x", p[i]);
}
static int unhex(const char *s, uint8_t *o, size_t n) {
    if (strlen(s) != 2 * n) return -1;
    for (size_t i = 0; i < 2 * n; i++) if (!isxdigit((unsigned char)s[i])) return -1;
    for (size_t i = 0; i < n; i++) { unsigned v; sscanf(s + 2 * i, "%2x", &v); o[i] = (uint8_t)v; }
    return 0;
}
static void b64(const uint8_t *p, size_t n, char *o) {
    static const char t[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    for (size_t i = 0; i < n; i += 3) {
        uint32_t v = p[i] << 16 | (i + 1 < n ? p[i + 1] << 8 : 0) | (i + 2 < n ? p[i + 2] : 0);
        *o++ = t[v >> 18]; *o++ = t[v >> 12 & 63];
        *o++ = i + 1 < n ? t[v >> 6 & 63] : '='; *o++ = i + 2 < n ? t[v & 63] : '=';
    }
    *o = 0;
}
#define ROL(x, k) ((x) << (k) | (x) >> (32 - (k)))
static void sha1(const uint8_t *m, size_t n, uint8_t out[20]) {
    uint32_t h[5] = {0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0};
    size_t tot = ((n + 8) / 64 + 1) * 64;
    uint8_t *b = calloc(tot, 1);
    memcpy(b, m, n); b[n] = 0x80;
    for (int i = 0; i < 8; i++) b[tot - 1 - i] = (uint8_t)((uint64_t)n * 8 >> (8 * i));
    for (size_t o = 0; o < tot; o += 64) {
        uint32_t w[80], a = h[0], c1 = h[1], c2 = h[2], d = h[3], e = h[4];
        for (int i = 0; i < 80; i++) {
            w[i] = i < 16 ? (uint32_t)b[o + 4 * i] << 24 | b[o + 4 * i + 1] << 16 | b[o + 4 * i + 2] << 8 | b[o + 4 * i + 3]
                          : ROL(w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16], 1);
            uint32_t f = i < 20 ? (c1 & c2) | (~c1 & d) : i < 40 || i >= 60 ? c1 ^ c2 ^ d : (c1 & c2) | (c1 & d) | (c2 & d);
            uint32_t k = i < 20 ? 0x5A827999 : i < 40 ? 0x6ED9EBA1 : i < 60 ? 0x8F1BBCDC : 0xCA62C1D6;
            uint32_t t = ROL(a, 5) + f + e + k + w[i];
            e = d; d = c2; c2 = ROL(c1, 30); c1 = a; a = t;
        }
        h[0] += a; h[1] += c1; h[2] += c2; h[3] += d; h[4] += e;
    }
    free(b);
    for (int i = 0; i < 20; i++) out[i] = (uint8_t)(h[i / 4] >> (24 - 8 * (i % 4)));
}

/* ---- a small JSON reader ---- */
static const char *jws(const char *s) { while (*s == ' ' || *s == '\t' || *s == '\n' || *s == '\r') s++; return s; }
static const char *jskip(const char *s, int d) {
    s = jws(s);
    if (d > 64) return NULL;
    if (*s == '"') {
        for (s++; *s != '"'; s++) {
            if (!*s || (unsigned char)*s < 0x20) return NULL;
            if (*s == '\\') {
                s++;
                if (*s == 'u') { for (int i = 1; i <= 4; i++) if (!isxdigit((unsigned char)s[i])) return NULL; s += 4; }
                else if (!*s || !strchr("\"\\/bfnrt", *s)) return NULL;
            }
        }
        return s + 1;
    }
    if (*s == '{' || *s == '[') {
        char end = *s == '{' ? '}' : ']';
        s = jws(s + 1);
        if (*s == end) return s + 1;
        for (;;) {
            if (end == '}') {
                if (*jws(s) != '"' || !(s = jskip(s, d + 1)) || *(s = jws(s)) != ':') return NULL;
                s++;
            }
            if (!(s = jskip(s, d + 1))) return NULL;
            s = jws(s);
            if (*s == ',') { s++; continue; }
            return *s == end ? s + 1 : NULL;
        }
    }
    if (!strncmp(s, "true", 4) || !strncmp(s, "null", 4)) return s + 4;
    if (!strncmp(s, "false", 5)) return s + 5;
    if (*s == '-') s++;
    if (!isdigit((unsigned char)*s)) return NULL;
    while (isdigit((unsigned char)*s)) s++;
    if (*s == '.') { if (!isdigit((unsigned char)*++s)) return NULL; while (isdigit((unsigned char)*s)) s++; }
    if (*s == 'e' || *s == 'E') {
        s++; if (*s == '+' || *s == '-') s++;
        if (!isdigit((unsigned char)*s)) return NULL;
        while (isdigit((unsigned char)*s)) s++;
    }
    return s;
}
static int jvalid(const char *s, char open) { s = jws(s); if (*s != open) return 0; s = jskip(s, 0); return s && !*jws(s); }
static char *jstr(const char *s) { /* decoded copy of a JSON string, or NULL */
    s = jws(s);
    const char *e = jskip(s, 0);
    if (*s != '"' || !e) return NULL;
    char *o = malloc(e - s), *w = o;
    for (s++; *s != '"'; s++) {
        if (*s != '\\') { *w++ = *s; continue; }
        switch (*++s) {
        case 'b': *w++ = '\b'; break;
        case 'f': *w++ = '\f'; break;
        case 'n': *w++ = '\n'; break;
        case 'r': *w++ = '\r'; break;
        case 't': *w++ = '\t'; break;
        case 'u': {
            unsigned c; sscanf(s + 1, "%4x", &c); s += 4;
            if (c < 0x80) *w++ = (char)c;
            else if (c < 0x800) { *w++ = (char)(0xc0 | c >> 6); *w++ = (char)(0x80 | (c & 63)); }
            else { *w++ = (char)(0xe0 | c >> 12); *w++ = (char)(0x80 | (c >> 6 & 63)); *w++ = (char)(0x80 | (c & 63)); }
            break;
        }
        default: *w++ = *s;
        }
    }
    *w = 0; return o;
}
static const char *jget(const char *o, const char *key) { /* value of key in a valid object */
    o = jws(o);
    if (*o++ != '{') return NULL;
    if (*(o = jws(o)) == '}') return NULL;
    for (;;) {
        char *k = jstr(o);
        const char *v = jws(jskip(o, 0)) + 1;
        int hit = k && !strcmp(k, key);
        free(k);
        if (hit) return jws(v);
        o = jws(jskip(v, 0));
        if (*o++ != ',') return NULL;
        o = jws(o);
    }
}
static char *jgets(const char *o, const char *key) { const char *v = jget(o, key); return v ? jstr(v) : NULL; }
static long jgeti(const char *o, const char *key, long def) {
    const char *v = jget(o, key);
    return v && (*v == '-' || isdigit((unsigned char)*v)) ? strtol(v, NULL, 10) : def;
}

/* ---- state ---- */
typedef struct { int on; uint8_t key[64]; char pub[65], addr[46]; long long since; } Node;
typedef struct { char *uri; int up; double lat; long long since; char err[128]; } Peer;
typedef struct { char from[65]; uint8_t *b; size_t n; } Dg;
typedef struct { uint64_t id; char host[96]; } Site;
typedef struct { uint64_t id; int fd, refs, ws, closed, ccode; pthread_mutex_t rl, wl; B rx, frag; } Conn;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t dgcv = PTHREAD_COND_INITIALIZER;
static Node node, eph;
static Peer peers[64];
static int npeers, eph_peers, eph_rot;
static Dg dq[256];
static int dqh, dqn;
static Site sites[64];
static int nsites, prepared;
static Conn *conns[64];
static uint64_t next_id = 1;
static char *policy, *lkg[64];
static int nlkg, diag, secretn, net_changes, fetches, opens;
static uint8_t secret[255];

static void node_new(Node *n, const uint8_t *key) {
    if (key) memcpy(n->key, key, 64); else rnd(n->key, 64);
    tohex(n->key + 32, 32, n->pub);
    /* Yggdrasil's address for a key: 0x02, the count of leading ones of the inverted key, then
     * the inverted bits after the first zero. */
    uint8_t a[16] = {0x02}, t = 0;
    int ones = 0, done = 0, nb = 0, j = 2;
    for (int i = 0; i < 256 && j < 16; i++) {
        int bit = !(n->key[32 + i / 8] >> (7 - i % 8) & 1);
        if (!done) { if (bit) ones++; else done = 1; continue; }
        t = (uint8_t)(t << 1 | bit);
        if (++nb == 8) { a[j++] = t; nb = 0; }
    }
    a[1] = (uint8_t)ones;
    inet_ntop(AF_INET6, a, n->addr, sizeof n->addr);
    n->since = now_ms(); n->on = 1;
}

/* ---- the upstream that stands for the mesh ---- */
static const char *upstream_name(void) { const char *e = getenv("ASTER_YGG_UPSTREAM"); return e && *e ? e : NULL; }
/* Connects to the upstream: fd, or -1 no upstream set, -2 refused/unreachable, -3 timeout. */
static int dial(long long dl) {
    const char *e = upstream_name(), *c = e ? strrchr(e, ':') : NULL;
    char h[256];
    size_t hl = c ? (size_t)(c - e) : 0;
    if (!hl || hl >= sizeof h) return -1;
    if (*e == '[' && c[-1] == ']') e++, hl -= 2;
    memcpy(h, e, hl); h[hl] = 0;
    struct addrinfo hi = {0}, *ai;
    hi.ai_socktype = SOCK_STREAM; hi.ai_flags = AI_NUMERICSERV;
    if (getaddrinfo(h, c + 1, &hi, &ai)) return -1;
    int lo = ai->ai_family == AF_INET ? (ntohl(((struct sockaddr_in *)ai->ai_addr)->sin_addr.s_addr) >> 24) == 127
           : ai->ai_family == AF_INET6 && IN6_IS_ADDR_LOOPBACK(&((struct sockaddr_in6 *)ai->ai_addr)->sin6_addr);
    int fd = lo ? socket(ai->ai_family, SOCK_STREAM | SOCK_CLOEXEC | SOCK_NONBLOCK, 0) : -1, rc = lo ? -2 : -1;
    if (fd >= 0 && (!connect(fd, ai->ai_addr, ai->ai_addrlen) || errno == EINPROGRESS)) {
        struct pollfd p = { fd, POLLOUT, 0 };
        long long left = dl - now_ms();
        int err = 0; socklen_t el = sizeof err;
        if (poll(&p, 1, left < 0 ? 0 : left > 86400000 ? 86400000 : (int)left) <= 0) rc = -3;
        else if (!getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &el) && !err) rc = 0;
    }
    freeaddrinfo(ai);
    if (rc) { if (fd >= 0) close(fd); return rc; }
    int one = 1;
    fcntl(fd, F_SETFL, 0);
    setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
    return fd;
}
static void dial_fail(St *st, int rc) {
    if (rc == -1) fail(st, MESH_IO, "no network: ASTER_YGG_UPSTREAM unset or not loopback");
    else if (rc == -3) fail(st, TIMEOUT, "connect timed out");
    else fail(st, MESH_IO, "upstream unreachable");
}
static int wait_fd(int fd, short ev, long long dl) {
    int n;
    do {
        long long left = dl - now_ms();
        struct pollfd p = { fd, ev, 0 };
        n = poll(&p, 1, left < 0 ? 0 : left > 86400000 ? 86400000 : (int)left);
    } while (n < 0 && errno == EINTR);
    return n;
}
static int send_all(int fd, const void *s, size_t n, long long dl) {
    const uint8_t *p = s;
    while (n) {
        if (wait_fd(fd, POLLOUT, dl) <= 0) return -1;
        ssize_t k = send(fd, p, n, MSG_NOSIGNAL);
        if (k < 0 && errno == EINTR) continue;
        if (k <= 0) return -1;
        p += k; n -= k;
    }
    return 0;
}
/* Reads more bytes into b: >0 read, 0 EOF, -1 error, -2 timeout. */
static int recv_more(int fd, B *b, long long dl) {
    uint8_t t[16384];
    int w = wait_fd(fd, POLLIN, dl);
    if (w == 0) return -2;
    if (w < 0) return -1;
    ssize_t k;
    do k = recv(fd, t, sizeof t, 0); while (k < 0 && errno == EINTR);
    if (k > 0) b_put(b, t, k);
    return k < 0 ? -1 : (int)k;
}

/* ---- HTTP/1.1 over the upstream ---- */
typedef struct { int status, chunked, nh; long clen; char reason[128], mime[128], charset[64]; char *hn[64], *hv[64]; B body; } Resp;
static void resp_free(Resp *r) { for (int i = 0; i < r->nh; i++) free(r->hn[i]), free(r->hv[i]); free(r->body.p); }
static int parse_head(const uint8_t *p, size_t n, Resp *r) {
    char *h = strndup((const char *)p, n), *save = NULL, *l = strtok_r(h, "\r\n", &save);
    int maj, min, at = 0;
    if (!l || sscanf(l, "HTTP/%d.%d %3d%n", &maj, &min, &r->status, &at) != 3 || r->status < 100) { free(h); return -1; }
    snprintf(r->reason, sizeof r->reason, "%s", l + at + (l[at] == ' '));
    r->clen = -1;
    while ((l = strtok_r(NULL, "\r\n", &save))) {
        char *c = strchr(l, ':');
        if (!c) continue;
        *c++ = 0;
        while (*c == ' ' || *c == '\t') c++;
        for (char *e = c + strlen(c); e > c && (e[-1] == ' ' || e[-1] == '\t');) *--e = 0;
        if (!strcasecmp(l, "content-length")) r->clen = atol(c);
        if (!strcasecmp(l, "transfer-encoding") && strcasestr(c, "chunked")) r->chunked = 1;
        if (!strcasecmp(l, "content-type")) {
            size_t m = strcspn(c, ";");
            snprintf(r->mime, sizeof r->mime, "%.*s", (int)m, c);
            for (char *q = r->mime; *q; q++) *q = (char)tolower((unsigned char)*q);
            for (char *e = r->mime + strlen(r->mime); e > r->mime && e[-1] == ' ';) *--e = 0;
            char *cs = strcasestr(c + m, "charset=");
            if (cs) { cs += 8; cs += *cs == '"'; snprintf(r->charset, sizeof r->charset, "%.*s", (int)strcspn(cs, "\";, "), cs); }
        }
        static const char *hop[] = {"connection", "keep-alive", "transfer-encoding", "te", "trailer", "upgrade",
                                    "proxy-authenticate", "proxy-authorization", "content-length"};
        int skip = 0;
        for (size_t i = 0; i < sizeof hop / sizeof *hop; i++) skip |= !strcasecmp(l, hop[i]);
        if (!skip && r->nh < 64) { r->hn[r->nh] = strdup(l); r->hv[r->nh++] = strdup(c); }
    }
    free(h);
    return 0;
}
/* 1 complete, 0 more needed, -1 malformed */
static int dechunk(const uint8_t *p, size_t n, B *out) {
    size_t o = 0;
    for (;;) {
        const uint8_t *e = memmem(p + o, n - o, "\r\n", 2);
        if (!e) return 0;
        char *end; unsigned long sz = strtoul((const char *)p + o, &end, 16);
        if (end == (const char *)p + o) return -1;
        o = e - p + 2;
        if (!sz) return memmem(p + o, n - o, "\r\n", 2) ? 1 : 0;
        if (n - o < sz + 2) return 0;
        b_put(out, p + o, sz); o += sz + 2;
    }
}
/* 0 ok, -1 no upstream, -2 unreachable, -3 timeout, -4 bad response */
static int http(const char *method, const char *host, const char *target, B *hdrs, long long dl, Resp *r) {
    int fd = dial(dl), rc = -3, head = !strcmp(method, "HEAD");
    size_t hend = 0;
    if (fd < 0) return fd;
    B q = {0}, in = {0};
    b_fmt(&q, "%s %s HTTP/1.1\r\nHost: %s\r\nConnection: close\r\n", method, target, host);
    if (hdrs) b_put(&q, hdrs->p, hdrs->n);
    b_put(&q, "\r\n", 2);
    if (send_all(fd, q.p, q.n, dl)) rc = -2;
    else for (;;) {
        if (hend) {
            size_t have = in.n - hend;
            if (head || r->status < 200 || r->status == 204 || r->status == 304) { rc = 0; break; }
            if (r->chunked) {
                B t = {0}; int k = dechunk(in.p + hend, have, &t);
                if (k) { free(r->body.p); r->body = t; rc = k > 0 ? 0 : -4; break; }
                free(t.p);
            } else if (r->clen >= 0 && have >= (size_t)r->clen) { b_put(&r->body, in.p + hend, r->clen); rc = 0; break; }
        }
        if (in.n > (64u << 20)) { rc = -4; break; }
        int k = recv_more(fd, &in, dl);
        if (k == -2) { rc = -3; break; }
        if (k <= 0) {
            if (hend && !r->chunked && r->clen < 0) { b_put(&r->body, in.p + hend, in.n - hend); rc = 0; }
            else rc = in.n ? -4 : -2;
            break;
        }
        if (!hend) {
            uint8_t *e = memmem(in.p, in.n, "\r\n\r\n", 4);
            if (e && parse_head(in.p, (size_t)(e - in.p), r)) { rc = -4; break; }
            if (e) hend = e - in.p + 4;
            else if (in.n > 65536) { rc = -4; break; }
        }
    }
    close(fd); free(q.p); free(in.p);
    return rc;
}
static void lkg_note(const char *host) { /* a name reached through the upstream joins the DNS LKG */
    struct in6_addr a;
    if (inet_pton(AF_INET, host, &a) == 1 || inet_pton(AF_INET6, host, &a) == 1) return;
    B e = {0};
    b_put(&e, "{\"name\":", 8); b_jstr(&e, host); b_put(&e, ",\"addr\":", 8); b_jstr(&e, upstream_name());
    b_fmt(&e, ",\"ts\":%lld}", (long long)time(NULL));
    b_put(&e, "", 1);
    size_t pre = strlen(host) + 10;
    pthread_mutex_lock(&mu);
    int i = 0;
    while (i < nlkg && strncmp(lkg[i], (char *)e.p, pre)) i++;
    if (i == nlkg && nlkg == 64) { free(lkg[0]); memmove(lkg, lkg + 1, 63 * sizeof *lkg); i = --nlkg; }
    if (i < nlkg) free(lkg[i]); else nlkg++;
    lkg[i] = (char *)e.p;
    pthread_mutex_unlock(&mu);
}

/* ---- connections: WebSockets (net_open) and raw mesh sockets (mesh_open_tls) ---- */
static uint64_t c_add(int fd, int ws, B *rest) {
    Conn *c = calloc(1, sizeof *c);
    c->fd = fd; c->ws = ws; c->refs = 1;
    pthread_mutex_init(&c->rl, NULL); pthread_mutex_init(&c->wl, NULL);
    if (rest) c->rx = *rest;
    pthread_mutex_lock(&mu);
    int i = 0;
    while (i < 64 && conns[i]) i++;
    if (i < 64) { c->id = next_id++; conns[i] = c; }
    pthread_mutex_unlock(&mu);
    if (i == 64) { close(fd); free(c->rx.p); free(c); return 0; }
    return c->id;
}
static Conn *c_get(uint64_t id, int ws) {
    Conn *c = NULL;
    pthread_mutex_lock(&mu);
    for (int i = 0; i < 64; i++) if (conns[i] && conns[i]->id == id && conns[i]->ws == ws) { c = conns[i]; c->refs++; }
    pthread_mutex_unlock(&mu);
    return c;
}
static void c_put(Conn *c) {
    pthread_mutex_lock(&mu);
    int last = --c->refs == 0;
    pthread_mutex_unlock(&mu);
    if (last) { close(c->fd); free(c->rx.p); free(c->frag.p); free(c); }
}
static void c_kill(Conn *c) { /* drops it from the table; a blocked reader wakes up */
    int found = 0;
    pthread_mutex_lock(&mu);
    for (int i = 0; i < 64; i++) if (conns[i] == c) { conns[i] = NULL; found = 1; }
    pthread_mutex_unlock(&mu);
    if (found) { shutdown(c->fd, SHUT_RDWR); c_put(c); }
}
static int c_count(int ws) {
    int n = 0;
    for (int i = 0; i < 64; i++) n += conns[i] && conns[i]->ws == ws;
    return n;
}
static int ws_frame(Conn *c, int op, const uint8_t *p, size_t n) {
    B f = {0};
    uint8_t m[4];
    b_be(&f, 0x80 | op, 1);
    if (n < 126) b_be(&f, 0x80 | n, 1);
    else if (n < 65536) { b_be(&f, 0x80 | 126, 1); b_be(&f, n, 2); }
    else { b_be(&f, 0x80 | 127, 1); b_be(&f, n, 8); }
    rnd(m, 4); b_put(&f, m, 4);
    size_t o = f.n;
    b_put(&f, p, n);
    for (size_t i = 0; i < n; i++) f.p[o + i] ^= m[i & 3];
    pthread_mutex_lock(&c->wl);
    int rc = send_all(c->fd, f.p, f.n, deadline(30000));
    pthread_mutex_unlock(&c->wl);
    free(f.p);
    return rc;
}

/* ---- exports: buffers and contract ---- */
RB ffi_aster_ygg_rustbuffer_alloc(uint64_t size, St *st) {
    (void)st;
    RB r = { size ? size : 1, size, calloc(size ? size : 1, 1) };
    return r;
}
void ffi_aster_ygg_rustbuffer_free(RB b, St *st) { (void)st; free(b.data); }
uint32_t ffi_aster_ygg_uniffi_contract_version(void) { return 26; }

#define CK(n, v) int16_t uniffi_aster_ygg_checksum_func_##n(void) { return (int16_t)(v); }
CK(datagram_poll, -17449) CK(datagram_send, 31255) CK(eph_rotate, -19176) CK(eph_start, -24659)
CK(eph_status, 19127) CK(eph_stop, 8955) CK(mesh_close, 30028) CK(mesh_open, -20080)
CK(mesh_open_tls, 17558) CK(mesh_read, -30543) CK(mesh_stat, 14895) CK(mesh_write, -13760)
CK(net_configure, 13822) CK(net_configure_secret, -5921) CK(net_fetch, 1403) CK(net_network_changed, -23901)
CK(net_open, 27783) CK(net_probe, 17841) CK(net_set_build_flags, 2713) CK(net_status, 21801)
CK(node_address, -17183) CK(node_pubkey_hex, 11494) CK(node_start, -2061) CK(node_stop, -2758)
CK(peer_add, 20028) CK(peer_list, 11370) CK(peer_remove, 17513) CK(router_refresh, 4566)
CK(site_close, -12790) CK(site_close_all, 15164) CK(site_fetch, 16593) CK(site_live, -19567)
CK(site_open, 15729) CK(site_prepare, 10539) CK(ws_close, -24666) CK(ws_recv, 22794)
CK(ws_send, -30974) CK(ws_stat, 27342)

#define FN(n) uniffi_aster_ygg_fn_func_##n

/* ---- node and peers ---- */
static int peer_ok(const char *u) {
    static const char *sch[] = {"tcp://", "tls://", "quic://", "ws://", "wss://", "socks://"};
    const char *h = NULL, *k = strstr(u, "?key=") ? strstr(u, "?key=") : strstr(u, "&key=");
    for (size_t i = 0; i < sizeof sch / sizeof *sch; i++) if (!strncmp(u, sch[i], strlen(sch[i]))) h = u + strlen(sch[i]);
    if (!h || strlen(u) > 512) return 0;
    const char *end = h + strcspn(h, "/?"), *c = end;
    while (c > h && c[-1] != ':') c--;
    if (c <= h + 1 || c == end || strspn(c, "0123456789") != (size_t)(end - c)) return 0;
    long port = strtol(c, NULL, 10);
    return port > 0 && port < 65536 && (!k || (strcspn(k + 5, "&") == 64 && strspn(k + 5, "0123456789abcdefABCDEF") >= 64));
}
static void peer_keep(const char *u) {
    for (int i = 0; i < npeers; i++) if (!strcmp(peers[i].uri, u)) return;
    if (npeers < 64) { memset(&peers[npeers], 0, sizeof *peers); peers[npeers++].uri = strdup(u); }
}
static void peers_probe(void) { /* peers are up while the upstream standing for the mesh answers */
    long long t = now_ms();
    int fd = dial(t + 2000);
    long long ms = now_ms() - t;
    if (fd >= 0) close(fd);
    pthread_mutex_lock(&mu);
    for (int i = 0; i < npeers; i++) {
        Peer *p = &peers[i];
        if (fd >= 0) { if (!p->up) p->since = now_ms(); p->up = 1; p->lat = (double)ms; p->err[0] = 0; }
        else {
            p->up = 0; p->lat = 0;
            snprintf(p->err, sizeof p->err, "no mesh joined: %s", fd == -1 ? "ASTER_YGG_UPSTREAM unset or not loopback" : "upstream unreachable");
        }
    }
    pthread_mutex_unlock(&mu);
}

RB FN(node_start)(RB keypair, RB plist, St *st) {
    char *kp = rb_cstr(keypair);
    uint8_t key[64];
    R r = { plist.data, plist.len, 0 };
    B b = {0};
    pthread_mutex_lock(&mu);
    if (node.on) fail(st, ALREADY_RUNNING, "node already running");
    else if (*kp && unhex(kp, key, 64)) fail(st, BAD_KEY, "keypair must be 128 hex digits");
    else {
        node_new(&node, *kp ? key : NULL);
        for (long n = (long)r_be(&r, 4), i = 0; i < n && r.o <= r.n; i++) {
            char *u = r_str(&r);
            if (peer_ok(u)) peer_keep(u);
            free(u);
        }
        char kh[129];
        tohex(node.key, 64, kh);
        b_str(&b, node.addr); b_str(&b, node.pub); b_str(&b, kh);
    }
    pthread_mutex_unlock(&mu);
    free(kp); free(plist.data);
    return st->code ? NONE : b_rb(&b);
}
static RB node_field(St *st, int addr) {
    RB out = NONE;
    pthread_mutex_lock(&mu);
    if (!node.on) fail(st, NO_NODE, "node not running");
    else out = rb_raw(addr ? node.addr : node.pub);
    pthread_mutex_unlock(&mu);
    return out;
}
RB FN(node_address)(St *st) { return node_field(st, 1); }
RB FN(node_pubkey_hex)(St *st) { return node_field(st, 0); }
void FN(node_stop)(St *st) {
    (void)st;
    pthread_mutex_lock(&mu);
    node.on = 0;
    for (int i = 0; i < npeers; i++) free(peers[i].uri);
    for (; dqn; dqn--, dqh = (dqh + 1) % 256) free(dq[dqh].b);
    npeers = 0;
    pthread_cond_broadcast(&dgcv);
    pthread_mutex_unlock(&mu);
    for (int i = 0; i < 64; i++) { /* mesh sockets run over the node */
        pthread_mutex_lock(&mu);
        Conn *c = conns[i] && !conns[i]->ws ? conns[i] : NULL;
        if (c) c->refs++;
        pthread_mutex_unlock(&mu);
        if (c) { c_kill(c); c_put(c); }
    }
}
void FN(peer_add)(RB uri, St *st) {
    char *u = rb_cstr(uri);
    pthread_mutex_lock(&mu);
    if (!node.on) fail(st, NO_NODE, "node not running");
    else if (!peer_ok(u)) fail(st, PEER, "bad peer uri");
    else if (npeers == 64) fail(st, LIMIT, "too many peers");
    else peer_keep(u);
    pthread_mutex_unlock(&mu);
    free(u);
}
RB FN(peer_list)(St *st) {
    if (!node.on) { fail(st, NO_NODE, "node not running"); return NONE; }
    peers_probe();
    B b = {0};
    pthread_mutex_lock(&mu);
    b_be(&b, npeers, 4);
    for (int i = 0; i < npeers; i++) {
        Peer *p = &peers[i];
        const char *k = strstr(p->uri, "key=");
        char kh[65] = "";
        if (k) { snprintf(kh, sizeof kh, "%s", k + 4); for (char *q = kh; *q; q++) *q = (char)tolower((unsigned char)*q); }
        b_str(&b, p->uri); b_be(&b, p->up, 1); b_be(&b, 0, 1); b_str(&b, kh);
        b_f64(&b, p->lat); b_f64(&b, p->up ? (now_ms() - p->since) / 1000.0 : 0);
        b_be(&b, !p->up, 1);
        if (!p->up) b_str(&b, p->err);
    }
    pthread_mutex_unlock(&mu);
    return b_rb(&b);
}
void FN(router_refresh)(St *st) {
    if (!node.on) fail(st, NO_NODE, "node not running");
    else peers_probe();
}

/* ---- datagrams ---- */
static void dq_push(const char *from, const uint8_t *p, size_t n) {
    if (dqn == 256) { free(dq[dqh].b); dqh = (dqh + 1) % 256; dqn--; }
    Dg *d = &dq[(dqh + dqn++) % 256];
    snprintf(d->from, sizeof d->from, "%s", from);
    d->b = malloc(n ? n : 1); memcpy(d->b, p, n); d->n = n;
    pthread_cond_broadcast(&dgcv);
}
uint64_t FN(datagram_send)(RB key, RB bytes, St *st) {
    char *k = rb_cstr(key);
    R r = { bytes.data, bytes.len, 0 };
    size_t n; const uint8_t *p = r_bytes(&r, &n);
    uint8_t kb[32];
    for (char *q = k; *q; q++) *q = (char)tolower((unsigned char)*q);
    pthread_mutex_lock(&mu);
    if (!node.on) fail(st, NO_NODE, "node not running");
    else if (unhex(k, kb, 32)) fail(st, BAD_KEY, "public key must be 64 hex digits");
    else if (n > 65535) fail(st, LIMIT, "datagram too large");
    else if (!strcmp(k, node.pub)) dq_push(k, p, n);
    else if (n >= 5 && !memcmp(p, "PING:", 5)) {
        uint8_t *pong = malloc(n);
        memcpy(pong, "PONG:", 5); memcpy(pong + 5, p + 5, n - 5);
        dq_push(k, pong, n); free(pong);
    }
    pthread_mutex_unlock(&mu);
    free(k); free(bytes.data);
    return st->code ? 0 : n;
}
RB FN(datagram_poll)(uint64_t timeout, St *st) {
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    uint64_t ms = timeout > 86400000ULL ? 86400000ULL : timeout;
    ts.tv_sec += ms / 1000; ts.tv_nsec += (ms % 1000) * 1000000;
    if (ts.tv_nsec >= 1000000000) { ts.tv_sec++; ts.tv_nsec -= 1000000000; }
    RB out = NONE;
    pthread_mutex_lock(&mu);
    int rc = 0;
    while (node.on && !dqn && rc != ETIMEDOUT) rc = pthread_cond_timedwait(&dgcv, &mu, &ts);
    if (!node.on) fail(st, NO_NODE, "node not running");
    else if (!dqn) fail(st, TIMEOUT, "no datagram");
    else {
        Dg d = dq[dqh];
        dqh = (dqh + 1) % 256; dqn--;
        B b = {0};
        b_str(&b, d.from); b_bytes(&b, d.b, d.n);
        free(d.b); out = b_rb(&b);
    }
    pthread_mutex_unlock(&mu);
    return out;
}

/* ---- engine config ---- */
void FN(net_set_build_flags)(int8_t d, St *st) { (void)st; diag = d != 0; }
void FN(net_configure)(RB json, St *st) {
    char *j = rb_cstr(json);
    if (!jvalid(j, '{')) { fail(st, BAD_CONFIG, "policy is not a JSON object"); free(j); return; }
    const char *l = jget(j, "dnsLkg"), *w = jget(j, "wipe");
    int wipe = w && !strncmp(w, "true", 4);
    char *ls = l && *l == '"' ? jstr(l) : NULL;
    if (ls) l = jws(ls);
    if (l && !(ls ? !*l || jvalid(l, '[') : *l == '[' || *l == 'n')) {
        fail(st, BAD_CONFIG, "dnsLkg is not a JSON array"); free(ls); free(j); return;
    }
    pthread_mutex_lock(&mu);
    if (l || wipe) {
        for (; nlkg; nlkg--) free(lkg[nlkg - 1]);
        for (const char *p = l && *l == '[' && !wipe ? jws(l + 1) : ""; *p && *p != ']' && nlkg < 64;) {
            const char *e = jskip(p, 0);
            lkg[nlkg++] = strndup(p, e - p);
            p = jws(e); p = jws(p + (*p == ','));
        }
    }
    free(policy); policy = j;
    pthread_mutex_unlock(&mu);
    free(ls);
}
void FN(net_configure_secret)(RB pw, St *st) {
    R r = { pw.data, pw.len, 0 };
    size_t n; const uint8_t *p = r_bytes(&r, &n);
    if (n > sizeof secret) fail(st, LIMIT, "secret too long");
    else { pthread_mutex_lock(&mu); memset(secret, 0, sizeof secret); memcpy(secret, p, n); secretn = (int)n; pthread_mutex_unlock(&mu); }
    if (pw.data) memset(pw.data, 0, pw.len);
    free(pw.data);
}
void FN(net_network_changed)(St *st) {
    (void)st;
    pthread_mutex_lock(&mu); net_changes++; pthread_mutex_unlock(&mu);
}
RB FN(net_status)(St *st) {
    (void)st;
    B b = {0};
    const char *u = upstream_name();
    pthread_mutex_lock(&mu);
    b_fmt(&b, "{\"configured\":%s,\"diag\":%s,\"secret\":%s,\"upstream\":", policy ? "true" : "false",
          diag ? "true" : "false", secretn ? "true" : "false");
    if (u) b_jstr(&b, u); else b_fmt(&b, "null");
    b_fmt(&b, ",\"node\":%s,\"eph\":%s,\"netChanges\":%d,\"fetches\":%d,\"opens\":%d,\"ws\":%d,\"mesh\":%d,"
          "\"sites\":%d,\"prepared\":%d,\"policy\":", node.on ? "true" : "false", eph.on ? "true" : "false",
          net_changes, fetches, opens, c_count(1), c_count(0), nsites, prepared);
    b_fmt(&b, "%s", policy ? policy : "null");
    b_put(&b, ",\"dnsLkg\":[", 11);
    for (int i = 0; i < nlkg; i++) { if (i) b_put(&b, ",", 1); b_put(&b, lkg[i], strlen(lkg[i])); }
    b_put(&b, "]}", 2);
    pthread_mutex_unlock(&mu);
    return b_rb(&b);
}

/* ---- ephemeral node ---- */
RB FN(eph_start)(RB pj, St *st) {
    char *j = rb_cstr(pj);
    RB out = NONE;
    pthread_mutex_lock(&mu);
    if (!jvalid(j, '[')) fail(st, BAD_CONFIG, "peers must be a JSON array");
    else if (eph.on) fail(st, ALREADY_RUNNING, "eph node already running");
    else {
        eph_peers = 0;
        for (const char *p = jws(jws(j) + 1); *p == '"';) {
            char *u = jstr(p);
            eph_peers += peer_ok(u);
            free(u);
            p = jws(jskip(p, 0)); p = jws(p + (*p == ','));
        }
        node_new(&eph, NULL);
        out = rb_raw(eph.addr);
    }
    pthread_mutex_unlock(&mu);
    free(j);
    return out;
}
RB FN(eph_rotate)(St *st) {
    RB out = NONE;
    pthread_mutex_lock(&mu);
    if (!eph.on) fail(st, NO_NODE, "eph node not running");
    else { node_new(&eph, NULL); eph_rot++; out = rb_raw(eph.addr); }
    pthread_mutex_unlock(&mu);
    return out;
}
RB FN(eph_status)(St *st) {
    (void)st;
    B b = {0};
    pthread_mutex_lock(&mu);
    b_fmt(&b, "{\"running\":%s,\"rotations\":%d", eph.on ? "true" : "false", eph_rot);
    if (eph.on) {
        b_put(&b, ",\"address\":", 11); b_jstr(&b, eph.addr);
        b_put(&b, ",\"pubkey\":", 10); b_jstr(&b, eph.pub);
        b_fmt(&b, ",\"peers\":%d,\"uptimeMs\":%lld", eph_peers, now_ms() - eph.since);
    }
    b_put(&b, "}", 1);
    pthread_mutex_unlock(&mu);
    return b_rb(&b);
}
void FN(eph_stop)(St *st) { (void)st; pthread_mutex_lock(&mu); eph.on = 0; pthread_mutex_unlock(&mu); }

/* ---- fetch, probe, WebSocket ---- */
static int need_config(St *st) {
    pthread_mutex_lock(&mu);
    int ok = policy != NULL;
    pthread_mutex_unlock(&mu);
    if (!ok) fail(st, UNCONFIGURED, "engine not configured");
    return ok;
}
RB FN(net_fetch)(RB url, uint64_t budget, St *st) {
    char *u = rb_cstr(url), host[256], *path;
    long long dl = deadline(budget);
    RB out = NONE;
    int hn = 0;
    if (!need_config(st)) goto done;
    if (strncmp(u, "http://", 7) && strncmp(u, "https://", 8)) { fail(st, BAD_CONFIG, "url must be http(s)"); goto done; }
    path = strstr(u, "://") + 3;
    hn = (int)strcspn(path, "/?#");
    if (!hn || hn >= (int)sizeof host || strpbrk(u, " \r\n")) { fail(st, BAD_CONFIG, "bad url"); goto done; }
    snprintf(host, sizeof host, "%.*s", hn, path);
    path[hn + strcspn(path + hn, "#")] = 0;
    char *tgt = path[hn] == '/' ? path + hn : NULL;
    if (!tgt) { memmove(path + 1, path + hn, strlen(path + hn) + 1); *path = '/'; tgt = path; }
    Resp r = {0};
    int rc = http("GET", host, tgt, NULL, dl, &r);
    pthread_mutex_lock(&mu); fetches++; pthread_mutex_unlock(&mu);
    if (rc == -4) fail(st, MESH_IO, "bad http response");
    else if (rc) dial_fail(st, rc);
    else if (r.status >= 300 && r.status < 400) fail(st, DENIED, "redirect");
    else if (r.status < 200 || r.status >= 300) fail(st, MESH_IO, "http %d %s", r.status, r.reason);
    else {
        out = rb_bytes(r.body.p, r.body.n);
        if (host[0] != '[') { *strchrnul(host, ':') = 0; lkg_note(host); }
    }
    resp_free(&r);
done:
    free(u);
    return out;
}
typedef struct { char *host, *sni, *path, *kind, *ident, *route; long port; } Target;
static void tg_free(Target *t) { free(t->host); free(t->sni); free(t->path); free(t->kind); free(t->ident); free(t->route); }
static int tg_parse(const char *j, Target *t, St *st) {
    if (!jvalid(j, '{')) return fail(st, BAD_CONFIG, "target is not a JSON object"), 0;
    t->host = jgets(j, "host"); t->sni = jgets(j, "sni"); t->path = jgets(j, "path");
    t->kind = jgets(j, "kind"); t->ident = jgets(j, "ident"); t->route = jgets(j, "route");
    t->port = jgeti(j, "port", 0);
    if (!t->host || !*t->host || strlen(t->host) > 253 || strpbrk(t->host, " \r\n/"))
        return fail(st, BAD_CONFIG, "bad host"), 0;
    if (t->port < 1 || t->port > 65535) return fail(st, BAD_CONFIG, "bad port"), 0;
    if (t->path && (*t->path != '/' || strpbrk(t->path, " \r\n"))) return fail(st, BAD_CONFIG, "bad path"), 0;
    if (t->sni && strpbrk(t->sni, " \r\n/")) return fail(st, BAD_CONFIG, "bad sni"), 0;
    int mesh = t->kind && !strcmp(t->kind, "ygg"), e = t->ident && !strcmp(t->ident, "eph");
    pthread_mutex_lock(&mu);
    int up = e ? eph.on : !mesh || node.on;
    pthread_mutex_unlock(&mu);
    if (!up) return fail(st, NO_NODE, e ? "eph node not running" : "node not running"), 0;
    return 1;
}
RB FN(net_probe)(RB tj, uint64_t budget, St *st) {
    char *j = rb_cstr(tj);
    Target t = {0};
    RB out = NONE;
    long long t0 = now_ms();
    if (need_config(st) && tg_parse(j, &t, st)) {
        int fd = dial(deadline(budget));
        if (fd < 0) dial_fail(st, fd);
        else {
            close(fd);
            B b = {0};
            b_put(&b, "{\"ok\":true,\"host\":", 18); b_jstr(&b, t.host);
            b_fmt(&b, ",\"port\":%ld,\"rttMs\":%lld,\"via\":", t.port, now_ms() - t0);
            b_jstr(&b, upstream_name()); b_put(&b, "}", 1);
            out = b_rb(&b);
        }
    }
    tg_free(&t); free(j);
    return out;
}
RB FN(net_open)(RB tj, uint64_t budget, St *st) {
    char *j = rb_cstr(tj);
    Target t = {0};
    RB out = NONE;
    long long dl = deadline(budget);
    int fd = -1;
    if (!need_config(st) || !tg_parse(j, &t, st)) goto done;
    if ((fd = dial(dl)) < 0) { dial_fail(st, fd); goto done; }
    uint8_t k[16], dg[20];
    char key[32], acc[96], want[32], *h = t.sni && *t.sni ? t.sni : t.host;
    rnd(k, 16); b64(k, 16, key);
    B q = {0}, in = {0};
    b_fmt(&q, "GET %s HTTP/1.1\r\nHost: %s%s%s:%ld\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
          "Sec-WebSocket-Key: %s\r\nSec-WebSocket-Version: 13\r\n\r\n", t.path ? t.path : "/",
          strchr(h, ':') ? "[" : "", h, strchr(h, ':') ? "]" : "", t.port, key);
    int rc = send_all(fd, q.p, q.n, dl) ? -1 : 0;
    uint8_t *e = NULL;
    while (!rc && !(in.n && (e = memmem(in.p, in.n, "\r\n\r\n", 4)))) {
        int k = in.n > 16384 ? -1 : recv_more(fd, &in, dl);
        rc = k > 0 ? 0 : k == -2 ? -2 : -1;
    }
    Resp r = {0};
    if (!e) fail(st, rc == -2 ? TIMEOUT : WS_HANDSHAKE, "no upgrade response");
    else if (parse_head(in.p, e - in.p, &r) || r.status != 101) fail(st, WS_HANDSHAKE, "upgrade refused: %d", r.status);
    else {
        snprintf(acc, sizeof acc, "%s258EAFA5-E914-47DA-95CA-C5AB0DC85B11", key);
        sha1((uint8_t *)acc, strlen(acc), dg); b64(dg, 20, want);
        const char *got = "";
        for (int i = 0; i < r.nh; i++) if (!strcasecmp(r.hn[i], "sec-websocket-accept")) got = r.hv[i];
        if (strcmp(got, want)) fail(st, WS_HANDSHAKE, "bad Sec-WebSocket-Accept");
        else {
            B rest = {0};
            b_put(&rest, e + 4, in.n - (e + 4 - in.p));
            uint64_t id = c_add(fd, 1, &rest);
            fd = -1;
            if (!id) fail(st, LIMIT, "too many sockets");
            else {
                B b = {0};
                int via = (t.kind && !strcmp(t.kind, "ygg")) || (t.ident && !strcmp(t.ident, "eph")) ? 1
                        : t.route && !strcmp(t.route, "proxy") ? 2 : 0;
                b_be(&b, id, 8); b_be(&b, via, 1);
                out = b_rb(&b);
                pthread_mutex_lock(&mu); opens++; pthread_mutex_unlock(&mu);
                lkg_note(t.host);
            }
        }
    }
    resp_free(&r); free(q.p); free(in.p);
done:
    if (fd >= 0) close(fd);
    tg_free(&t); free(j);
    return out;
}
void FN(ws_send)(uint64_t id, RB bytes, St *st) {
    R r = { bytes.data, bytes.len, 0 };
    size_t n; const uint8_t *p = r_bytes(&r, &n);
    Conn *c = c_get(id, 1);
    if (!c || c->closed) fail(st, WS_CLOSED, "socket closed");
    else if (ws_frame(c, 2, p, n)) fail(st, WS_CLOSED, "send failed");
    if (c) c_put(c);
    free(bytes.data);
}
static RB ws_event(int kind, int code, const uint8_t *p, size_t n) {
    B b = {0};
    b_be(&b, kind, 1); b_be(&b, code, 2); b_bytes(&b, p, n);
    return b_rb(&b);
}
RB FN(ws_recv)(uint64_t id, uint64_t timeout, St *st) {
    Conn *c = c_get(id, 1);
    long long dl = deadline(timeout);
    RB out = NONE;
    if (!c) { fail(st, WS_CLOSED, "socket closed"); return NONE; }
    pthread_mutex_lock(&c->rl);
    while (!out.data) {
        if (c->closed) { out = ws_event(2, c->ccode, NULL, 0); break; }
        uint8_t *f = c->rx.p;
        size_t have = c->rx.n, hl = 2;
        uint64_t n = 0;
        int ready = 0;
        if (have >= 2) {
            int l7 = f[1] & 127, ext = l7 == 126 ? 2 : l7 == 127 ? 8 : 0;
            hl = 2 + ext + (f[1] & 128 ? 4 : 0);
            if (have >= hl) {
                n = l7 < 126 ? (uint64_t)l7 : 0;
                for (int i = 0; i < ext; i++) n = n << 8 | f[2 + i];
                if (n > (16u << 20)) { fail(st, LIMIT, "message too large"); c->closed = 1; c->ccode = 1009; break; }
                ready = have - hl >= n;
            }
        }
        if (!ready) {
            int k = recv_more(c->fd, &c->rx, dl);
            if (k == -2) { out = ws_event(0, 0, NULL, 0); break; }
            if (k <= 0 && !c->closed) { c->closed = 1; c->ccode = 1006; }
            continue;
        }
        uint8_t *p = f + hl, op = f[0] & 15;
        if (f[1] & 128) for (size_t i = 0; i < n; i++) p[i] ^= f[hl - 4 + (i & 3)];
        if (op == 1 || op == 2 || op == 0) {
            b_put(&c->frag, p, n);
            if (f[0] & 128) { out = ws_event(1, 0, c->frag.p, c->frag.n); c->frag.n = 0; }
        } else if (op == 8) {
            c->ccode = n >= 2 ? p[0] << 8 | p[1] : 1005;
            ws_frame(c, 8, p, n >= 2 ? 2 : 0);
            c->closed = 1;
            out = ws_event(2, c->ccode, n > 2 ? p + 2 : NULL, n > 2 ? n - 2 : 0);
        } else if (op == 9) ws_frame(c, 10, p, n);
        memmove(f, f + hl + n, have - hl - n);
        c->rx.n -= hl + n;
    }
    pthread_mutex_unlock(&c->rl);
    c_put(c);
    return out;
}
void FN(ws_close)(uint64_t id, int16_t code, St *st) {
    (void)st;
    Conn *c = c_get(id, 1);
    if (!c) return;
    uint8_t p[2] = { (uint8_t)((uint16_t)code >> 8), (uint8_t)code };
    if (!c->closed) ws_frame(c, 8, p, 2);
    c->closed = 1; c->ccode = (uint16_t)code;
    c_kill(c); c_put(c);
}

/* ---- mesh sockets ---- */
uint64_t FN(mesh_open_tls)(RB ip, int16_t port, RB sni, uint64_t timeout, St *st) {
    char *a = rb_cstr(ip), *s = rb_cstr(sni);
    uint8_t tmp[16];
    uint64_t id = 0;
    pthread_mutex_lock(&mu);
    int up = node.on;
    pthread_mutex_unlock(&mu);
    if (!up) fail(st, NO_NODE, "node not running");
    else if ((inet_pton(AF_INET6, a, tmp) != 1 && inet_pton(AF_INET, a, tmp) != 1) || !(uint16_t)port)
        fail(st, BAD_CONFIG, "bad address or port");
    else {
        int fd = dial(deadline(timeout));
        if (fd < 0) dial_fail(st, fd);
        else if (!(id = c_add(fd, 0, NULL))) fail(st, LIMIT, "too many sockets");
    }
    free(a); free(s);
    return id;
}
RB FN(mesh_read)(uint64_t id, uint64_t max, uint64_t timeout, St *st) {
    Conn *c = c_get(id, 0);
    RB out = NONE;
    if (!c) { fail(st, MESH_IO, "socket closed"); return NONE; }
    pthread_mutex_lock(&c->rl);
    int k = c->rx.n ? 1 : recv_more(c->fd, &c->rx, deadline(timeout));
    if (k == -2) fail(st, TIMEOUT, "no data");
    else if (k < 0) fail(st, MESH_IO, "read failed");
    else {
        size_t n = c->rx.n < max ? c->rx.n : (size_t)max;
        out = rb_bytes(c->rx.p, n);
        memmove(c->rx.p, c->rx.p + n, c->rx.n - n);
        c->rx.n -= n;
    }
    pthread_mutex_unlock(&c->rl);
    c_put(c);
    return out;
}
uint64_t FN(mesh_write)(uint64_t id, RB bytes, St *st) {
    R r = { bytes.data, bytes.len, 0 };
    size_t n; const uint8_t *p = r_bytes(&r, &n);
    Conn *c = c_get(id, 0);
    if (!c) fail(st, MESH_IO, "socket closed");
    else {
        pthread_mutex_lock(&c->wl);
        if (send_all(c->fd, p, n, deadline(30000))) fail(st, MESH_IO, "write failed");
        pthread_mutex_unlock(&c->wl);
        c_put(c);
    }
    free(bytes.data);
    return st->code ? 0 : n;
}
void FN(mesh_close)(uint64_t id, St *st) {
    (void)st;
    Conn *c = c_get(id, 0);
    if (c) { c_kill(c); c_put(c); }
}

/* ---- site visits ---- */
static int ticket_origin(const char *t, char oid[33]) {
    char *o = jvalid(t, '{') ? jgets(t, "origin_id") : NULL;
    int ok = o && strlen(o) == 32 && strspn(o, "0123456789abcdef") == 32;
    if (ok) memcpy(oid, o, 33);
    free(o);
    return ok;
}
static RB opened(uint64_t id, const char *host, const char *err) {
    B b = {0};
    b_be(&b, id, 8); b_str(&b, host); b_str(&b, err);
    return b_rb(&b);
}
void FN(site_prepare)(RB ticket, RB pin, RB avoid, RB mode, St *st) {
    (void)st;
    char *t = rb_cstr(ticket), oid[33];
    if (ticket_origin(t, oid)) { pthread_mutex_lock(&mu); prepared++; pthread_mutex_unlock(&mu); }
    free(t); free(pin.data); free(avoid.data); free(mode.data);
}
RB FN(site_open)(RB ticket, RB pin, RB avoid, RB mode, int8_t remember, uint64_t budget, St *st) {
    (void)st;
    char *t = rb_cstr(ticket), *m = rb_cstr(mode), oid[33], host[96] = "";
    const char *err = "";
    uint64_t id = 0;
    free(pin.data); free(avoid.data);
    if (!ticket_origin(t, oid)) err = "ticket";
    else if (strcmp(m, "clearnet") && strcmp(m, "ygg") && strcmp(m, "auto")) err = "engine";
    else {
        int fd = dial(deadline(budget));
        if (fd < 0) err = "offline";
        else {
            close(fd);
            uint8_t r[8]; char rh[17];
            rnd(r, 8); tohex(r, 8, rh);
            snprintf(host, sizeof host, remember ? "%s.eph.invalid" : "%s-%s.eph.invalid", oid, rh);
            pthread_mutex_lock(&mu);
            if (nsites == 64) err = "engine";
            else { id = next_id++; sites[nsites].id = id; snprintf(sites[nsites++].host, sizeof host, "%s", host); }
            pthread_mutex_unlock(&mu);
        }
    }
    free(t); free(m);
    return *err ? opened(0, "", err) : opened(id, host, "");
}
RB FN(site_fetch)(uint64_t id, RB method, RB target, RB headers, RB body, int8_t nav, uint64_t budget, St *st) {
    (void)st; (void)nav;
    char *m = rb_cstr(method), *tg = rb_cstr(target), host[96] = "";
    const char *err = "";
    long long dl = deadline(budget);
    B hs = {0}, b = {0};
    Resp r = {0};
    R hr = { headers.data, headers.len, 0 }, br = { body.data, body.len, 0 };
    pthread_mutex_lock(&mu);
    for (int i = 0; i < nsites; i++) if (sites[i].id == id) memcpy(host, sites[i].host, sizeof host);
    pthread_mutex_unlock(&mu);
    for (long n = (long)r_be(&hr, 4), i = 0; i < n && hr.o <= hr.n; i++) {
        char *k = r_str(&hr), *v = r_str(&hr);
        if (*k && !strpbrk(k, ":\r\n") && !strpbrk(v, "\r\n")) b_fmt(&hs, "%s: %s\r\n", k, v);
        free(k); free(v);
    }
    size_t bn = 0;
    const uint8_t *bp = br.n && r_be(&br, 1) ? r_bytes(&br, &bn) : NULL;
    if (bp) b_fmt(&hs, "Content-Length: %zu\r\n", bn);
    if (!*host) err = "closed";
    else if (strcmp(m, "GET") && strcmp(m, "HEAD")) err = "method";
    else if (*tg != '/' || tg[1] == '/' || strlen(tg) > 2048 || strpbrk(tg, " \\\r\n\t")) err = "target";
    else {
        int rc = http(m, host, tg, &hs, dl, &r);
        err = rc == -4 ? "upstream" : rc ? "offline" : r.status >= 300 && r.status < 400 ? "redirect" : "";
    }
    b_be(&b, *err ? 0 : r.status, 2);
    b_str(&b, *err ? "" : r.reason); b_str(&b, *err ? "" : r.mime);
    b_be(&b, !*err && r.charset[0], 1);
    if (!*err && r.charset[0]) b_str(&b, r.charset);
    b_be(&b, *err ? 0 : r.nh, 4);
    for (int i = 0; !*err && i < r.nh; i++) { b_str(&b, r.hn[i]); b_str(&b, r.hv[i]); }
    b_bytes(&b, *err ? NULL : r.body.p, *err ? 0 : r.body.n);
    b_str(&b, err);
    resp_free(&r); free(hs.p); free(m); free(tg); free(headers.data); free(body.data);
    return b_rb(&b);
}
uint32_t FN(site_live)(St *st) {
    (void)st;
    pthread_mutex_lock(&mu);
    uint32_t n = (uint32_t)nsites;
    pthread_mutex_unlock(&mu);
    return n;
}
void FN(site_close)(uint64_t id, St *st) {
    (void)st;
    pthread_mutex_lock(&mu);
    for (int i = 0; i < nsites; i++) if (sites[i].id == id) sites[i--] = sites[--nsites];
    pthread_mutex_unlock(&mu);
}
void FN(site_close_all)(St *st) { (void)st; pthread_mutex_lock(&mu); nsites = 0; pthread_mutex_unlock(&mu); }
