/*
 * Stores one registered PTY output view flavor in the entity database, keyed by the flavor, with
 * its header and renderer lambdas kept as transient attributes.
 */
package fleet.frontend.run.api.v2.internal

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import fleet.common.run.api.v2.internal.PtyOutputStateEntity
import fleet.frontend.navigation.ViewHeaderBuilder
import fleet.navigation.common.api.PtyOutputFlavor
import fleet.navigation.common.api.PtyOutputLocation

internal data class PtyOutputViewFlavorEntity(override val eid: EID) : Entity {
  val flavor: PtyOutputFlavor by flavorAttr
  val headerBuilder: (ViewHeaderBuilder.(PtyOutputStateEntity<PtyOutputLocation>) -> Unit)? by headerBuilderAttr
  val renderer: RendererImpl by rendererAttr

  companion object : EntityType<PtyOutputViewFlavorEntity>(PtyOutputViewFlavorEntity::class, { PtyOutputViewFlavorEntity(it) }) {
    // UNIQUE indexing allows at most one entity per flavor value and lets a flavor be looked up
    // directly.
    val flavorAttr = requiredValue("flavor", PtyOutputFlavor.serializer(), Indexing.UNIQUE)
    // Transient attributes hold the lambda objects without a serializer; optional because header
    // may never be called.
    val headerBuilderAttr = optionalTransient<ViewHeaderBuilder.(PtyOutputStateEntity<PtyOutputLocation>) -> Unit>("headerBuilder")
    val rendererAttr = requiredTransient<RendererImpl>("renderer")
  }
}
