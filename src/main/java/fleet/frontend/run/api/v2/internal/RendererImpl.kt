/*
 * Wraps the render body lambda; outside modules cannot call the internal constructor and obtain
 * instances through PtyOutputViewFlavorBuilder.Renderer.
 */
package fleet.frontend.run.api.v2.internal

import fleet.common.run.api.v2.internal.PtyOutputStateEntity
import fleet.frontend.navigation.RenderOptions
import fleet.navigation.common.api.PtyOutputLocation
import noria.NoriaContext

data class RendererImpl internal constructor(val body: NoriaContext.(
  options: RenderOptions,
  stateEntity: PtyOutputStateEntity<PtyOutputLocation>,
) -> Unit) : Renderer()
