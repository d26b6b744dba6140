package fleet.frontend.run.api.v2

/**
 * Allows obtaining run requirements.
 */
@RunDsl
interface RunLookupScope {
  /**
   * For an Optional requirement the value type is nullable, since its key may be absent.
   */
  val <T> RunRequirement<T>.value: T
}
