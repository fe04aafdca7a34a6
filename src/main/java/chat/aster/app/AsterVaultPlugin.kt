package chat.aster.app

// Largest integer a JS number holds exactly (2^53 - 1).
private const val MAX_SAFE = 9.007199254740991E15
