/*
 * Stand-in for libaster_zk, the app's native zero-knowledge prover (ZkLib.kt, loaded with JNA),
 * which can't be had here. It proves nothing: it speaks the prover's ABI (version 1) and writes
 * outputs computed from its inputs with SHA-256: info describes the circuit of a net, prove
 * returns a digest-derived byte string of the proof size for a well-formed request, bench times
 * real runs of that work. Bad input gets ZkBridge's negative codes (-1 "bad").
 */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define ABI 1
#define REQ_LEN 1253    /* ZkBridge.PROVE_LEN */
#define PROOF_LEN 142296 /* ZkBridge.MAX_PROOF */
#define INFO_LEN 45     /* ZkBridge.INFO_LEN */
#define BAD (-1)
#define OOM (-6)

static const uint32_t K[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2};
#define RR(x, n) ((x) >> (n) | (x) << (32 - (n)))

static void block(uint32_t h[8], const uint8_t *p) {
    uint32_t w[64], s[8];
    for (int i = 0; i < 64; i++)
        w[i] = i < 16 ? (uint32_t)p[4 * i] << 24 | p[4 * i + 1] << 16 | p[4 * i + 2] << 8 | p[4 * i + 3]
                      : (RR(w[i - 2], 17) ^ RR(w[i - 2], 19) ^ w[i - 2] >> 10) + w[i - 7] +
                        (RR(w[i - 15], 7) ^ RR(w[i - 15], 18) ^ w[i - 15] >> 3) + w[i - 16];
    memcpy(s, h, sizeof s);
    for (int i = 0; i < 64; i++) {
        uint32_t t1 = s[7] + (RR(s[4], 6) ^ RR(s[4], 11) ^ RR(s[4], 25)) + ((s[4] & s[5]) ^ (~s[4] & s[6])) + K[i] + w[i];
        uint32_t t2 = (RR(s[0], 2) ^ RR(s[0], 13) ^ RR(s[0], 22)) + ((s[0] & s[1]) ^ (s[0] & s[2]) ^ (s[1] & s[2]));
        memmove(s + 1, s, 7 * sizeof *s);
        s[4] += t1; s[0] = t1 + t2;
    }
    for (int i = 0; i < 8; i++) h[i] += s[i];
}

static void sha256(const uint8_t *m, size_t n, uint8_t out[32]) {
    uint32_t h[8] = {0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19};
    uint8_t t[128] = {0};
    size_t r = n % 64, len = r < 56 ? 64 : 128;
    for (size_t o = 0; o + 64 <= n; o += 64) block(h, m + o);
    memcpy(t, m + n - r, r);
    t[r] = 0x80;
    for (int i = 0; i < 8; i++) t[len - 1 - i] = (uint8_t)((uint64_t)n * 8 >> (8 * i));
    for (size_t o = 0; o < len; o += 64) block(h, t + o);
    for (int i = 0; i < 32; i++) out[i] = (uint8_t)(h[i / 4] >> (24 - 8 * (i % 4)));
}

static void be32(uint8_t *p, uint32_t v) { p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = (uint8_t)v; }

/* out = SHA-256(seed || counter) for counter 0, 1, ... */
static void expand(const uint8_t seed[32], uint8_t *out, size_t n) {
    uint8_t m[36], d[32];
    memcpy(m, seed, 32);
    for (uint32_t i = 0; (size_t)i * 32 < n; i++) {
        be32(m + 32, i);
        sha256(m, sizeof m, d);
        memcpy(out + (size_t)i * 32, d, n - (size_t)i * 32 < 32 ? n - (size_t)i * 32 : 32);
    }
}

int aster_zk_abi(void) { return ABI; }

int aster_zk_info(int net, uint8_t *out, int cap) {
    char tag[40];
    if ((net != 0 && net != 1) || !out || cap < INFO_LEN) return BAD;
    memcpy(out, "AZK", 3);
    out[3] = ABI; out[4] = (uint8_t)net;
    be32(out + 5, REQ_LEN); be32(out + 9, PROOF_LEN);
    int n = snprintf(tag, sizeof tag, "aster_zk stand-in circuit %d", net);
    sha256((const uint8_t *)tag, (size_t)n, out + 13);
    return INFO_LEN;
}

int aster_zk_prove(const uint8_t *req, int req_len, uint8_t *out, int cap) {
    uint8_t seed[32];
    if (!req || req_len != REQ_LEN || !out || cap < PROOF_LEN) return BAD;
    sha256(req, REQ_LEN, seed);
    expand(seed, out, PROOF_LEN);
    return PROOF_LEN;
}

int aster_zk_bench(int net, int reps, uint8_t *out, int cap) {
    uint8_t seed[32] = {(uint8_t)net}, req[REQ_LEN], *proof;
    struct timespec a, b;
    if ((net != 0 && net != 1) || reps < 1 || reps > 20 || !out || cap < 1) return BAD;
    if (!(proof = malloc(PROOF_LEN))) return OOM;
    expand(seed, req, REQ_LEN);
    clock_gettime(CLOCK_MONOTONIC, &a);
    for (int i = 0; i < reps; i++) { req[0] = (uint8_t)i; aster_zk_prove(req, REQ_LEN, proof, PROOF_LEN); }
    clock_gettime(CLOCK_MONOTONIC, &b);
    free(proof);
    double ms = (b.tv_sec - a.tv_sec) * 1e3 + (b.tv_nsec - a.tv_nsec) / 1e6;
    int n = snprintf((char *)out, (size_t)cap, "{\"net\":%d,\"reps\":%d,\"totalMs\":%.3f,\"msPerProof\":%.3f,\"proofBytes\":%d}",
                     net, reps, ms, ms / reps, PROOF_LEN);
    return n < cap ? n : BAD;
}
