package chat.aster.app

/** pure wire codec for the watch push path: framing, error and push parsing, and the ring decision, with no
    network. outgoing frames are padded up to the smallest fitting bucket size. */
object WatchCodec {
    /** push `resp_id`: the 4-byte LE field frame() writes at offset 0 */
    const val ID_PUSH = 0
    /** postcard variant of `Response::Error` */
    private const val RESP_ERROR = 5
    /** postcard variant of the mail-activity push */
    private const val RESP_MAIL_ACTIVITY = 14
    /** bytes per expect slot and per hit tail */
    const val TAIL = 16
    private val BUCKETS = intArrayOf(512, 2048, 8192, 16384, 65519)

    fun frame(id: Int, body: ByteArray): ByteArray {
        val n = body.size + 4
        // the size includes the 4-byte id. a 600-byte body gives n = 604, which pads to 2048.
        // anything over 65519 goes out at its exact size, unpadded.
        val size = BUCKETS.firstOrNull { n <= it } ?: n
        val out = ByteArray(size)
        for (i in 0 until 4) out[i] = ((id ushr (8 * i)) and 0xff).toByte()  // u32 LE `resp_id:` first field
        System.arraycopy(body, 0, out, 4, body.size)
        return out  // padding is zeros after the body
    }

    /** strip the 4-byte LE `resp_id:` that prefixes every server frame. returns null if short. */
    fun unframe(pt: ByteArray): Pair<Int, ByteArray>? {
        // needs the 4-byte id plus at least one body byte.
        if (pt.size < 5) return null
        // ids at or above 2^31 come out negative, since the result is a signed Int.
        val id = (pt[0].toInt() and 0xff) or ((pt[1].toInt() and 0xff) shl 8) or
            ((pt[2].toInt() and 0xff) shl 16) or ((pt[3].toInt() and 0xff) shl 24)
        return id to pt.copyOfRange(4, pt.size)
    }

    /** true if the frame body is a `Response::Error` (postcard variant 5), so callers won't parse it as data */
    fun isError(body: ByteArray): Boolean = body.isNotEmpty() && body[0].toInt() == RESP_ERROR

    /** a `Response::Error { err: Cow<str> }` message string (varint len + utf8); null if not an error frame */
    fun errorText(body: ByteArray): String? {
        if (!isError(body)) return null
        val p = intArrayOf(1)
        val len = varint(body, p) ?: return ""
        // a length over 512 or one running past the body gives "", which isOldRelay also treats as
        // an old relay.
        if (len > 512 || p[0] + len > body.size) return ""
        return String(body, p[0], len.toInt(), Charsets.UTF_8)
    }

    /** the relay rejected the watch for a non-capacity reason: an old build that answers `bad request`, one that
        only takes the watch over websockets (`watch: ws only`), or an empty error text. */
    fun isOldRelay(err: String): Boolean =
        err == "bad request" || err == "watch: ws only" || err.isEmpty()

    /** the relay's watch table is full */
    fun isFull(err: String): Boolean = err == "watch: capacity"

    /**
     * one push frame's body -> the (idx, tail16) hits. postcard: varint count, then per hit `idx: u32` (varint)
     * followed by a fixed 16-byte `[u8;16]` (no length prefix). null if not a mail-activity frame or malformed.
     */
    fun hits(body: ByteArray): List<Pair<Int, ByteArray>>? {
        if (body.isEmpty() || body[0].toInt() != RESP_MAIL_ACTIVITY) return null
        val p = intArrayOf(1)
        val n = varint(body, p) ?: return null
        // the count is capped before it sizes the list, so a bogus varint can't force a huge
        // allocation.
        if (n > 4096) return null
        val out = ArrayList<Pair<Int, ByteArray>>(n.toInt())
        for (j in 0 until n.toInt()) {
            val idx = varint(body, p) ?: return null
            // the varint allows up to u32, so idx values past Int.MAX_VALUE are rejected, not
            // wrapped.
            if (p[0] + TAIL > body.size || idx > Int.MAX_VALUE) return null
            out += idx.toInt() to body.copyOfRange(p[0], p[0] + TAIL)
            p[0] += TAIL
        }
        return out
    }

    /** LEB128 varint as Long, advancing p[0]; null on EOF, more than 5 bytes, or a value past u32. */
    private fun varint(b: ByteArray, p: IntArray): Long? {
        var shift = 0; var v = 0L
        while (true) {
            // shifts 0, 7, 14, 21 and 28 allow at most 5 bytes.
            if (shift > 28) return null; if (p[0] >= b.size) return null
            val x = b[p[0]++].toInt() and 0xff
            v = v or (((x and 0x7f).toLong()) shl shift)
            // a fifth byte can set bits past 32, so the result is checked against the u32 range.
            if ((x and 0x80) == 0) return if (v <= 0xffffffffL) v else null
            shift += 7
        }
    }

    /** what one push frame decides: [ring] wakes the drain; [queue] marks that a still all-zero (fresh) slot rang.
        a fresh slot only rings when the caller allows queueing, and at most once per frame. */
    class Decision(val ring: Boolean, val queue: Boolean)

    fun decide(expect: ByteArray, hits: List<Pair<Int, ByteArray>>, rung: MutableSet<Long>, queueAllowed: Boolean): Decision {
        var ring = false
        var queue = false
        for ((idx, tail) in hits) {
            // a key joins rung only when its hit rings. a key already in rung skips the hit, so
            // the same idx and tail prefix never rings twice while the caller keeps the set.
            if (!rings(expect, idx, tail) || rungKey(idx, tail) in rung) continue
            // a filled slot rings whenever its tail matches, without limit.
            if (!isQueueSlot(expect, idx)) { rung.add(rungKey(idx, tail)); ring = true; continue }
            // all-zero slot: one queued ring per frame, and only when the caller allows it
            if (queueAllowed && !queue) { rung.add(rungKey(idx, tail)); queue = true; ring = true }
        }
        return Decision(ring, queue)
    }

    /** the rung dedup key: idx in the high 32 bits, the tail's first 4 bytes below. */
    fun rungKey(idx: Int, tail: ByteArray): Long =
        (idx.toLong() shl 32) or ((tail[0].toLong() and 0xff) shl 24) or
        ((tail[1].toLong() and 0xff) shl 16) or ((tail[2].toLong() and 0xff) shl 8) or (tail[3].toLong() and 0xff)

    /** a queue-eligible slot: covered by expect and still all-zero. */
    fun isQueueSlot(expect: ByteArray, idx: Int): Boolean =
        idx in 0..<(expect.size / TAIL) && (0 until TAIL).all { expect[idx * TAIL + it].toInt() == 0 }

    /** ring iff the idx is covered AND (covered slot all-zero OR the tail == expect[idx]) */
    fun rings(expect: ByteArray, idx: Int, tail: ByteArray): Boolean {
        // the bound is checked in Long so a large idx can't overflow idx * TAIL.
        if (idx < 0 || idx.toLong() * TAIL + TAIL > expect.size || tail.size != TAIL) return false
        var allZero = true; var equal = true
        for (i in 0 until TAIL) {
            val e = expect[idx * TAIL + i]
            if (e.toInt() != 0) allZero = false
            if (e != tail[i]) equal = false
        }
        return allZero || equal
    }
}
