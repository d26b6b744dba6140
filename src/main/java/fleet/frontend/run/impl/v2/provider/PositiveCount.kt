/*
 * A predicate that is true only for counts above zero, so zero and negative counts give false.
 */
package fleet.frontend.run.impl.v2.provider

private object PositiveCount : (Int) -> Boolean {
  override fun invoke(it: Int): Boolean = it > 0
}
