/*
 * Chooses replacement peers while a node runs: each onPeers call compares the new peer snapshot
 * with the previous one. For every peer that was up with latency above MAX_PING_MS and has since
 * dropped out, it takes the next usable spare from a queue. The queue holds keyed spares whose
 * endpoints were not in the starting set. Replacements are capped at cap for the object's
 * lifetime, and an endpoint that once dropped out is never offered again.
 */
package chat.aster.app

class YggPeerReplace(
    spares: List<String>,
    start: List<String>,
    private val cap: Int = MAX_REPLACE,
) {
    data class Seen(val uri: String, val up: Boolean, val latencyMs: Double)

    private var added = 0
    private val removed = HashSet<String>()
    private var last: List<Seen> = emptyList()

    // Endpoint identity: the URI without its query part.
    private fun ep(u: String) = u.substringBefore('?')

    // Keyed spares not already in use, deduplicated by endpoint.
    private val pool = start.mapTo(HashSet()) { ep(it) }.let { used ->
        ArrayDeque(
            spares
                .filter { YggNode.isKeyedObfuscated(it) && used.add(ep(it)) },
        )
    }

    val exhausted: Boolean get() = added >= cap || pool.isEmpty()

    fun onPeers(now: List<Seen>): List<String> {
        val nowKeys = now.mapTo(HashSet()) { ep(it.uri) }
        // Only peers that were up and slow count. If A was up at 200 ms last time and is absent
        // now, A is replaced; at 100 ms it is not.
        val gone = last.filter { ep(it.uri) !in nowKeys && it.up && it.latencyMs > MAX_PING_MS }
        last = now
        val adds = ArrayList<String>()
        for (g in gone) {
            removed += ep(g.uri)
            val r = next(nowKeys)
            if (r != null) {
                adds += r
                nowKeys += ep(r)
            }
        }
        return adds
    }

    private fun next(nowKeys: HashSet<String>): String? {
        // Spares rejected here are still removed from the queue for good; only returned spares
        // count toward cap.
        while (added < cap) {
            val r = pool.removeFirstOrNull() ?: return null
            if (ep(r) !in removed && ep(r) !in nowKeys) {
                added += 1
                return r
            }
        }
        return null
    }

    companion object {
        const val MAX_PING_MS = 150.0

        const val MAX_REPLACE = 8
    }
}
