/*
 * Internal singleton with no state or members; every reference yields the same instance.
 */
package uniffi.aster_ygg

internal object NoPointer
