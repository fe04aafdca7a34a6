package uniffi.aster_ygg

/** Exception type used internally. */
class InternalException(message: String) : kotlin.Exception(message)
