// Stand-in for the renderer's runtime (androidx.compose.runtime): composables are plain functions,
// states are plain boxes, remembered values are kept per call site by the noria stand-in.
package androidx.compose.runtime

import kotlinx.coroutines.CoroutineScope
import noria.NoriaContext
import noria.launchedOnce
import noria.remembered
import kotlin.reflect.KProperty

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.TYPE, AnnotationTarget.PROPERTY_GETTER)
annotation class Composable

interface State<out T> {
  val value: T
}

interface MutableState<T> : State<T> {
  override var value: T
}

fun <T> mutableStateOf(value: T): MutableState<T> = object : MutableState<T> {
  @Volatile override var value: T = value
}

operator fun <T> State<T>.getValue(thisObj: Any?, property: KProperty<*>): T = value

operator fun <T> MutableState<T>.setValue(thisObj: Any?, property: KProperty<*>, value: T) {
  this.value = value
}

fun <T> remember(vararg keys: Any?, block: () -> T): T = remembered(block, keys.toList(), block)

/** Runs [block] in the view's scope once per call site and [keys]. */
fun LaunchedEffect(vararg keys: Any?, block: suspend CoroutineScope.() -> Unit) = launchedOnce(block, keys.toList(), block)

interface RememberObserver {
  fun onRemembered()
}

object RuntimeLogger {
  val logger: RuntimeLogger get() = this

  fun error(t: Throwable, message: String) {
    System.err.println("[ERROR] $message")
    t.printStackTrace()
  }
}

/** A value a view reads from where it is rendered: the context's locals, else [default]. */
open class CompositionLocal<T>(private val default: () -> T) {
  val current: T get() = valueIn(NoriaContext.current())

  @Suppress("UNCHECKED_CAST")
  internal fun valueIn(context: NoriaContext): T = if (this in context.locals) context.locals[this] as T else default()
}

class CompositionLocalMap(val values: Map<CompositionLocal<*>, Any?>)
