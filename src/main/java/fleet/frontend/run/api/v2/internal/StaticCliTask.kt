/*
 * Serializable description of one fixed command-line task: display title, command, context
 * directory and optional environment variables.
 */
package fleet.frontend.run.api.v2.internal

import fleet.api.FileAddress
import fleet.protocol.run.v2.CommandLineTask
import kotlinx.serialization.Serializable

@Serializable
data class StaticCliTask(
  val title: String,
  val task: CommandLineTask,
  val contextDir: FileAddress,
  val environment: Map<String, String> = emptyMap(),
)
