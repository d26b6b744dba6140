/*
 * Builds extra context menu items for a task type from every provider entity registered for it,
 * highest priority first, joining each provider's items in order.
 */
package fleet.frontend.run.impl.test.view

import com.jetbrains.rhizomedb.entities
import fleet.compose.theme.components.MenuItem
import fleet.protocol.run.TaskType
import noria.NoriaContext

internal fun NoriaContext.extraContextActions(taskType: TaskType): List<MenuItem> = TestContextActionsProviderEntity.TaskTypeAttr.entities(taskType)
  .sortedByDescending { it.priority }
  .flatMap { it.contextActionsProvider(this) }
