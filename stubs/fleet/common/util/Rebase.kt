// Stand-in for the host's location rebasing (fleet.common.util): a location keeps no edit history, so its offset is moved into the current text of its document.
package fleet.common.util

import com.jetbrains.rhizomedb.entity
import fleet.api.FileDescriptor
import fleet.api.LocationInFile
import fleet.api.SourcePosition
import fleet.common.document.DocumentEntity

/** The location with its offset kept within its document's current text; throws when the document is gone. */
fun LocationInFile.rebase(): LocationInFile {
  if (this !is SourcePosition) return this
  val uid = (file as? FileDescriptor.Document)?.uid ?: return this
  val text = requireNotNull(entity(DocumentEntity.uidAttr, uid)) { "No document $uid" }.text
  return copy(offset = offset.coerceIn(0, text.charCount))
}

/** The location taken anew: kept within its document's text while there is one, else as it is. */
fun LocationInFile.hardReset(): LocationInFile = runCatching { rebase() }.getOrDefault(this)
