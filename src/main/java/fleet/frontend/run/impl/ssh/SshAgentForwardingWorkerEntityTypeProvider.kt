/*
 * Registers SshAgentLocalKeysAddedEntity as a rhizomedb entity type; the getter builds a new
 * one-element list on each access.
 */
package fleet.frontend.run.impl.ssh

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object SshAgentForwardingWorkerEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<*>> get() = listOf(
    SshAgentLocalKeysAddedEntity
  )
}
