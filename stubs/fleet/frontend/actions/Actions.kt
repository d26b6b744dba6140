// Stand-in for the host's action registry (fleet.frontend.actions): the actions plug-ins contribute,
// kept as entities by id, the data keys of the frontend and the editor presenter helpers.
package fleet.frontend.actions

import andel.editor.MutableEditor
import com.jetbrains.rhizomedb.*
import fleet.api.BuildProgressId
import fleet.common.document.EditorEntity
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.WindowLayout
import fleet.frontend.layout.actionContext
import fleet.frontend.layout.lastFocusedWindow
import fleet.kernel.plugins.ContributionScope
import kotlinx.serialization.builtins.serializer
import noria.model.*
import noria.model.components.editor.EditorDataKeys
import noria.model.components.editor.EditorModel

/** A registered action. */
data class ActionEntity(override val eid: EID) : Entity {
  val id: String by idAttr
  val action: Action by actionAttr

  companion object : EntityType<ActionEntity>(ActionEntity::class, ::ActionEntity) {
    val idAttr = requiredValue("id", String.serializer(), Indexing.INDEXED)
    val actionAttr = requiredTransient<Action>("action")
  }
}

object FleetDataKeys {
  val window = LastAppearedDataKey<WindowEntity>("window")
  val windowLayout = LastAppearedDataKey<WindowLayout>("window-layout")
  val editorEntity = LastAppearedDataKey<EditorEntity>("editor")
  val lastEditorEntity = LastAppearedDataKey<EditorEntity>("last-editor")
  val buildProgress = LastAppearedDataKey<BuildProgressId>("build-progress")
}

fun ContributionScope.actions(vararg actions: Action) {
  for (action in actions) {
    val entity = new(ActionEntity) {
      set(ActionEntity.idAttr, action.identifier.id)
      set(ActionEntity.actionAttr, action)
    }
    contribute(action, entity)
  }
}

fun ContributionScope.actions(body: ActionRegistrar.() -> Unit) = actions(*buildActions(body).toTypedArray())

/** Declares the owners whose actions a view offers; recorded only. */
fun ContributionScope.actionOwners(owners: () -> List<ActionOwnerId>) {
  owners().forEach { contribute(it) }
}

/** Lets a supervisor of the session perform the action too; every user is the host here. */
fun ActionBuilder.allowSupervisor() {}

/** The registered actions of [id] available in [context], with their presentation there. */
fun collectActions(context: ActionContext, id: ActionId): List<Pair<Action, ActionPresentation>> =
  entities(ActionEntity.idAttr, id.id).mapNotNull { e -> e.action.presentation(context)?.let { e.action to it } }

val ActionContext.lastEditorEntity: EditorEntity? get() = this[FleetDataKeys.lastEditorEntity] ?: this[FleetDataKeys.editorEntity]

val ActionContext.windowEntity: WindowEntity get() = this[FleetDataKeys.window] ?: lastFocusedWindow()

/** A presenter over the focused editor's model: [ReadEditorScope.editorCallback] changes it. */
fun ActionBuilder.readEditorDynamic(body: ReadEditorScope.() -> Unit): Presenter {
  val model = optional(EditorDataKeys.editorModel)
  return dynamic { ReadEditorScope(this, model).body() }
}

class ReadEditorScope internal constructor(private val presenter: PresenterScope, private val model: Requirement<EditorModel?>) :
  LookupScope by presenter {
  fun editorCallback(body: EditorCallbackScope.() -> Unit) {
    val editorModel = presenter.getValue(model) ?: return
    presenter.callback { EditorCallbackScope(this, editorModel).body() }
  }
}

class EditorCallbackScope internal constructor(perform: PerformScope, private val model: EditorModel) : LookupScope by perform {
  fun mutate(body: MutableEditor.() -> Unit) {
    model.mutate(body)
  }
}

/** The ids of the registered actions, for the host to list. */
fun registeredActionIds(): List<String> = ActionEntity.all().map { it.id }.distinct().sorted()

/** Performs the action [id] in the context of what is focused in [window]. */
fun performActionById(id: String, window: WindowEntity = lastFocusedWindow()): Propagate =
  window.actionContext().performAction(ActionId(id))
