// Stand-in for the host's stack-trace documents (fleet.frontend.notifications.exceptions): marks a
// document opened to analyze a stack trace; it goes with the document.
package fleet.frontend.notifications.exceptions

import com.jetbrains.rhizomedb.*
import fleet.common.document.DocumentEntity

data class WithStackTraceEntity(override val eid: EID) : Entity {
  val document: DocumentEntity by documentAttr

  companion object : EntityType<WithStackTraceEntity>(WithStackTraceEntity::class, ::WithStackTraceEntity) {
    val documentAttr = requiredRef<DocumentEntity>("document", RefFlags.CASCADE_DELETE_BY)
  }
}
