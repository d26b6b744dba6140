/*
 * Registers a provider of test context menu items for one task type by creating a
 * TestContextActionsProviderEntity that stores the task type, the priority and the provider
 * function.
 */
package fleet.frontend.run.api.test

import fleet.compose.theme.components.MenuItem
import fleet.frontend.run.impl.test.view.TestContextActionsProviderEntity
import fleet.kernel.plugins.ContributionPoint
import fleet.kernel.plugins.ContributionScope
import fleet.protocol.run.TaskType
import noria.NoriaContext

@ContributionPoint
fun ContributionScope.testContextActions(
  taskType: TaskType,
  priority: Int = 0,
  contextActionsProvider: (NoriaContext) -> List<MenuItem>
) {
  new(TestContextActionsProviderEntity) {
    it[TestContextActionsProviderEntity.TaskTypeAttr] = taskType
    // Priority is 0 unless the caller passes another value.
    it[TestContextActionsProviderEntity.PriorityAttr] = priority
    it[TestContextActionsProviderEntity.ContextActionsProviderAttr] = contextActionsProvider
  }
}
