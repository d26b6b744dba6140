/*
 * Declares the entity that contributes extra test context menu items for one task type.
 * extraContextActions looks these entities up by task type and orders them by priority.
 */
package fleet.frontend.run.impl.test.view

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import fleet.compose.theme.components.MenuItem
import fleet.protocol.run.TaskType
import kotlinx.serialization.builtins.serializer
import noria.NoriaContext

internal data class TestContextActionsProviderEntity(override val eid: EID) : Entity {
  val taskType: TaskType by TaskTypeAttr
  val priority: Int by PriorityAttr
  val contextActionsProvider: NoriaContext.() -> List<MenuItem> by ContextActionsProviderAttr

  companion object : EntityType<TestContextActionsProviderEntity>(TestContextActionsProviderEntity::class, ::TestContextActionsProviderEntity) {
    /**
     * Indexed so that entities can be queried by task type.
     */
    val TaskTypeAttr = requiredValue("taskType", TaskType.serializer(), Indexing.INDEXED)
    val PriorityAttr = requiredValue("priority", Int.serializer())
    /**
     * A transient lambda with no serializer that builds the menu items inside the caller's
     * NoriaContext.
     */
    val ContextActionsProviderAttr = requiredTransient<NoriaContext.() -> List<MenuItem>>("contextActionsProvider")
  }
}
