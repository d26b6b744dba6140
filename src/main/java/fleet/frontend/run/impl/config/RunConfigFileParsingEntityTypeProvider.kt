/*
 * Supplies rhizomedb with the two entity types DocumentConfigEntryEntity and
 * BrokenDocumentConfigEntry through one list.
 */
package fleet.frontend.run.impl.config

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

internal object RunConfigFileParsingEntityTypeProvider : EntityTypeProvider {

  override val entityTypes: List<EntityType<*>> = listOf(
    DocumentConfigEntryEntity,
    BrokenDocumentConfigEntry,
  )
}
