/*
 * Describes run gutter entries: a single Action, which may carry a suspending pre-run check, or a
 * Group bundling several Actions under one task.
 */
package fleet.frontend.run.api.v2.internal

import fleet.protocol.run.v2.TaskModifierKind

sealed interface RunGutterElement {
  val task: GutterTask
  /**
   * Maps a name and modifier kinds to a label; both defaults return the name unchanged.
   */
  val nameCustomizer: (String, Set<TaskModifierKind>) -> String
  val enabled: Boolean

  data class Action(
    override val task: GutterTask,
    override val nameCustomizer: (String, Set<TaskModifierKind>) -> String = { name, _ -> name },
    val beforeRun: suspend () -> Boolean = { true },
    override val enabled: Boolean = true,
  ) : RunGutterElement

  data class Group(
    override val task: GutterTask,
    val actions: List<Action>,
    override val nameCustomizer: (String, Set<TaskModifierKind>) -> String = { name, _ -> name },
    override val enabled: Boolean = true,
  ) : RunGutterElement
}
