/*
 * Read-only lookup of run context values, returning nullable results.
 */
package fleet.frontend.run.api.v2

interface RunContextView {
  operator fun <T : Any> get(key: RunContextKey<T>): T?
}
