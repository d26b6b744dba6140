package fleet.frontend.run.api

import fleet.frontend.run.impl.view.showActivatedRunTabs
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal object RunTabsLayout {
  /**
   * Lets the object be called as a suspend function that builds the run node layout.
   */
  operator suspend fun invoke(): Unit = coroutineScope {
    // the tabs are shown as their runs ask
    launch { showActivatedRunTabs() }
    createLayoutForRunNodeEntities()
  }
}
