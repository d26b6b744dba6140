/*
 * Declares a database entity for a run configuration entry whose document is unreadable. It
 * references its RunConfigDocumentEntity and may also carry a name and a type, which the delegated
 * properties read from the attributes in the companion.
 */
package fleet.frontend.run.impl.config

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags

import fleet.common.run.impl.RunConfigDocumentEntity

import kotlinx.serialization.builtins.serializer

/**
 * Document itself is broken and we cannot read name/type from it
 */
internal data class BrokenDocumentConfigEntry(override val eid: EID) : Entity {

  companion object : EntityType<BrokenDocumentConfigEntry>(BrokenDocumentConfigEntry::class, ::BrokenDocumentConfigEntry) {
    /**
     * With CASCADE_DELETE_BY, deleting the referenced document also deletes this entry.
     */
    val runDocumentAttr: Required<RunConfigDocumentEntity> = requiredRef(
      "runDocument",
      RefFlags.CASCADE_DELETE_BY
    )
    val nameAttr: Optional<String> = optionalValue("name", String.serializer())
    val typeAttr: Optional<String> = optionalValue("type", String.serializer())
  }

  val runDocument by runDocumentAttr
  val name by nameAttr
  val type by typeAttr
}
