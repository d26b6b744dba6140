/*
 * Builds a run-anything go-to provider from fixed settings. For each action context, the factory
 * creates a GotoRunAnythingProviderV2 with its command, task provider context, requirements and
 * lookup expander, together with the plugin scope current in composition.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import androidx.compose.runtime.Composable

import fleet.frontend.LocalPluginScope
import fleet.frontend.run.api.v2.ExpandedGroup
import fleet.frontend.run.api.v2.RunAnythingLookupScope
import fleet.frontend.run.api.v2.TaskProviderContext
import fleet.frontend.ui.gotoPanel.GotoProviderFactory

import kotlinx.coroutines.flow.Flow

import noria.NoriaContext
import noria.model.ActionContext
import noria.model.Requirement

class GotoRunAnythingProviderV2Factory<T : ExpandedGroup.Entry>(
  private val command: String,
  private val providerContext: TaskProviderContext<T>,
  override val name: String,
  private val placeholderText: String,
  private val requirements: List<Requirement<*>>,
  private val expander: RunAnythingLookupScope.(query: String, maxGroups: Int) -> Flow<List<ExpandedGroup<T>>>,
) : AbstractGotoRunProviderFactory() {
  /**
   * Computed on each access from the command, so factories with the same command share an ID;
   * command "run" gives "go-to-run-anything-v2/run".
   */
  val ID: GotoProviderFactory.ID
    get() = GotoProviderFactory.ID("go-to-run-anything-v2/$command")

  /**
   * The placeholder is the constructor value whatever the NoriaContext is.
   */
  override val NoriaContext.placeholderText: String
    get() = this@GotoRunAnythingProviderV2Factory.placeholderText

  @Composable
  override fun NoriaContext.createProvider(actionContext: ActionContext): AbstractGotoRunProvider =
    GotoRunAnythingProviderV2(
      actionContext = actionContext,
      command = command,
      providerContext = providerContext,
      requirements = requirements,
      expander = expander,
      pluginScope = LocalPluginScope.current,
    )
}
