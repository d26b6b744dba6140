/*
 * Registers ParsingTasksEntity and PtyMarkupEntity with the entity database, so both types can be
 * created and queried.
 */
package fleet.frontend.run.impl.pty

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object PtyMarkupEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<out Entity>>
    get() = listOf(ParsingTasksEntity, PtyMarkupEntity)
}
