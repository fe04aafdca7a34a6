/*
 * Parses UTF-8 bytes as JSON and fails on any input that does not match the grammar exactly. parse
 * first decodes the bytes with a decoder that reports bad sequences, then runs the
 * recursive-descent reader P over the text. P moves one cursor i forward, and value picks a branch
 * from the next char. Objects become LinkedHashMaps in key order, arrays become ArrayLists, and
 * literals become Boolean or null. Numbers become Num holding their source text. Every failure
 * throws Bad with a short reason.
 */
package chat.aster.app

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

/**
 * Strict RFC 8259 parser. Unlike org.json it rejects duplicate keys, trailing data, control
 * characters, invalid UTF-8 and non-standard numbers.
 */
object StrictJson {
    /**
     * Thrown for every parse failure; the message names the failing rule, such as "depth" or
     * "duplicate key".
     */
    class Bad(msg: String) : Exception(msg)

    // A number kept as its original text.
    class Num(val raw: String)

    /**
     * Returns Map, List, String, Num, Boolean or null, with the whole input used by one top-level
     * value.
     */
    fun parse(bytes: ByteArray): Any? {
        val t = try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString()
        } catch (e: CharacterCodingException) { throw Bad("utf8") }
        /**
         * Starting at depth 0 means a top-level container has depth 1.
         */
        val p = P(t)
        val v = p.value(0); p.ws()
        /**
         * Only whitespace may follow the value, so "[1] x" fails here.
         */
        if (p.i != p.t.length) throw Bad("trailing data")
        return v
    }

    /**
     * Each nested object or array adds one, so up to 127 nested containers parse and the 128th
     * throws.
     */
    private const val MAX_DEPTH = 127

    private class P(val t: String) {
        /**
         * Index of the next unread char; every reader advances it past what it consumed.
         */
        var i = 0
        /**
         * Only the four JSON whitespace chars are skipped.
         */
        fun ws() {
            while (i < t.length && (t[i] == ' ' || t[i] == '\t' || t[i] == '\n' || t[i] == '\r')) i++
        }
        /**
         * Any char that starts no other value goes to num, which rejects it with "value".
         */
        fun value(depth: Int): Any? {
            ws(); if (i >= t.length) throw Bad("eof")
            return when (t[i]) {
                '{' -> obj(depth + 1); '[' -> arr(depth + 1); '"' -> str()
                't' -> lit("true", true); 'f' -> lit("false", false); 'n' -> lit("null", null)
                else -> num()
            }
        }
        /**
         * Matches only the exact word; "nul" throws, while "trues" reads true and the extra 's'
         * later fails as trailing data or a missing separator.
         */
        private fun lit(s: String, v: Any?): Any? {
            if (!t.startsWith(s, i)) throw Bad("value")
            i += s.length; return v
        }
        private fun expect(c: Char) {
            if (i >= t.length || t[i] != c) throw Bad("expected $c"); i++
        }
        /**
         * Entered with i on '{'; a ',' directly before '}' fails, because the loop then requires a
         * key.
         */
        private fun obj(depth: Int): Map<String, Any?> {
            if (depth > MAX_DEPTH) throw Bad("depth")
            i++; val out = LinkedHashMap<String, Any?>(); ws()
            if (i < t.length && t[i] == '}') { i++; return out }
            while (true) {
                ws(); if (i >= t.length || t[i] != '"') throw Bad("key"); val k = str()
                // A second "a" in {"a":1,"a":2} throws rather than overwrite.
                if (out.containsKey(k)) throw Bad("duplicate key")
                ws(); expect(':'); out[k] = value(depth); ws()
                if (i < t.length && t[i] == ',') { i++; continue }
                expect('}'); return out
            }
        }
        private fun arr(depth: Int): List<Any?> {
            if (depth > MAX_DEPTH) throw Bad("depth")
            i++; val out = ArrayList<Any?>(); ws()
            if (i < t.length && t[i] == ']') { i++; return out }
            while (true) {
                out.add(value(depth)); ws()
                if (i < t.length && t[i] == ',') { i++; continue }
                expect(']'); return out
            }
        }
        /**
         * Reads exactly four hex digits in either case: "00E9" gives 0xE9.
         */
        private fun hex4(): Int {
            if (i + 4 > t.length) throw Bad("escape"); var v = 0
            for (k in 0 until 4) { val c = t[i + k]
                val d = when (c) { in '0'..'9' -> c - '0'; in 'a'..'f' -> c - 'a' + 10
                    in 'A'..'F' -> c - 'A' + 10; else -> throw Bad("escape") }; v = (v shl 4) or d }
            i += 4; return v
        }
        private fun str(): String {
            i++; val sb = StringBuilder()
            while (true) { if (i >= t.length) throw Bad("eof in string")
                val c = t[i++]
                // Raw chars below U+0020, such as a literal newline, must be escaped; U+007F
                // passes.
                when { c == '"' -> return sb.toString(); c < ' ' -> throw Bad("control char")
                    c != '\\' -> sb.append(c)
                    else -> {
                        if (i >= t.length) throw Bad("escape")
                        when (t[i++]) {
                            '"' -> sb.append('"'); '\\' -> sb.append('\\'); '/' -> sb.append('/')
                            'b' -> sb.append('\b'); 'f' -> sb.append('\u000c'); 'n' -> sb.append('\n')
                            'r' -> sb.append('\r'); 't' -> sb.append('\t')
                            'u' -> { val u = hex4(); when {
                                // A low surrogate is valid only as the second half of a pair.
                                u in 0xdc00..0xdfff -> throw Bad("lone low surrogate")
                                u in 0xd800..0xdbff -> { if (i + 1 >= t.length || t[i] != '\\' || t[i + 1] != 'u')
                                    throw Bad("lone high surrogate"); i += 2; val lo = hex4()
                                    if (lo !in 0xdc00..0xdfff) throw Bad("lone high surrogate")
                                    sb.append(u.toChar()).append(lo.toChar()) }
                                else -> sb.append(u.toChar()) } }
                            else -> throw Bad("escape")
                        } } } }
        }
        /**
         * Requires at least one digit, so "1." and "1e" fail.
         */
        private fun digits() { val s = i; while (i < t.length && t[i] in '0'..'9') i++
            if (i == s) throw Bad("number") }
        // Returns the number's exact text; values that are not a finite Double are rejected.
        private fun num(): Num {
            val s = i
            if (i < t.length && t[i] == '-') i++
            if (i >= t.length) throw Bad("value")
            // A leading '0' takes no more digits, so in "01" the '1' is left over and the parse
            // fails.
            if (t[i] == '0') i++ else if (t[i] in '1'..'9') digits() else throw Bad("value")
            if (i < t.length && t[i] == '.') { i++; digits() }
            if (i < t.length && (t[i] == 'e' || t[i] == 'E')) {
                i++; if (i < t.length && (t[i] == '+' || t[i] == '-')) i++; digits() }
            val raw = t.substring(s, i)
            // An exponent such as 1e400 becomes Infinity and is rejected; underflow to zero is
            // accepted.
            val d = raw.toDouble()
            if (d.isInfinite() || d.isNaN()) throw Bad("number range")
            return Num(raw)
        }
    }
}
