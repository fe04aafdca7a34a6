package uniffi.aster_ygg

/**
 * The cleaner interface for Object Finalization Code.
 *
 * This is the interface that managed references implement to perform the finalization code,
 * when needed.
 */
interface Disposable {
    fun destroy()
    companion object {
        // Nulls and non-Disposable arguments are skipped; the rest are destroyed in argument
        // order.
        fun destroy(vararg args: Any?) {
            args.filterIsInstance<Disposable>()
                .forEach(Disposable::destroy)
        }
    }
}
