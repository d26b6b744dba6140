/*
 * Adds to pty overlay entities a text offset and a flag telling whether the overlay grabs focus,
 * both kept as required attributes of a Mixin over PtyOverlayEntity.
 */
package fleet.frontend.run.impl.pty.view

import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.getRequired

import kotlinx.serialization.builtins.serializer

internal interface PtyTextOverlayEntity : PtyOverlayEntity {
  val offset: Long
    get() = getRequired(OffsetAttr)

  val grabFocus: Boolean
    get() = getRequired(GrabFocusAttr)

  companion object : Mixin<PtyTextOverlayEntity>(PtyTextOverlayEntity::class, PtyOverlayEntity) {
    val OffsetAttr = requiredValue("offset", Long.serializer())

    val GrabFocusAttr = requiredValue("grabFocus", Boolean.serializer())
  }
}
