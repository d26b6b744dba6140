/*
 * Typed key naming one entry in a string-keyed metadata map.
 */
package fleet.frontend.run.api.terminal.orchestrator

data class TerminalTaskKey<T>(val id: String)
