/*
 * Routes lift and lower for types carried in a RustBuffer through liftFromRustBuffer and
 * lowerIntoRustBuffer.
 */
package uniffi.aster_ygg

interface FfiConverterRustBuffer<KotlinType> : FfiConverter<KotlinType, RustBuffer.ByValue> {
  override fun lift(value: RustBuffer.ByValue): KotlinType = this.liftFromRustBuffer(value)
  override fun lower(value: KotlinType): RustBuffer.ByValue = this.lowerIntoRustBuffer(value)

}
