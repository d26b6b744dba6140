/*
 * Registers a runner for one task modifier kind. The builder block records optional renderers for
 * the go-to-run row, its actions and the gutter. After the whole block has run, the collected
 * values are stored on a new TaskModifierRunnerEntity. Each setter only overwrites a local
 * variable, so the last call of each kind wins and parts never set stay null.
 */
package fleet.frontend.run.api.v2.internal

import androidx.compose.foundation.layout.RowScope

import fleet.compose.theme.ThemeKey
import fleet.kernel.plugins.ContributionPoint
import fleet.kernel.plugins.ContributionScope
import fleet.protocol.run.v2.TaskModifierKind

import noria.model.ActionRegistrar
import noria.model.Trigger
import noria.windowManagement.api.ModifierKey

typealias RowScopeRunnerRenderer = (RowScope, TaskModifiersToStateMap, RunTasksResult<*>?) -> Unit

typealias ActionRegistrarRunnerRenderer = (ActionRegistrar, TaskModifiersToStateMap, RunTasksResult<*>?) -> Unit

@ContributionPoint
fun ContributionScope.taskModifierRunner(kind: TaskModifierKind, builder: TaskModifierRunnerBuilder.() -> Unit) {
  var gotoRenderer: RowScopeRunnerRenderer? = null
  var gotoRunActionsRegistrar: ActionRegistrarRunnerRenderer? = null
  var gutterRenderer: GutterModifierRenderer? = null
  builder(object : TaskModifierRunnerBuilder {
    override fun gotoRun(renderer: RowScopeRunnerRenderer) {
      gotoRenderer = renderer
    }

    override fun gotoRunActions(registrar: ActionRegistrarRunnerRenderer) {
      gotoRunActionsRegistrar = registrar
    }

    // Each gutter call starts again from a default renderer, so settings from an earlier gutter
    // block are dropped.
    override fun gutter(builder: GutterModifierRendererBuilder.() -> Unit) {
      gutterRenderer = GutterModifierRenderer()
      builder(object : GutterModifierRendererBuilder {
        override fun keyboardModifier(key: ModifierKey, gutterIcon: ThemeKey<String>?) {
          // The !! holds because gutterRenderer is assigned just before this inner builder runs.
          // Each setter copies the data class with one field changed.
          gutterRenderer = gutterRenderer!!.copy(
            keyboardModifier = key to gutterIcon
          )
        }

        override fun customTitle(titleBuilder: (String) -> String) {
          gutterRenderer = gutterRenderer!!.copy(titleBuilder = titleBuilder)
        }

        override fun tooltip(tooltipBuilder: (String) -> String) {
          gutterRenderer = gutterRenderer!!.copy(tooltipBuilder = tooltipBuilder)
        }

        override fun shortcut(trigger: Trigger) {
          gutterRenderer = gutterRenderer!!.copy(shortcut = trigger)
        }

        // Reading icon returns the current renderer's icon, which is IconKeys.runGutter unless it
        // was set.
        override var icon: ThemeKey<String>
          get() = gutterRenderer!!.icon
          set(value) {
            gutterRenderer = gutterRenderer!!.copy(icon = value)
          }

      })
    }
  })

  // Parts the builder never configured are stored as null attributes.
  new(TaskModifierRunnerEntity) {
    it.set(TaskModifierRunnerEntity.kindAttr, kind)
    it.set(TaskModifierRunnerEntity.gotoRunRendererAttr, gotoRenderer)
    it.set(TaskModifierRunnerEntity.gotoRunActionsRegistrarAttr, gotoRunActionsRegistrar)
    it.set(TaskModifierRunnerEntity.gutterModifierRendererAttr, gutterRenderer)
  }
}
