/*
 * Models run gutter entries as a sealed hierarchy built around a run config entity: a single
 * Action, or a Group holding Actions, each with a label that may depend on expansion and an
 * enabled flag.
 */
package fleet.frontend.run.api.view

import com.jetbrains.rhizomedb.exists
import fleet.common.run.api.DebugAvailability
import fleet.common.run.api.RunConfigEntity
import fleet.common.run.impl.debugAvailability
import fleet.frontend.run.api.singleSharedProjectRoot

@Deprecated("Legacy run api")
sealed interface RunGutterElement {
  val runConfigEntity: RunConfigEntity
  val nameProvider: (expanded: Boolean) -> String
  val enabled: Boolean
  /**
   * Checked against the database on every read, so this becomes false once the entity is removed.
   */
  val valid
    get() = runConfigEntity.exists()
  fun isDebuggable(): Boolean {
    // Any availability other than Available, for the single shared project root, yields false.
    return runConfigEntity.type.debugAvailability(runConfigEntity.singleSharedProjectRoot()) == DebugAvailability.Available
  }

  data class Action(
    override val runConfigEntity: RunConfigEntity,
    override val nameProvider: (expanded: Boolean) -> String = { runConfigEntity.name },
    val beforeRunConfigNode: suspend (RunConfigEntity) -> Boolean = { true },
    override val enabled: Boolean = true,
  ) : RunGutterElement

  data class Group(
    override val runConfigEntity: RunConfigEntity,
    val actions: List<Action>,
    override val nameProvider: (expanded: Boolean) -> String = { runConfigEntity.name },
    override val enabled: Boolean = true,
    val reduceWhenPossible: Boolean = true,
  ) : RunGutterElement
}
