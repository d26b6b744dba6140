/*
 * DSL handed to the ptyOutputViewFlavor builder lambda: header sets an optional view header, and
 * Renderer wraps a render body into the value the lambda must return.
 */
package fleet.frontend.run.api.v2.internal

import fleet.common.run.api.v2.internal.PtyOutputStateEntity
import fleet.frontend.navigation.RenderOptions
import fleet.frontend.navigation.ViewHeaderBuilder
import fleet.kernel.plugins.PluginDsl
import fleet.navigation.common.api.PtyOutputLocation
import noria.NoriaContext

@PluginDsl
interface PtyOutputViewFlavorBuilder {
  public fun header(body: ViewHeaderBuilder.(stateEntity: PtyOutputStateEntity<PtyOutputLocation>) -> Unit)

  public fun Renderer(body: NoriaContext.(options: RenderOptions, stateEntity: PtyOutputStateEntity<PtyOutputLocation>) -> Unit): Renderer
}
