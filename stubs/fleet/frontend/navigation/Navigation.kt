// Stand-in for the host's navigation (fleet.frontend.navigation): view types registered by id, the
// views opened from them (a content entity, a header and a render function), and navigate(), which
// opens or reuses the view for a location and focuses it. The file view opens an editor.
package fleet.frontend.navigation

import andel.editor.CaretPosition
import andel.operation.CapturedOffset
import andel.text.Text
import com.jetbrains.rhizomedb.*
import fleet.api.FileAddress
import fleet.api.FileDescriptor
import fleet.common.document.*
import fleet.common.settings.SettingsLocation
import fleet.compose.theme.ThemeKey
import fleet.frontend.LocalPluginScope
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.editor.EditorLayoutEntity
import fleet.frontend.editor.asEditor
import fleet.frontend.layout.*
import fleet.frontend.ui.layout.window.LocalWindowEntity
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.withEntities
import fleet.navigation.common.api.ViewTypeId
import fleet.util.nextLongValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import noria.NoriaContext
import fleet.frontend.settings.settingView
import noria.UiNode
import noria.UiRecorder
import noria.model.ActionContext
import noria.model.components.editor.EditorDataKeys
import noria.model.components.editor.EditorModel

/** Moves an open view to a new location. */
interface Navigation {
  suspend fun CoroutineScope.navigate()
}

private object StayNavigation : Navigation {
  override suspend fun CoroutineScope.navigate() {}
}

enum class ViewNavigationPolicy { NAVIGATE_IT_EXISTING_TAB_IN_ANY_TAB_GROUPS }

class RenderOptions

class ViewHeaderState(view: ViewEntity)

class ClosingPolicy {
  fun canBeAutomaticallyClosed(f: () -> Boolean) {}
}

class ViewHeaderBuilder {
  var tooltipText: String? = null
  internal var render: (NoriaContext.(ViewHeaderState, Boolean, ClosingPolicy) -> Unit)? = null

  fun renderer(body: NoriaContext.(state: ViewHeaderState, isPreview: Boolean, closingPolicy: ClosingPolicy) -> Unit) {
    render = body
  }
}

/** What an opened view is made of; the view type's Open fills it. */
@Suppress("UNCHECKED_CAST")
class ViewBuilder<L> {
  var saveSensitive: Boolean = false
  var sharedLayoutId: SharedLayoutId? = null
  internal var openedAt: Any? = null
  internal var navigation: ((Any?) -> Navigation?)? = null
  internal val closing = ClosingPolicy()
  internal var headerBody: (ViewHeaderBuilder.() -> Unit)? = null
  internal var current: (() -> Any?)? = null
  internal var contextBody: (ActionContext.() -> Unit)? = null
  internal var onCreated: (ChangeScope.(ViewEntity) -> Unit)? = null
  internal var noria: NoriaContext? = null
  var render: (NoriaContext.(RenderOptions) -> Unit)? = null
    private set

  fun navigationSupport(f: (L) -> Navigation?) {
    navigation = { f(it as L) }
  }

  fun closingPolicy(body: ClosingPolicy.() -> Unit) = closing.body()

  fun header(body: ViewHeaderBuilder.() -> Unit) {
    headerBody = body
  }

  fun currentLocation(getCurrentLocation: () -> L) {
    current = getCurrentLocation
  }

  /** Where the view reopens after a restart; views are not persisted here. */
  fun persistentLocation(toPersistentLocation: () -> L?) {}

  fun actionContext(body: ActionContext.() -> Unit) {
    contextBody = body
  }

  fun Renderer(body: NoriaContext.(RenderOptions) -> Unit) {
    render = body
  }

  internal fun location(): Any? = runCatching { current?.invoke() }.getOrNull() ?: openedAt

  internal fun header(): ViewHeaderBuilder = ViewHeaderBuilder().apply { headerBody?.invoke(this) }
}

class ViewSpec(val content: Entity?, val builder: ViewBuilder<*>)

class ViewTypeBuilder<L>(val id: ViewTypeId<L>, val serializer: KSerializer<L>?) {
  var displayName: String = id.id
  var icon: ThemeKey<String>? = null
  var defaultPosition: ToolPosition? = null
  var navigationPolicy: ViewNavigationPolicy? = null
  internal var open: (suspend ViewTypeBuilder<L>.(L) -> ViewSpec?)? = null

  /** Opens a view for a location, or gives null when there is none to show. */
  fun Open(body: suspend ViewTypeBuilder<L>.(location: L) -> ViewSpec?) {
    open = body
  }

  fun View(content: Entity, body: ViewBuilder<L>.(ViewBuilder<L>) -> Unit): ViewSpec =
    ViewSpec(content, ViewBuilder<L>().apply { body(this) })

  /** The location a view of this type opens at by default; views are only opened by navigation here. */
  fun defaultLocation(body: () -> Unit) = body()

  fun DefaultLocation(provider: suspend () -> L?) {}

  /** Navigation history is not kept. */
  fun shouldReplaceHistoryEntry(f: (prev: L, next: L, Any?) -> Boolean) {}
}

data class ViewTypeEntity(override val eid: EID) : Entity {
  val id: String by idAttr
  val desc: ViewTypeBuilder<*> by descAttr

  companion object : EntityType<ViewTypeEntity>(ViewTypeEntity::class, ::ViewTypeEntity) {
    val idAttr = requiredValue("id", String.serializer(), Indexing.UNIQUE)
    val descAttr = requiredTransient<ViewTypeBuilder<*>>("desc")

    fun byId(id: ViewTypeId<*>): ViewTypeEntity? = entity(idAttr, id.id)
  }
}

/** An open view: [spec] holds its header, render function and action data. */
data class ViewEntity(override val eid: EID) : Entity {
  val viewType: ViewTypeEntity by viewTypeAttr
  val spec: ViewBuilder<*> by specAttr
  val content: Entity? by contentAttr
  val location: Any? get() = spec.location()
  val title: String get() = spec.header().tooltipText ?: "${viewType.desc.displayName} $location"
  val render: (NoriaContext.(RenderOptions) -> Unit)? get() = spec.render

  /** Records what the view shows now; state it remembers is kept between calls. */
  fun renderUi(): UiNode? {
    val r = render ?: return null
    val w = window()
    val context = spec.noria ?: NoriaContext(w.scope, mapOf(LocalPluginScope to w.scope, LocalWindowEntity to w)) { w.actionContext() }
    spec.noria = context
    return context.render { r(RenderOptions()) }
  }

  /** The header as its renderer records it, if it has one. */
  fun renderHeader(context: NoriaContext): UiNode? = spec.header().render?.let { r ->
    context.render { r(ViewHeaderState(this@ViewEntity), false, spec.closing) }
  }

  companion object : EntityType<ViewEntity>(ViewEntity::class, ::ViewEntity) {
    val viewTypeAttr = requiredRef<ViewTypeEntity>("viewType")
    val windowAttr = requiredRef<WindowEntity>("window")
    val contentAttr = optionalRef<Entity>("content", RefFlags.CASCADE_DELETE_BY)
    val specAttr = requiredTransient<ViewBuilder<*>>("spec")
    val positionAttr = optionalTransient<ToolPosition>("position")
    val shownAtAttr = requiredValue("shownAt", Long.serializer())
  }
}

/** The open views of [window], in the order they were opened. */
fun openViews(window: WindowEntity = lastFocusedWindow()): List<ViewEntity> =
  entities(ViewEntity.windowAttr, window).sortedBy { it.eid }

private fun ChangeScope.newViewType(desc: ViewTypeBuilder<*>): ViewTypeEntity = new(ViewTypeEntity) {
  set(ViewTypeEntity.idAttr, desc.id.id)
  set(ViewTypeEntity.descAttr, desc)
}

fun <L> ContributionScope.viewType(id: ViewTypeId<L>, serializer: KSerializer<L>, body: ViewTypeBuilder<L>.() -> Unit) {
  val desc = ViewTypeBuilder(id, serializer).apply(body)
  ViewTypeEntity.byId(id)?.delete()
  contribute(desc, newViewType(desc))
}

/** Opens (or reuses) the view of [viewType] for [location] and focuses it; null when the type opens none. */
suspend fun <L> navigate(viewType: ViewTypeId<L>, location: L, showOpts: ShowOpts = ShowOpts(), lifetime: Job? = null): ViewEntity? {
  val window = showOpts.window ?: lastFocusedWindow()
  val type = ViewTypeEntity.byId(viewType) ?: change { newViewType(ViewTypeBuilder(viewType, null)) }
  val reused = ViewEntity.all()
    .filter { it.viewType == type && (type.desc.navigationPolicy != null || it.window() == window) }
    .firstNotNullOfOrNull { view ->
      (view.spec.navigation?.invoke(location) ?: StayNavigation.takeIf { view.location == location })?.let { view to it }
    }
  if (reused != null) {
    coroutineScope { with(reused.second) { navigate() } }
    reused.first.show(showOpts)
    return reused.first
  }
  @Suppress("UNCHECKED_CAST")
  val desc = type.desc as ViewTypeBuilder<L>
  val spec = desc.open?.let { open -> open(desc, location) ?: return null } ?: ViewSpec(null, ViewBuilder<L>())
  spec.builder.openedAt = location
  val view = change {
    new(ViewEntity) {
      set(ViewEntity.viewTypeAttr, type)
      set(ViewEntity.windowAttr, window)
      set(ViewEntity.contentAttr, spec.content)
      set(ViewEntity.specAttr, spec.builder)
      set(ViewEntity.positionAttr, desc.defaultPosition)
      set(ViewEntity.shownAtAttr, nextLongValue())
    }.also { spec.builder.onCreated?.invoke(this, it) }
  }
  // a lifetime cancelled (not one that ended) takes the view with it
  lifetime?.invokeOnCompletion { cause -> if (cause != null) changeStore { view.takeIfExists()?.delete() } }
  view.show(showOpts)
  return view
}

@JvmName("navigateTo")
suspend fun <L> ViewTypeId<L>.navigate(location: L, showOpts: ShowOpts, lifetime: Job?): ViewEntity? =
  navigate(this, location, showOpts, lifetime)

/** Opens [file] in the file view with the caret at [offset]. */
suspend fun navigate(file: FileAddress, offset: Long, showOpts: ShowOpts): ViewEntity? =
  navigate(fileViewId, FileViewLocation(file.navigationLocation(), caretPositions = listOf(NavigationCaretPosition.Offset(offset))), showOpts)

/** Opens the document [location] names in the file view. */
suspend fun navigate(location: FileDescriptor, showOpts: ShowOpts): ViewEntity? =
  openTextDocument(location) { navigate(fileViewId, FileViewLocation(it.navigationLocation()), showOpts) }

/** What a file view shows: a file on a host, or a document read from no file. */
sealed interface NavigationLocation {
  data class File(val address: FileAddress) : NavigationLocation
  data class Document(val document: DocumentEntity) : NavigationLocation
}

fun FileAddress.navigationLocation(): NavigationLocation = NavigationLocation.File(this)

fun DocumentEntity.navigationLocation(): NavigationLocation =
  locationFileAddress?.let { NavigationLocation.File(it) } ?: NavigationLocation.Document(this)

/** Lines and columns count from 0. */
sealed interface NavigationCaretPosition {
  data class LineColumn(val line: Long, val column: Long) : NavigationCaretPosition
  data class Offset(val offset: Long) : NavigationCaretPosition
}

data class FileViewLocation(
  val file: NavigationLocation,
  val title: String? = null,
  val caretPositions: List<NavigationCaretPosition>? = null,
)

val fileViewId = ViewTypeId<FileViewLocation>("file")

sealed interface SettingsNavigationTarget {
  data class LocationAndSettingsKey(val settingsKey: String, val location: SettingsLocation) : SettingsNavigationTarget
}

val settingsViewType = ViewTypeId<SettingsNavigationTarget>("settings")

/** The settings view: the setting it is opened at, as its plug-in registered to show it. */
internal fun ChangeScope.registerSettingsView() {
  newViewType(ViewTypeBuilder(settingsViewType, null).apply {
    displayName = "Settings"
    Open { target ->
      when (target) {
        is SettingsNavigationTarget.LocationAndSettingsKey ->
          ViewSpec(null, ViewBuilder<SettingsNavigationTarget>().apply { Renderer { settingView(target.settingsKey, target.location) } })
      }
    }
  })
}

/** Runs [body] with the document [file] names while it exists. */
suspend fun <T> openTextDocument(file: FileDescriptor, body: suspend (DocumentEntity) -> T): T {
  val document = when (file) {
    is FileDescriptor.Document -> entity(DocumentEntity.uidAttr, file.uid) ?: error("No document ${file.uid}")
  }
  return document.retainDocument(body)
}

/** Keeps this document for as long as [body] runs. */
suspend fun <T> DocumentEntity.retainDocument(body: suspend (DocumentEntity) -> T): T = withEntities(this) { body(this@retainDocument) }

/** A new document read from no file, holding [text]. */
fun ChangeScope.createDocument(text: Text, temporary: Boolean): DocumentEntity = newDocument(text)

private suspend fun EditorEntity.moveTo(position: NavigationCaretPosition?) {
  when (position) {
    is NavigationCaretPosition.LineColumn -> moveCaret(position.line.toInt() + 1, position.column.toInt() + 1)
    is NavigationCaretPosition.Offset -> change { set(this@moveTo, EditorEntity.caretAttr, CaretPosition(position.offset)) }
    null -> {}
  }
}

/** The file view: an editor on the location's document, with the editor's data for actions. */
internal fun ChangeScope.registerFileView() {
  newViewType(ViewTypeBuilder(fileViewId, null).apply {
    displayName = "File"
    Open { location ->
      val document = when (val file = location.file) {
        is NavigationLocation.File -> openDocument(file.address)
        is NavigationLocation.Document -> file.document
      }
      val editor = change {
        new(EditorEntity) {
          set(EditorEntity.documentAttr, document)
          set(EditorEntity.caretAttr, CaretPosition(0))
          set(EditorEntity.visibleAttr, true)
          set(EditorEntity.focusStampAttr, nextLongValue())
        }
      }
      editor.moveTo(location.caretPositions?.firstOrNull())
      View(editor) {
        onCreated = { view ->
          new(EditorLayoutEntity) {
            set(EditorLayoutEntity.editorAttr, editor)
            set(EditorLayoutEntity.viewAttr, view)
          }
        }
        navigationSupport { next ->
          if (next.file != location.file) null
          else object : Navigation {
            override suspend fun CoroutineScope.navigate() = editor.moveTo(next.caretPositions?.firstOrNull())
          }
        }
        header { tooltipText = location.title ?: document.locationFileAddress?.name ?: "scratch" }
        actionContext {
          put(FleetDataKeys.editorEntity, editor)
          put(FleetDataKeys.lastEditorEntity, editor)
          put(EditorDataKeys.editorModel, EditorModel(editor.asEditor(false)))
          put(EditorDataKeys.targetOffset, CapturedOffset(editor.caretPosition.offset, document.timestamp))
        }
        Renderer { UiRecorder.node("editor", editor.render()) }
      }
    }
  })
}
