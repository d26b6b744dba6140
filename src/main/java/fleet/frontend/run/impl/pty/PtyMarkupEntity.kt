/*
 * Declares the entity type for markup layers written by the stack-trace worker. It extends
 * DocumentMarkupEntity, which supplies the layer, name, interval and document attributes it
 * carries.
 */
package fleet.frontend.run.impl.pty

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import fleet.frontend.document.DocumentMarkupEntity

internal data class PtyMarkupEntity(override val eid: EID) : DocumentMarkupEntity {
  companion object : EntityType<PtyMarkupEntity>(PtyMarkupEntity::class, ::PtyMarkupEntity, DocumentMarkupEntity)
}
