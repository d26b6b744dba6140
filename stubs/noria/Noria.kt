// Stand-in for the host's UI runtime (noria): the context render functions run in, and state holders
// that are plain boxes. Values remembered during a render pass are kept per call site between passes.
package noria

import androidx.compose.runtime.CompositionLocal
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import noria.model.ActionContext

/**
 * What render functions get. [render] runs one pass of a view and gives the tree of what it shows;
 * [locals] answer `CompositionLocal.current`, [actionContext] is what clicks in this view act on.
 */
open class NoriaContext(
  val coroutineScope: CoroutineScope,
  val locals: Map<CompositionLocal<*>, Any?> = emptyMap(),
  val actionContext: (() -> ActionContext)? = null,
) {
  private val slots = HashMap<List<Any?>, Any?>()
  private val seen = HashMap<List<Any?>, Int>()

  fun render(body: NoriaContext.() -> Unit): UiNode {
    val previous = active.get()
    active.set(this)
    seen.clear()
    try {
      return UiRecorder.record { body(this) }
    }
    finally {
      active.set(previous)
    }
  }

  fun <T> getCurrent(local: CompositionLocal<T>): T = local.valueIn(this)

  internal fun requireActionContext(): ActionContext =
    actionContext?.invoke() ?: error("This view was rendered without an action context")

  /** The value kept for the n-th call at [site] with [keys] in this pass, made by [init] the first time. */
  @Suppress("UNCHECKED_CAST")
  internal fun <T> slot(site: Any, keys: List<Any?>, init: () -> T): T {
    val base = listOf(site, keys)
    val key = base + seen.merge(base, 1, Int::plus)
    return if (key in slots) slots[key] as T else init().also { slots[key] = it }
  }

  companion object {
    internal val active = ThreadLocal<NoriaContext?>()
    private val detached by lazy { NoriaContext(CoroutineScope(Job())) }

    /** The context of the pass being rendered on this thread, or a detached one outside a pass. */
    internal fun current(): NoriaContext = active.get() ?: detached
  }
}

/** Kept per call site of [site] (a lambda) in the pass being rendered; outside a pass [init] runs each time. */
internal fun <T> remembered(site: Any, keys: List<Any?>, init: () -> T): T {
  val context = NoriaContext.active.get() ?: return init()
  return context.slot(site.javaClass, keys, init)
}

/** Launches [block] once per call site and keys in the scope of the view being rendered. */
internal fun launchedOnce(site: Any, keys: List<Any?>, block: suspend CoroutineScope.() -> Unit) {
  val context = NoriaContext.active.get() ?: return
  context.slot(site.javaClass, keys) { context.coroutineScope.launch(block = block) }
}

/** Records a node showing [text]; a clickable [modifier] makes it clickable, its tooltip is recorded inside. */
internal fun shown(kind: String, text: String?, modifier: Modifier = Modifier, onClick: (() -> Unit)? = null,
                   body: () -> Unit = {}): UiNode =
  UiRecorder.node(kind, text, onClick ?: modifier.element<() -> Unit>("click")) {
    modifier.element<String>("tooltip")?.let { UiRecorder.node("tooltip", it) }
    body()
  }

@Suppress("UNCHECKED_CAST")
internal fun <T> Modifier.element(name: String): T? = elements.lastOrNull { it.first == name }?.second as T?

interface Cell<out T> {
  fun read(): T
}

fun <T> Cell<T>.readNonReactive(): T = read()

open class StateCell<T>(initial: T) : Cell<T> {
  @Volatile var current: T = initial
    private set

  override fun read(): T = current

  open fun update(f: (T) -> T) {
    synchronized(this) { current = f(current) }
  }

  /** A cell that keeps its value: updates are dropped. */
  class Constant<T>(value: T) : StateCell<T>(value) {
    override fun update(f: (T) -> T) {}
  }
}

fun <T> StateCell<T>.set(value: T) = update { value }

/** Calls [onChange] when this cell holds another value than at the previous pass. */
fun <T> StateCell<T>.observe(onChange: (T) -> Unit) {
  val value = read()
  val last = remembered(onChange, emptyList()) { StateCell(value) }
  if (last.read() != value) {
    last.set(value)
    onChange(value)
  }
}

fun <T> NoriaContext.state(init: () -> T): StateCell<T> = remembered(init, emptyList()) { StateCell(init()) }

/** A cell computed by [body] each time it is read. */
fun <T> NoriaContext.cell(body: NoriaContext.() -> T): Cell<T> = object : Cell<T> {
  override fun read(): T = body(this@cell)
}

fun <T> NoriaContext.memo(body: NoriaContext.() -> T): T = body(this)

fun <T> remember(block: () -> T): T = remembered(block, emptyList(), block)

/** What [body] gives, kept while [keys] stay the same. */
fun <T> NoriaContext.scope(vararg keys: Any?, body: NoriaContext.() -> T): T =
  remembered(body, keys.toList()) { body(this) }

interface ClosureContext

annotation class OptOutFromScopes
