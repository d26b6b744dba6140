/*
 * Defines per-task hooks that decide whether a run task gets a run tab and is added to recents;
 * both default to true, and Hide answers false to each.
 */
package fleet.frontend.run.api

import fleet.protocol.run.RunTask

@Deprecated("Legacy run api. In new run api, view display is controlled by launchers and launcher modifiers.")
interface RunVisibilityModifier {
  fun showRunTab(runTask: RunTask): Boolean = true
  fun addToRecents(runTask: RunTask): Boolean = true

  object Hide : RunVisibilityModifier {
    override fun showRunTab(runTask: RunTask): Boolean = false
    override fun addToRecents(runTask: RunTask) = false
  }
}
