/*
 * Typed reads and suspending writes of values stored under TerminalTaskKey ids.
 */
package fleet.frontend.run.api.terminal.orchestrator

sealed interface TerminalTaskKeysStore {

  fun <T> get(key: TerminalTaskKey<T>): T?

  suspend fun <T : Any> set(key: TerminalTaskKey<T>, value: T)

}
