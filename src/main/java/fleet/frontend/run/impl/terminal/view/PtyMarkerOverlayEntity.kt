/*
 * Declares a database entity for a text overlay attached to a shell marker in the terminal. The
 * entity is also a PtyTextOverlayEntity and may link to the captured execution unit the marker
 * belongs to.
 */
package fleet.frontend.run.impl.terminal.view

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import fleet.api.exec.ShellMarker
import fleet.frontend.run.impl.pty.view.PtyTextOverlayEntity
import fleet.frontend.run.impl.terminal.blocks.CapturedExecutionUnit

internal data class PtyMarkerOverlayEntity(override val eid: EID) : PtyTextOverlayEntity {
  val marker: ShellMarker by MarkerAttr
  val unit: CapturedExecutionUnit? by UnitAttr

  companion object : EntityType<PtyMarkerOverlayEntity>(PtyMarkerOverlayEntity::class, ::PtyMarkerOverlayEntity, PtyTextOverlayEntity) {
    /**
     * The marker is required and stored through its serializer.
     */
    val MarkerAttr = requiredValue("marker", ShellMarker.serializer())
    /**
     * Transient and optional: the unit has no serializer and may be absent.
     */
    val UnitAttr = optionalTransient<CapturedExecutionUnit>("unit")
  }
}
