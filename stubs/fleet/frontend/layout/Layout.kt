// Stand-in for the host's layout (fleet.frontend.layout): windows (one is created when the host
// boots), the views shown in them and which one is focused, and alert dialogs, kept as entities
// that the example host prints and answers.
package fleet.frontend.layout

import com.jetbrains.rhizomedb.*
import fleet.common.document.focusedEditor
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.navigation.ViewEntity
import fleet.frontend.navigation.registerFileView
import fleet.frontend.navigation.registerSettingsView
import fleet.kernel.change
import fleet.api.BuildProgressId
import fleet.common.run.impl.build.BuildProgressEntity
import fleet.kernel.deprecatedUid
import fleet.kernel.plugins.PluginScope
import fleet.kernel.waitFor
import fleet.navigation.common.api.ViewTypeId
import fleet.util.UID
import fleet.util.nextLongValue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.builtins.serializer
import noria.model.ActionContext
import noria.model.CommonDataKeys
import noria.ui.components.AlertDialogAction
import noria.ui.components.AlertDialogActionType
import noria.ui.components.AlertDialogResult
import noria.ui.components.editor.editorFocusData
import noria.windowManagement.extensions.windowManager

/** A window; actions performed in it run in its plug-in [scope]. */
data class WindowEntity(override val eid: EID) : Entity {
  val scope: PluginScope by scopeAttr
  val focusedView: ViewEntity? by focusedViewAttr

  companion object : EntityType<WindowEntity>(WindowEntity::class, ::WindowEntity) {
    val scopeAttr = requiredTransient<PluginScope>("scope")
    val focusedViewAttr = optionalRef<ViewEntity>("focusedView")
  }
}

enum class ToolPosition { BottomPanel }

/** A panel of a window and the tab group active in it. */
class ToolPanel(val active: ToolPosition)

class WindowLayout(window: WindowEntity) {
  val bottomPanel: ToolPanel? get() = ToolPanel(ToolPosition.BottomPanel)
}

/** How to show a view: in [window] (the last focused one by default), in [tabGroup] if given. */
data class ShowOpts(
  val requestFocus: Boolean = true,
  val activate: Boolean = true,
  val preview: Boolean = false,
  val reuse: Boolean = true,
  val scrollToTarget: Boolean = true,
  val window: WindowEntity? = null,
  val tabGroup: ToolPosition? = null,
)

/** Views with the same id show the same content in every window. */
data class SharedLayoutId(val uid: UID)

/** Boots the layout: registers the file and settings views and creates the window; actions run in [scope]. */
fun bootLayout(scope: PluginScope): WindowEntity = changeStore {
  registerFileView()
  registerSettingsView()
  new(WindowEntity) { set(WindowEntity.scopeAttr, scope) }
}

fun lastFocusedWindow(): WindowEntity = WindowEntity.all().lastOrNull() ?: error("No window: the layout was not booted")

/** The context of what is focused in this window: the window, its focused view's data, the last editor, the newest build. */
fun WindowEntity.actionContext(): ActionContext = ActionContext(scope).apply {
  put(FleetDataKeys.window, this@actionContext)
  BuildProgressEntity.all().maxByOrNull { it.eid }?.let { put(FleetDataKeys.buildProgress, BuildProgressId(it.deprecatedUid().id)) }
  put(FleetDataKeys.windowLayout, WindowLayout(this@actionContext))
  put(CommonDataKeys.windowManagerActionDataKey, windowManager())
  put(FleetDataKeys.lastEditorEntity, focusedEditor())
  focusedView?.takeIfExists()?.spec?.contextBody?.invoke(this)
  focusedView?.takeIfExists()?.spec?.noria?.let { editorFocusData[it] }?.invoke(this)
}

fun ViewEntity.window(): WindowEntity = this[ViewEntity.windowAttr]

/** The view of [viewType] shown last. */
fun lastShownView(viewType: ViewTypeId<*>): ViewEntity? =
  ViewEntity.all().filter { it.viewType.id == viewType.id }.maxByOrNull { it[ViewEntity.shownAtAttr] }

/** Shows this view in its window and focuses it. */
fun ViewEntity.show(opts: ShowOpts) {
  changeStore {
    val view = this@show
    set(view, ViewEntity.shownAtAttr, nextLongValue())
    opts.tabGroup?.let { set(view, ViewEntity.positionAttr, it) }
    set(window(), WindowEntity.focusedViewAttr, view)
  }
}

/** Keeps views of the same shared layout in step across windows; with one window there is nothing to do. */
suspend fun publishSharedLayoutWithTheSameUID(type: EntityType<*>) {}

data class DialogKey(val name: String)

/** A dialog shown in a window: an alert with [actions] to answer, or a panel (its [key] tells). */
data class DialogEntity(override val eid: EID) : Entity {
  val key: DialogKey by keyAttr
  val title: String by titleAttr
  val message: String by messageAttr
  val actions: List<AlertDialogAction> by actionsAttr
  val window: WindowEntity by windowAttr

  companion object : EntityType<DialogEntity>(DialogEntity::class, ::DialogEntity) {
    val keyAttr = requiredTransient<DialogKey>("key", Indexing.INDEXED)
    val titleAttr = requiredValue("title", String.serializer())
    val messageAttr = requiredValue("message", String.serializer())
    val actionsAttr = requiredTransient<List<AlertDialogAction>>("actions")
    val resultAttr = optionalTransient<CompletableDeferred<AlertDialogResult>>("result")
    val windowAttr = requiredRef<WindowEntity>("window", RefFlags.CASCADE_DELETE_BY)
  }

  /** Answers with the action at [index] and closes the dialog. */
  fun answer(index: Int) {
    val action = actions[index]
    this[resultAttr]?.complete(AlertDialogResult(action.type, action))
    changeStore { takeIfExists()?.delete() }
  }

  override fun toString(): String =
    "$title: $message " + actions.mapIndexed { i, a -> "[${i + 1}] ${a.title}" }.joinToString(" ")
}

val alertDialogKey = DialogKey("alert")

fun ChangeScope.newDialog(key: DialogKey, title: String, message: String, window: WindowEntity,
                          actions: List<AlertDialogAction> = emptyList(),
                          result: CompletableDeferred<AlertDialogResult>? = null): DialogEntity =
  new(DialogEntity) {
    set(DialogEntity.keyAttr, key)
    set(DialogEntity.titleAttr, title)
    set(DialogEntity.messageAttr, message)
    set(DialogEntity.actionsAttr, actions)
    set(DialogEntity.resultAttr, result)
    set(DialogEntity.windowAttr, window)
  }

/** Shows an alert and waits for its answer; a dialog closed without one answers Cancel. */
suspend fun showAlertDialog(title: String, message: String, window: WindowEntity, actions: Array<AlertDialogAction>): AlertDialogResult {
  val result = CompletableDeferred<AlertDialogResult>()
  val dialog = change { newDialog(alertDialogKey, title, message, window, actions.toList(), result) }
  try {
    waitFor { !dialog.exists() }
  }
  finally {
    changeStore { dialog.takeIfExists()?.delete() }
  }
  return if (result.isCompleted) result.await() else AlertDialogResult(AlertDialogActionType.Cancel, null)
}

/** The dialogs shown, oldest first; those of [key] only if given. */
fun shownDialogs(key: DialogKey? = null): List<DialogEntity> =
  (if (key == null) DialogEntity.all() else entities(DialogEntity.keyAttr, key)).sortedBy { it.eid }
