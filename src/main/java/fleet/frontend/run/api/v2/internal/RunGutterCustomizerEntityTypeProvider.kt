/*
 * Exposes RunGutterCustomizerEntity to the entity database so that its type gets registered.
 */
package fleet.frontend.run.api.v2.internal

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object RunGutterCustomizerEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<*>>
    get() = listOf(RunGutterCustomizerEntity)
}
