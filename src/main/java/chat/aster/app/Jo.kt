/*
 * Builds JSON object text incrementally: put appends a comma-separated key and value, and toString
 * adds the closing brace without changing the buffer, so it can be called repeatedly and more puts
 * can follow. Maps become nested Jo objects, and types outside the list are quoted strings.
 */
package chat.aster.app

import java.util.Locale

/** Minimal JSON object writer. Values may be strings, Int, Long, Boolean,
 *  null, nested [Jo], lists and maps; anything else is written as its
 *  string form. */
class Jo {
    private val sb = StringBuilder("{")
    private var first = true

    /**
     * Keys are not checked, so a duplicate key is written twice.
     */
    fun put(k: String, v: Any?): Jo {
        if (!first) sb.append(',')
        first = false
        str(sb, k); sb.append(':'); value(sb, v)
        return this
    }

    override fun toString(): String = sb.toString() + "}"

    companion object {
        /**
         * err("x") gives {"error":"x"}.
         */
        fun err(code: String): String = Jo().put("error", code).toString()

        private fun str(sb: StringBuilder, s: String) {
            sb.append('"')
            for (c in s) {
                when {
                    c == '"' -> sb.append("\\\"")
                    c == '\\' -> sb.append("\\\\")
                    c < ' ' || c == '\u2028' || c == '\u2029' ->
                        sb.append("\\u").append("%04x".format(Locale.ROOT, c.code))
                    else -> sb.append(c)
                }
            }
            sb.append('"')
        }

        private fun value(sb: StringBuilder, v: Any?) {
            // A Double falls to the last branch and is quoted: 1.5 is written as "1.5".
            when (v) {
                null -> sb.append("null")
                is String -> str(sb, v)
                is Boolean, is Int, is Long -> sb.append(v.toString())
                is Jo -> sb.append(v.toString())
                is List<*> -> {
                    sb.append('[')
                    v.forEachIndexed { i, e -> if (i > 0) sb.append(','); value(sb, e) }
                    sb.append(']')
                }
                is Map<*, *> -> {
                    // Keys pass through a string template, so a null key becomes "null".
                    val inner = Jo(); for (e in v) inner.put("${e.key}", e.value)
                    sb.append(inner.toString())
                }
                else -> str(sb, v.toString())
            }
        }
    }
}
