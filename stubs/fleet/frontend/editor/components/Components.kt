// Stand-in for the host's editor components (fleet.frontend.editor.components): gutter run widgets, drawn
// by the renderer a plug-in contributes, and notifications shown on an editor, kept as entities, so the
// example host can print and click them.
package fleet.frontend.editor.components

import andel.editor.Editor
import com.jetbrains.rhizomedb.*
import fleet.common.document.EditorEntity
import fleet.compose.theme.ThemeKey
import fleet.frontend.LocalPluginScope
import fleet.frontend.editor.EditorEntityKey
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.actionContext
import fleet.frontend.ui.layout.window.LocalWindowEntity
import fleet.kernel.plugins.ContributionScope
import fleet.protocol.code.daemon.DaemonApi
import fleet.util.openmap.BoundedOpenMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.serializer
import noria.NoriaContext
import noria.UiNode

/** A run button in the gutter, for the code-vision element it came from. */
data class RunGutterWidget(val executionData: DaemonApi.CodeVisionElementData.ExecutionCodeVisionElementData?)

/** How a plug-in draws a run gutter widget at an offset of an editor, given the editor's data. */
class RunGutterRenderer(val render: NoriaContext.(RunGutterWidget, Long, BoundedOpenMap<Editor, Any>) -> Unit)

fun ContributionScope.runGutterWidgetRenderer(render: NoriaContext.(RunGutterWidget, Long, BoundedOpenMap<Editor, Any>) -> Unit) =
  contribute(RunGutterRenderer(render))

/**
 * The run buttons in the gutter of [editor] in [window]: a widget per offset, each drawn by [renderer] in a
 * context of its own that keeps its state; as a UI redraws what changed, all are drawn again every 100 ms
 * while the editor is open.
 */
class EditorGutter(private val editor: EditorEntity, private val window: WindowEntity, private val renderer: RunGutterRenderer) {
  private val buttons = LinkedHashMap<Long, Pair<RunGutterWidget, NoriaContext>>()

  init {
    window.scope.launch {
      while (true) {
        delay(100)
        if (editor.exists()) draw() else return@launch show(emptyMap())
      }
    }
  }

  /** Shows [widgets] from now on; a button that stays keeps its state. */
  @Synchronized fun show(widgets: Map<Long, RunGutterWidget>) {
    buttons.entries.removeIf { (offset, button) -> (widgets[offset] != button.first).also { if (it) button.second.coroutineScope.cancel() } }
    for ((offset, widget) in widgets.toSortedMap()) buttons.getOrPut(offset) {
      val scope = CoroutineScope(window.scope.coroutineContext + Job(window.scope.coroutineContext[Job]))
      widget to NoriaContext(scope, mapOf(LocalPluginScope to window.scope, LocalWindowEntity to window)) { window.actionContext() }
    }
  }

  /** What each button shows now, by offset. */
  @Synchronized fun draw(): Map<Long, UiNode> {
    val data = BoundedOpenMap.empty<Editor, Any>().assoc(EditorEntityKey, editor)
    return buttons.mapValues { (offset, button) -> button.second.render { renderer.render(this, button.first, offset, data) } }
  }
}

/** The icon and tooltip of a gutter button (the argument: Alt is held over it); [hasRunChooser]: a click offers a choice. */
data class RunGutterPresentation(val iconProducer: (Boolean) -> ThemeKey<String>, val tooltipProducer: (Boolean) -> String, val hasRunChooser: Boolean)

/** A notification shown on an editor at an offset. */
data class EditorNotificationEntity(override val eid: EID) : Entity {
  val position: Long by positionAttr
  val title: String by titleAttr

  companion object : EntityType<EditorNotificationEntity>(EditorNotificationEntity::class, ::EditorNotificationEntity) {
    val editorAttr = requiredRef<EditorEntity>("editor", RefFlags.CASCADE_DELETE_BY)
    val positionAttr = requiredValue("position", Long.serializer())
    val titleAttr = requiredValue("title", String.serializer())
  }
}

fun ChangeScope.showEditorNotification(entity: EditorEntity, position: Long, popupId: String?, title: String): EditorNotificationEntity =
  new(EditorNotificationEntity) {
    set(EditorNotificationEntity.editorAttr, entity)
    set(EditorNotificationEntity.positionAttr, position)
    set(EditorNotificationEntity.titleAttr, title)
  }
