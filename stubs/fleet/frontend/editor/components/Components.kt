// Stand-in for the host's editor components (fleet.frontend.editor.components): gutter run widgets
// and notifications shown on an editor, kept as entities so the example host can print them.
package fleet.frontend.editor.components

import com.jetbrains.rhizomedb.*
import fleet.common.document.EditorEntity
import fleet.compose.theme.ThemeKey
import fleet.protocol.code.daemon.DaemonApi
import kotlinx.serialization.builtins.serializer

/** A run button in the gutter, for the code-vision element it came from. */
data class RunGutterWidget(val executionData: DaemonApi.CodeVisionElementData.ExecutionCodeVisionElementData?)

/** The icon and tooltip of a gutter button (the argument: Alt is held over it); [hasRunChooser]: a click offers a choice. */
data class RunGutterPresentation(val iconProducer: (Boolean) -> ThemeKey<String>, val tooltipProducer: (Boolean) -> String, val hasRunChooser: Boolean)

/** A notification shown on an editor at an offset. */
data class EditorNotificationEntity(override val eid: EID) : Entity {
  val editor: EditorEntity by editorAttr
  val position: Long by positionAttr
  val title: String by titleAttr
  val popupId: String? by popupIdAttr

  companion object : EntityType<EditorNotificationEntity>(EditorNotificationEntity::class, ::EditorNotificationEntity) {
    val editorAttr = requiredRef<EditorEntity>("editor", RefFlags.CASCADE_DELETE_BY)
    val positionAttr = requiredValue("position", Long.serializer())
    val titleAttr = requiredValue("title", String.serializer())
    val popupIdAttr = optionalValue("popupId", String.serializer())
  }
}

fun ChangeScope.showEditorNotification(entity: EditorEntity, position: Long, popupId: String?, title: String): EditorNotificationEntity =
  new(EditorNotificationEntity) {
    set(EditorNotificationEntity.editorAttr, entity)
    set(EditorNotificationEntity.positionAttr, position)
    set(EditorNotificationEntity.titleAttr, title)
    set(EditorNotificationEntity.popupIdAttr, popupId)
  }
