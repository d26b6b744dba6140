/*
 * Returns the document in the last visible editor, its timestamp, and whether every linked project
 * root status is terminal. It returns null if there is no editor, the editor is hidden, or the
 * editor has no document.
 */
package fleet.frontend.run.impl

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.takeIfExists
import fleet.api.isTerminal
import fleet.common.document.DocumentEntity
import fleet.common.document.timestamp
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.services.DocumentServiceInfoEntity
import fleet.frontend.actions.lastEditorEntity
import fleet.frontend.editor.editorLayouts
import fleet.frontend.layout.lastShownView
import fleet.frontend.navigation.fileViewId
import noria.model.ActionContext

private class GotoRunCurrentFileFlow(private val actionContext: ActionContext) : () -> Triple<DocumentEntity, Long, Boolean>? {
  override fun invoke(): Triple<DocumentEntity, Long, Boolean>? {
    // Uses the action context's editor first; otherwise it takes the first layout of the last
    // shown file view, if that layout entity still exists.
    val editor = actionContext.lastEditorEntity ?: lastShownView(fileViewId)?.let {
      editorLayouts(it)
    }?.firstOrNull()?.takeIfExists()?.editor

    if (editor == null) {
      // no editor at all
      return null
    }

    if (!editor.visible) {
      // editor not visible
      return null
    }

    val lastDocument = editor.document ?: return null
    val updateTimestamp = lastDocument.timestamp

    // all() is true on an empty sequence, so a document with no service info or roots counts as
    // terminal.
    val terminalState = entities(DocumentServiceInfoEntity.documentEntityAttr, lastDocument).flatMap { serviceInfo ->
      serviceInfo.sharedProjectRootEntities
    }.flatMap {
      entities(SharedProjectRootStatusEntity.rootAttr, it)
    }.all { it.status.isTerminal }


    return Triple(lastDocument, updateTimestamp, terminalState)
  }
}
