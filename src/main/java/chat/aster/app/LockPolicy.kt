package chat.aster.app

/**
 * Decides when to lock: every transition returns an [Act] (LOCK_NOW, SCHEDULE the
 * timer, CANCEL it, ...) that the caller carries out. Holds no Android refs (injectable
 * clock) so it stays a plain state machine.
 */
class LockPolicy(private val clock: () -> Long) {

  data class Act(val kind: Kind, val ms: Long = 0, val why: String = "")
  enum class Kind { NONE, SCHEDULE, CANCEL, LOCK_NOW, FALLBACK, FORCE }

  /** A running deferral: expires at [cap], optionally tied to a doc. */
  private class Defer(val cap: Long, val doc: String?)

  companion object {
    const val ACK_CAP = 15_000L
    const val ACK_FIRST = 3_000L
    const val GRACE_MS = 10_000L
    const val HOLD_MAX = 180_000L
    const val HOLD_NOFG = 60_000L
    const val HOLD_WINDOW = 2_000L

    /* Longest time each deferral reason may keep the lock off. */
    val DEFER_CAP: Map<String, Long> = mapOf(
      "call" to 14_400_000L,
      "import" to 1_800_000L,
      "export" to 1_800_000L,
      "keyswap" to 30_000L
    )

    private val NONE = Act(Kind.NONE)
    private val CANCEL = Act(Kind.CANCEL)
  }

  @Volatile
  var armed = false
    private set

  private var armedDoc: String? = null
  private var deadline = 0L
  private var holdUntil = 0L
  private var lockAcked = false
  private var lockDeadline = 0L
  private var lockDoc: String? = null

  /** a lock came due while deferred; lock as soon as the deferral ends */
  private var lockOnDefer = false
  private var pendingScreen = false
  private var picking = false

  var screenOnly = false

  private var stopped = false

  var graceMs = GRACE_MS
    private set

  private var stopFg = true

  /** when the current hold was set; holds count only if set within [HOLD_WINDOW] of the stop */
  private var holdSetAt = -1L
  private val defers = HashMap<String, Defer>()

  var lockSentAt = -1L
    private set

  val locking: Boolean
    get() = lockSentAt >= 0L

  val away: Boolean
    get() = stopped

  /** background locking applies unless screen-only mode is on and the app stopped in foreground */
  private val bgOn: Boolean
    get() = !screenOnly || !stopFg

  fun setArmed(on: Boolean, grace: Long, interactive: Boolean, doc: String?): Act {
    val now = clock()
    if (!on) {
      /* a disarm for the doc being locked is ignored */
      if (locking && doc != null && doc == lockDoc) return NONE
      armed = false
      armedDoc = null
      lockSentAt = -1L
      lockDoc = null
      if (doc != null) {
        if (defers.values.removeAll { it.doc == doc } && defers.isEmpty()) lockOnDefer = false
      }
      return idle(now)
    }
    armed = true
    armedDoc = doc
    graceMs = grace.coerceIn(0L, 60_000L)
    if (deferOn(now)) {
      if (pendingScreen || !interactive) lockOnDefer = true
      return NONE
    }
    if (!pendingScreen && interactive) {
      // A deadline of 0 means none is set.
      if (bgOn && stopped && deadline in 1..now) return lock(now, "pending")
      if (stopped && bgOn) {
        if (deadline == 0L) deadline = graceMs + now
        return Act(Kind.SCHEDULE, deadline - now)
      }
      return NONE
    }
    // Arming after a screen-off that came while unarmed, or when not interactive, locks at once.
    return lock(now, "pending")
  }

  fun onScreenOff(): Act {
    val now = clock()
    if (deferOn(now)) {
      lockOnDefer = true
      return NONE
    }
    if (!armed) {
      pendingScreen = true
      return NONE
    }
    if (locking) return NONE
    return lock(now, "screen")
  }

  fun onStop(interactive: Boolean, fg: Boolean): Act {
    stopped = true
    stopFg = fg
    if (!interactive) return onScreenOff()
    val now = clock()
    // A hold counts only while the picker is open or when it was set at most HOLD_WINDOW before
    // this stop, and only if it has not yet run out. For example, hold(5000) at t=0 then a stop at
    // t=1500 is held, but a stop at t=2500 is not.
    val held = (picking || (holdSetAt >= 0L && now - holdSetAt <= HOLD_WINDOW)) && holdUntil > now
    deadline = if (!held) {
      graceMs + now
    } else if (fg) {
      holdUntil
    } else {
      // When stopped outside the foreground, a hold keeps the lock off for at most 60 s from the
      // stop.
      minOf(holdUntil, HOLD_NOFG + now)
    }
    // A hold is used up by one stop and must be set again for the next one.
    holdSetAt = -1L
    holdUntil = 0L
    if (!deferOn(now) && armed) {
      // Stopping in the background without a hold locks at once instead of waiting out the grace
      // period.
      if (!fg && !held) return if (locking) NONE else lock(now, "bg")
      if (!bgOn) return idle(now)
      return Act(Kind.SCHEDULE, deadline - now)
    }
    return idle(now)
  }

  fun onStart(interactive: Boolean, keyguard: Boolean = false): Act {
    val now = clock()
    stopped = false
    if (interactive && (!screenOnly || !keyguard)) present()
    // This must be read before deadline is cleared on the next line.
    val due = bgOn && deadline in 1..now
    deadline = 0L
    if (armed && !deferOn(now)) {
      // A lock that was sent but never acked is sent again on start.
      if (locking) return if (lockAcked) NONE else lock(now, "stale")
      if (due) return lock(now, "stale")
      return CANCEL
    }
    return idle(now)
  }

  fun present() {
    pendingScreen = false
    if (screenOnly) lockOnDefer = false
  }

  fun onTimer(): Act {
    val now = clock()
    // A lock that came due during a deferral fires once the last deferral ends or expires.
    if (lockOnDefer && !deferOn(now)) return deferEnded(now)
    if (deferOn(now)) return Act(Kind.SCHEDULE, nextCap(now) - now)
    if (armed && stopped && deadline != 0L && bgOn && !locking) {
      if (now >= deadline) return lock(now, "bg")
      return Act(Kind.SCHEDULE, deadline - now)
    }
    return NONE
  }

  fun hold(ms: Long) {
    val now = clock()
    // The hold is clamped to 0..HOLD_MAX, so hold(500000) ends 180000 ms from now.
    holdUntil = ms.coerceIn(0L, HOLD_MAX) + now
    holdSetAt = now
  }

  fun picker(on: Boolean) {
    picking = on
    if (on) hold(HOLD_MAX)
  }

  /** Starts or ends a deferral; unknown reasons are ignored. */
  fun defer(why: String, on: Boolean, doc: String? = null): Act {
    val cap = DEFER_CAP[why] ?: return NONE
    val now = clock()
    if (on) {
      // Deferring the same reason again restarts its cap.
      defers[why] = Defer(now + cap, doc)
      return Act(Kind.SCHEDULE, nextCap(now) - now)
    }
    defers.remove(why)
    if (deferOn(now)) return NONE
    return deferEnded(now)
  }

  fun ack(): Act {
    if (!locking) return NONE
    val now = clock()
    lockAcked = true
    // The fallback window runs from when the lock was sent, not from the ack. For example, sent at
    // t=0 and acked at t=2000 gives a fallback in 13000 ms.
    lockDeadline = lockSentAt + ACK_CAP
    return Act(Kind.FALLBACK, maxOf(0L, lockDeadline - now))
  }

  /** Returns whether [doc] matched the pending lock, which is then dropped. */
  fun keep(doc: String?): Boolean {
    if (locking && doc != null && doc == lockDoc) {
      lockSentAt = -1L
      lockDoc = null
      lockAcked = false
      // A lock dropped during a deferral is queued again for when the deferral ends.
      if (deferOn(clock())) lockOnDefer = true
      return true
    }
    return false
  }

  fun onFallback(): Act {
    if (!locking) return NONE
    val now = clock()
    // Until the ack window ends, the fallback is only rescheduled. After it ends, the app is
    // disarmed and forced.
    if (now < lockDeadline) return Act(Kind.FALLBACK, lockDeadline - now)
    lockSentAt = -1L
    lockDoc = null
    armed = false
    armedDoc = null
    return Act(Kind.FORCE, why = "fallback")
  }

  private fun deferEnded(now: Long): Act {
    val was = lockOnDefer
    lockOnDefer = false
    if (!armed) {
      // A queued lock while unarmed becomes pendingScreen, so the next arm locks.
      if (was) pendingScreen = true
      return NONE
    }
    if (was) return lock(now, "deferred")
    if (bgOn && stopped && deadline > 0L) {
      return if (now >= deadline) lock(now, "bg") else Act(Kind.SCHEDULE, deadline - now)
    }
    return NONE
  }

  private fun idle(now: Long): Act =
    if (deferOn(now)) Act(Kind.SCHEDULE, nextCap(now) - now) else CANCEL

  /** drops expired deferrals and tells whether any is still running */
  private fun deferOn(now: Long): Boolean {
    defers.values.removeAll { it.cap <= now }
    return defers.isNotEmpty()
  }

  /**
   * With no deferrals this returns now, which gives a zero delay.
   */
  private fun nextCap(now: Long): Long = defers.values.minOfOrNull { it.cap } ?: now

  private fun lock(now: Long, why: String): Act {
    lockSentAt = now
    lockDoc = armedDoc
    lockAcked = false
    lockDeadline = now + ACK_FIRST
    return Act(Kind.LOCK_NOW, ACK_FIRST, why)
  }
}
