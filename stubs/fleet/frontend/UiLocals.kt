// Stand-in for the host's view locals (fleet.frontend): the plug-in scope a view is rendered for, and
// renderers of inline editor content.
package fleet.frontend

import androidx.compose.runtime.CompositionLocal
import fleet.kernel.plugins.PluginScope

val LocalPluginScope: CompositionLocal<PluginScope> = CompositionLocal { error("No plug-in scope was given to this view") }

@get:JvmName("getPluginScopeLocal")
val localPluginScope: CompositionLocal<PluginScope> = LocalPluginScope

/** The renderer the host has for this inlay or fold: the stand-in host brings none of its own. */
fun <T : Any> T.getRenderer(): ((T) -> Unit)? = null
