/*
 * Registers the pty view's entity types with the database, and the search session is the only type
 * listed.
 */
package fleet.frontend.run.impl.pty.view

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

internal object PtyViewEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<*>>
    get() = listOf(PtyTextSearchSessionEntity)
}
