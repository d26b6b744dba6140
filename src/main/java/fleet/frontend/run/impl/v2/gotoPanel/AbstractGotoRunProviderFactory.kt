/*
 * Base factory for run providers in the goto panel: it never seeds the query from the selection,
 * reuses other providers' queries, and shows its name as the plaque text.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import fleet.frontend.ui.gotoPanel.GotoProviderFactory
import noria.NoriaContext
import noria.model.ActionContext

abstract class AbstractGotoRunProviderFactory : GotoProviderFactory<GotoRunResultV2> {

  override val useSelectionForInitialQuery: Boolean get() = false

  override val reuseQueryFromOtherProviders: Boolean = true

  override val plaqueText: String get() = name

  abstract override fun NoriaContext.createProvider(actionContext: ActionContext): AbstractGotoRunProvider

}
