package chat.aster.app

/**
 * Timing policy for the `:eph` identity: when to rotate it, when to stop it while idle,
 * and how long to let the network settle after a change.
 */
object EphPolicy {
  /**
   * A soft rotation waits for streams to close. The hard cap follows one hour later, so a stream
   * held open past 25 h is cut.
   */
  const val ROTATE_MS = 24L * 3600_000L      // soft: rotate only when no stream is open
  /**
   * With age 24.5 h and 2 streams, rotation is not due. At 25 h it is due regardless.
   */
  const val ROTATE_HARD_MS = 25L * 3600_000L // hard: rotate even with streams
  // idle-stop: stop when unused for this long
  const val IDLE_STOP_MS = 10L * 60_000L
  // network-change: let addresses settle before rotating
  const val NET_SETTLE_MS = 3_000L

  /** Rotate the :eph identity? Age-based; the hard cap ignores open streams. */
  fun rotateDue(ageMs: Long, streams: Int): Boolean =
    ageMs >= ROTATE_HARD_MS || (ageMs >= ROTATE_MS && streams == 0)

  /** Idle-stop :eph when nothing is open and it has been unused long enough? */
  fun idleStop(sinceUseMs: Long, streams: Int): Boolean =
    streams == 0 && sinceUseMs >= IDLE_STOP_MS

  /** A known network that differs from the one at start calls for a rotation. */
  fun networkRotate(atStart: String?, now: String?): Boolean =
    atStart != null && now != null && atStart != now

  /** Remaining wait for the network to settle after a change. */
  fun settleWaitMs(sinceChangeMs: Long): Long =
    (NET_SETTLE_MS - sinceChangeMs).coerceIn(0L, NET_SETTLE_MS)
}
