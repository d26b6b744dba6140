// Stand-in for the host's action model (noria.model): action ids and triggers, data keys, the
// context an action is performed in (what is focused), the ActionBuilder DSL (requirements, then a
// presenter or a callback) and performing by trigger. Registered actions live in fleet.frontend.actions.
package noria.model

import fleet.compose.theme.ThemeKey
import fleet.frontend.actions.ActionEntity
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.CoroutineScope
import noria.windowManagement.api.WindowManager

/** What performs an action: its id, a shortcut, or a common command. */
interface Trigger

@JvmInline
value class ActionId(val id: String) : Trigger {
  override fun toString(): String = id
}

@JvmInline
value class ActionOwnerId(val id: String)

enum class CommonTrigger : Trigger {
  Confirm, ClosePopup, Find, FollowHyperLink, Paste, SelectAll, SelectAllTerminal, ShiftPageUp, ShiftPageDown, MoveLineUp, MoveLineDown
}

enum class FleetActionIds(raw: String) {
  ShowGotoRunPanel("run/show-goto-run-panel"),
  ShowProjectImportDetails("build/show-project-import-details"),
  ToggleSmartMode("smart-mode/toggle");

  val id = ActionId(raw)
}

/** Whether a handler consumed an event (STOP) or leaves it to the next one. */
enum class Propagate { STOP, CONTINUE }

data class ActionPresentation(val name: String, val icon: ThemeKey<String>? = null, val tags: Set<String> = emptySet())

/**
 * An action: [presenter] gives its presentation in a context (null when it is not available there),
 * [perform] runs it and tells whether it was handled.
 */
open class Action(
  val identifier: ActionId,
  val actionPresentation: ActionPresentation,
  val trigger: Set<Trigger> = emptySet(),
  val presenter: ((ActionContext, ActionPresentation) -> ActionPresentation?)? = null,
  val perform: CoroutineScope.(ActionContext) -> Propagate,
) {
  fun presentation(context: ActionContext): ActionPresentation? =
    if (presenter == null) actionPresentation else presenter.invoke(context, actionPresentation)

  override fun toString(): String = "Action(${identifier.id}, ${actionPresentation.name})"
}

/** A key under which the focused components put values into an [ActionContext]. */
abstract class FocusDataKey<A, T>(val identifier: String) {
  /** The values of this key in [map], the last put last. */
  @Suppress("UNCHECKED_CAST")
  open fun getAllWeighted(map: Map<FocusDataKey<*, *>, List<ActionContext.Data<Any>>>): List<ActionContext.Data<T>> =
    map[this] as List<ActionContext.Data<T>>? ?: emptyList()

  override fun toString(): String = identifier
}

/** A key whose value is the one put last (by the innermost focused component). */
class LastAppearedDataKey<T>(name: String) : FocusDataKey<T, T>(name)

/** A key whose values are computed from the other values of the context. */
abstract class DerivedDataKey<T> : FocusDataKey<Nothing, T>("")

object CommonDataKeys {
  val windowManagerActionDataKey = LastAppearedDataKey<WindowManager>("window-manager")
}

/** The data of what is focused, and the plug-in scope actions run their work in. */
class ActionContext(val pluginScope: PluginScope) {
  class Data<out T>(val value: T, val weight: Int, val depth: Int)

  private val data = LinkedHashMap<FocusDataKey<*, *>, MutableList<Data<Any>>>()

  /** Adds [value] under [key] (null adds nothing); gives this context. */
  fun <T> put(key: FocusDataKey<*, T>, value: T?): ActionContext {
    if (value != null) data.getOrPut(key) { mutableListOf() }.add(Data(value as Any, 0, data.size))
    return this
  }

  fun <T> getAll(key: FocusDataKey<*, T>): List<T> = key.getAllWeighted(data).map { it.value }

  operator fun <T> get(key: FocusDataKey<*, T>): T? = getAll(key).lastOrNull()

  fun has(key: FocusDataKey<*, *>): Boolean = getAll(key).isNotEmpty()

  override fun toString(): String = data.entries.joinToString(prefix = "{", postfix = "}") { (k, v) -> "$k=${v.last().value}" }
}

sealed class Requirement<out T> {
  abstract val key: FocusDataKey<*, *>

  class Required<T>(override val key: FocusDataKey<*, T>) : Requirement<T>()
  class Optional<T>(override val key: FocusDataKey<*, T>) : Requirement<T?>()
}

interface RequirementsBuilder {
  fun addRequirement(requirement: Requirement<*>)

  /** The action is available only where [key] has a value. */
  fun <T> required(key: FocusDataKey<*, T>): Requirement<T> = Requirement.Required(key).also(::addRequirement)

  fun <T> optional(key: FocusDataKey<*, T>): Requirement<T?> = Requirement.Optional(key).also(::addRequirement)
}

/** Reads the values of requirements in the context an action is presented or performed in. */
interface LookupScope {
  val <T> Requirement<T>.value: T
  val __internalActionContext: ActionContext

  @Suppress("INAPPLICABLE_JVM_NAME")
  @JvmName("lookupValue")
  fun <T> getValue(requirement: Requirement<T>): T = requirement.value
}

private class ContextLookup(override val __internalActionContext: ActionContext) : LookupScope {
  @Suppress("UNCHECKED_CAST")
  override val <T> Requirement<T>.value: T
    get() = __internalActionContext[key] as T
}

/** The receiver of a callback: the action runs in [coroutineScope]. */
class PerformScope(context: ActionContext, val coroutineScope: CoroutineScope) : LookupScope by ContextLookup(context) {
  val contributorScope: PluginScope = context.pluginScope
  internal var propagated = false

  fun <T> safeValue(requirement: Requirement<T>): T = getValue(requirement)

  /** Leaves the event to the next handler. */
  fun propagate() {
    propagated = true
  }
}

/** The receiver of a dynamic presenter: it names, hides and gives the callback of the action here. */
class PresenterScope(context: ActionContext, internal var presentation: ActionPresentation) :
  LookupScope by ContextLookup(context) {
  internal var callback: (PerformScope.() -> Unit)? = null
  internal var hidden = false

  fun callback(body: PerformScope.() -> Unit) {
    callback = body
  }

  fun setName(name: String) {
    presentation = presentation.copy(name = name)
  }

  fun setHidden(hidden: Boolean) {
    this.hidden = hidden
  }
}

class Presenter internal constructor(internal val present: PresenterScope.() -> Unit)

class ActionBuilder internal constructor(id: ActionId, name: String) : RequirementsBuilder {
  internal val requirements = mutableListOf<Requirement<*>>()
  internal var presentation = ActionPresentation(name)
  internal val triggers = LinkedHashSet<Trigger>()

  override fun addRequirement(requirement: Requirement<*>) {
    requirements.add(requirement)
  }

  fun dynamic(body: PresenterScope.() -> Unit): Presenter = Presenter(body)

  fun callback(body: PerformScope.() -> Unit): Presenter = Presenter { callback(body) }

  fun setDefaultIcon(icon: ThemeKey<String>) {
    presentation = presentation.copy(icon = icon)
  }

  fun tags(vararg tags: String) {
    presentation = presentation.copy(tags = presentation.tags + tags)
  }

  fun shortcut(trigger: Trigger) {
    triggers.add(trigger)
  }

  /** Other names the action is found by; the stand-in finds actions by id only. */
  fun nameAliases(vararg names: String) {}
}

/** Builds an action: [body] declares its requirements and gives its presenter. */
fun buildAction(id: ActionId, name: String, body: ActionBuilder.() -> Presenter): Action {
  val builder = ActionBuilder(id, name)
  val presenter = builder.body()
  fun present(context: ActionContext): PresenterScope? {
    if (builder.requirements.any { it is Requirement.Required && !context.has(it.key) }) return null
    return PresenterScope(context, builder.presentation).apply(presenter.present).takeIf { it.callback != null && !it.hidden }
  }
  return Action(id, builder.presentation, builder.triggers, { context, _ -> present(context)?.presentation }) { context ->
    val callback = present(context)?.callback ?: return@Action Propagate.CONTINUE
    val scope = PerformScope(context, this)
    scope.callback()
    if (scope.propagated) Propagate.CONTINUE else Propagate.STOP
  }
}

class ActionRegistrar {
  val actions = mutableListOf<Action>()

  fun action(id: ActionId, name: String, body: ActionBuilder.() -> Presenter) {
    actions.add(buildAction(id, name, body))
  }
}

fun buildActions(body: (ActionRegistrar) -> Unit): List<Action> = ActionRegistrar().also(body).actions

/** Performs [action] if it is available in this context. */
fun ActionContext.performAction(action: Action): Propagate =
  if (action.presentation(this) == null) Propagate.CONTINUE else action.perform(pluginScope, this)

/** The context actions of the focused component; they are tried before the registered ones. */
internal val ContextActionsKey = LastAppearedDataKey<List<Action>>("context-actions")

/** Performs the first context or registered action that [trigger] names or is bound to and that handles it. */
fun ActionContext.performAction(trigger: Trigger): Propagate {
  val candidates = (getAll(ContextActionsKey).flatten() + ActionEntity.all().map { it.action }).filter { it.identifier == trigger || trigger in it.trigger }
  return candidates.firstOrNull { performAction(it) == Propagate.STOP }?.let { Propagate.STOP } ?: Propagate.CONTINUE
}

@JvmName("performActionIn")
fun performAction(context: ActionContext, trigger: Trigger): Propagate = context.performAction(trigger)
