/*
 * Serializable inline wrapper over a string id; random() draws the string from a fresh UID.
 */
package fleet.frontend.run.api.terminal.orchestrator

import fleet.util.UID
import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class TerminalTaskId(val id: String) {
  companion object {
    fun random(): TerminalTaskId = TerminalTaskId(UID.random().id)
  }
}
