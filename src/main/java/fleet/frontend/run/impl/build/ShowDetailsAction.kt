package fleet.frontend.run.impl.build

import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.actions.actions
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.plugins.smartMode.common.impl.failedImportSmartModeProblem
import fleet.plugins.smartMode.common.impl.getOutputId
import fleet.plugins.smartMode.common.impl.importingSucceedSmartModeInfo
import fleet.plugins.smartMode.frontend.api.Availability
import fleet.plugins.smartMode.frontend.api.SmartModeProblemActionEntity
import fleet.plugins.smartMode.frontend.api.registerSmartModeProblemAction
import kotlinx.coroutines.launch
import noria.model.ActionId
import noria.model.FleetActionIds

/**
 * Registers the "Show Details" action and the Smart Mode problem actions
 * ("Details" button) that show the build details.
 */
fun ContributionScope.createShowDetailsAction(pluginScope: PluginScope) {
  // Shows the details of the build progress in focus
  actions {
    action(FleetActionIds.ShowProjectImportDetails.id, "Show Details") {
      val outputIdReq = required(FleetDataKeys.buildProgress)
      callback {
        val outputId = getValue(outputIdReq)
        // showBuildDetails runs in a launched coroutine, not inside the callback.
        coroutineScope.launch {
          showBuildDetails(outputId)
        }
      }
    }
  }

  // Smart Mode problem category action — reuses the same show-details logic
  val showLogAction = registerSmartModeProblemAction(
    id = ActionId("show-importing-log"),
    title = "Show Importing Log",
  ) { problem ->
    val outputId = problem.getOutputId()
    // A problem without an output id has nothing to show, so the action then does nothing.
    if (outputId != null) {
      pluginScope.saga {
        showBuildDetails(outputId)
      }
    }
  }

  new(SmartModeProblemActionEntity) {
    it[SmartModeProblemActionEntity.availabilityAttr] = Availability.Both
    // Int.MAX_VALUE is the largest order value, so no other action for the same problem can be
    // given a higher one.
    it[SmartModeProblemActionEntity.orderAttr] = Int.MAX_VALUE
    it[SmartModeProblemActionEntity.titleAttr] = "Details"
    it[SmartModeProblemActionEntity.extendedTitleAttr] = "Show error log"
    it[SmartModeProblemActionEntity.smartModeProblemIdAttr] = failedImportSmartModeProblem
    // Both entries point at the one registered showLogAction, so changing it affects failed and
    // succeeded imports alike.
    it[SmartModeProblemActionEntity.actionAttr] = showLogAction
  }

  // Same action for the "import succeeded" info, shown only in the Smart Mode popup
  new(SmartModeProblemActionEntity) {
    // Unlike the failed-import entry, this one is limited to the Smart Mode popup and sets no
    // extended title.
    it[SmartModeProblemActionEntity.availabilityAttr] = Availability.SmartModePopup
    it[SmartModeProblemActionEntity.orderAttr] = Int.MAX_VALUE
    it[SmartModeProblemActionEntity.titleAttr] = "Details"
    it[SmartModeProblemActionEntity.smartModeProblemIdAttr] = importingSucceedSmartModeInfo
    it[SmartModeProblemActionEntity.actionAttr] = showLogAction
  }
}
