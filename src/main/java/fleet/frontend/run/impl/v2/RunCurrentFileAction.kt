/*
 * Provides the Run Current File action. Its presentation takes the editor from the optional
 * last-editor data key, or else from the first editor layout of the last shown file view, and
 * makes the action available only when that editor still exists and is visible. The callback runs
 * a saga tied to that editor, which first asks an existing current-file session for a run and
 * returns it if there is one. Otherwise it looks up a run config for the editor's document and
 * runs it with the current-file origin, or applies the editor's run-config change when no config
 * is found.
 */
package fleet.frontend.run.impl.v2

import com.jetbrains.rhizomedb.takeIfExists
import fleet.common.document.EditorEntity
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.editor.editorLayouts
import fleet.frontend.layout.lastShownView
import fleet.frontend.navigation.ViewEntity
import fleet.frontend.navigation.fileViewId
import fleet.frontend.run.api.RunOrigin
import fleet.frontend.run.api.runConfigNode
import fleet.frontend.run.impl.currentFileRunConfig
import fleet.frontend.run.impl.v2.provider.CurrentFileSessionEntity
import fleet.kernel.change
import fleet.kernel.saga
import fleet.kernel.withEntities
import noria.model.ActionBuilder
import noria.model.Presenter

internal object RunCurrentFileAction : (ActionBuilder) -> Presenter {
  override fun invoke(builder: ActionBuilder): Presenter {
    val lastKnownEditorKey = builder.optional(FleetDataKeys.lastEditorEntity)
    return builder.dynamic {
      val maybeEditorEntityFromActionKeys: EditorEntity? =
        getValue(lastKnownEditorKey)?.takeIfExists()
      // Fall back to the editor of the last shown file view
      val maybeEditorEntityFromFallback = maybeEditorEntityFromActionKeys ?: run {
        val primaryFileViewId: ViewEntity? = lastShownView(fileViewId)
        val maybeEditorEntityFromPrimaryView: EditorEntity? =
          primaryFileViewId?.let(::editorLayouts)
            ?.firstOrNull()
            ?.takeIfExists()
            ?.editor
        maybeEditorEntityFromPrimaryView
      }
      // The action is only available for a visible editor
      val editorEntity = maybeEditorEntityFromFallback?.takeIf { it.visible } ?: return@dynamic

      callback {
        saga(coroutineScope, arrayOf(editorEntity)) {
          val existingSession = CurrentFileSessionEntity.singleOrNull()
          val existingSessionRun = existingSession?.let {
            withEntities(existingSession) {
              existingSession.currentFileSessionRun(this@callback)
            }
          }
          // When the session supplies a run, no config lookup happens and the editor's document is
          // never read.
          if (existingSessionRun != null) {
            return@saga existingSessionRun
          }

          val document = editorEntity.document
          val fileConfig = currentFileRunConfig(document)
          if (fileConfig == null) {
            return@saga change(editorRunConfigChange(editorEntity))
          }
          else {
            return@saga runConfigNode(fileConfig, false, RunOrigin.CURRENT_FILE)
          }
        }
      }
    }
  }
}
