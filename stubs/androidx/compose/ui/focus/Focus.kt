// Stand-in for the renderer's focus requests (androidx.compose.ui.focus): kept on the modifier.
package androidx.compose.ui.focus

import androidx.compose.ui.Modifier

class FocusRequester

fun Modifier.focusRequester(focusRequester: FocusRequester): Modifier = then("focusRequester", focusRequester)
