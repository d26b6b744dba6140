// Stand-in for the host's view core (noria.ui.core): context actions and test marks are kept on the
// modifier; an action context collector answers with the action context of the view it is placed in,
// with what its owner patched in.
package noria.ui.core

import androidx.compose.ui.Modifier
import noria.NoriaContext
import noria.model.Action
import noria.model.ActionContext

class ActionContextCollector {
  @Volatile internal var source: (() -> ActionContext)? = null
  @Volatile private var patch: ((ActionContext) -> Unit)? = null

  fun collectActionContext(): ActionContext =
    (source?.invoke() ?: error("The action context collector is not placed in a view")).also { patch?.invoke(it) }

  /** What the collected context gets added (the latest patch replaces the one before). */
  fun patch(patch: (ActionContext) -> Unit) {
    this.patch = patch
  }
}

fun Modifier.actionContextCollector(collector: ActionContextCollector): Modifier {
  NoriaContext.current().actionContext?.let { collector.source = it }
  return then("actionContextCollector", collector)
}

abstract class TestDataKeys(name: String)

fun Modifier.markTestSubtree(name: String): Modifier = then("testSubtree", name)

fun Modifier.contextActions(actions: List<Action>): Modifier = then("contextActions", actions)

fun Modifier.overrideContextActions(vararg actions: Action): Modifier = then("overrideContextActions", actions.toList())

/** A recomposition boundary: the stand-in simply renders [body]. */
fun boundary(body: NoriaContext.() -> Unit) = body(NoriaContext.current())
