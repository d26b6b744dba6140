/*
 * Extends RunContextView with typed writes keyed by static run-context keys.
 */
package fleet.frontend.run.api.v2

interface RunContextBuilder : RunContextView {
  fun <T> put(key: RunContextKey.Static<T>, value: T)
}
