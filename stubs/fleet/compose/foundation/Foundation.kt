// Stand-in for the host's foundation helpers (fleet.compose.foundation): background effects run in the
// view's scope; focus markers are kept on the modifier.
package fleet.compose.foundation

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import noria.launchedOnce

/** Runs [block] once per call site in the scope of the view being rendered. */
fun LaunchedBackgroundEffect(block: suspend CoroutineScope.() -> Unit) = launchedOnce(block, emptyList(), block)

fun nonFocusable(modifier: Modifier): Modifier = modifier.then("nonFocusable")

fun Modifier.placeholderFocusTarget(focusRequester: () -> FocusRequester): Modifier = then("focusTarget", focusRequester)
