/*
 * Stores each entry as a database entity whose three properties read required attributes declared
 * in the companion, so every entry always has an id, a JSON config and a document.
 */
package fleet.frontend.run.impl.config

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import fleet.common.run.impl.RunConfigDocumentEntity
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonObject

/**
 * The local copy of one valid configuration of a run.json document, under its configId.
 */
data class DocumentConfigEntryEntity(override val eid: EID) : Entity {
  val id: String by idAttr
  val config: JsonObject by configAttr
  val runDocument: RunConfigDocumentEntity by runDocumentAttr

  companion object : EntityType<DocumentConfigEntryEntity>(DocumentConfigEntryEntity::class, ::DocumentConfigEntryEntity) {
    /**
     * UNIQUE indexing lets only one entry hold a given id.
     */
    val idAttr = requiredValue("id", String.serializer(), Indexing.UNIQUE)
    val configAttr = requiredValue("config", JsonObject.serializer())
    /**
     * Deleting the referenced document also deletes this entry.
     */
    val runDocumentAttr = requiredRef<RunConfigDocumentEntity>("runDocument", RefFlags.CASCADE_DELETE_BY)
  }
}
