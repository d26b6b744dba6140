/*
 * Adds a config to a run.json file by first closing every shown goto panel dialog in one change
 * and then confirming the config into the first listed root.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import fleet.frontend.layout.shownDialogs
import fleet.frontend.run.impl.config.GotoRunConfigProvider
import fleet.frontend.ui.gotoPanel.gotoPanelDialogKey
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope

internal suspend fun addConfigToFirstRunJsonRoot(runJsonRoots: List<GotoRunConfigProvider.OrderedFileAddress>, config: ConfigToAdd) {
  change {
    // The dialogs are deleted before confirmConfig runs, and first() throws NoSuchElementException
    // if runJsonRoots is empty.
    shownDialogs(gotoPanelDialogKey).forEach { delete(it) }
  }

  confirmConfig(runJsonRoots.first().fileAddress, config)
}

/** The saga that adds [config] to the first of [runJsonRoots] (the only one there is). */
internal fun AddConfigToRunJsonSaga(runJsonRoots: List<GotoRunConfigProvider.OrderedFileAddress>, config: ConfigToAdd): suspend CoroutineScope.() -> Unit =
  { addConfigToFirstRunJsonRoot(runJsonRoots, config) }
