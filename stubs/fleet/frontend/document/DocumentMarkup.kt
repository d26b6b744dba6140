// Stand-in for the host's document markup (fleet.frontend.document): layers of markup intervals
// attached to a document, kept as values.
package fleet.frontend.document

import andel.intervals.Intervals
import com.jetbrains.rhizomedb.*
import fleet.common.document.DocumentComponentEntity
import kotlinx.serialization.builtins.serializer
import noria.model.components.editor.MarkupData

interface DocumentMarkupEntity : DocumentComponentEntity {
  val intervals: Intervals<Long, MarkupData> get() = this[intervalsAttr]

  companion object : Mixin<DocumentMarkupEntity>(DocumentMarkupEntity::class, DocumentComponentEntity) {
    val layerAttr = requiredValue("layer", Int.serializer())
    val debugNameAttr = optionalValue("debugName", String.serializer())
    val intervalsAttr = requiredTransient<Intervals<Long, MarkupData>>("intervals")
  }
}
