/*
 * Records one PTY output view flavor as a database entity. The caller's builder lambda runs
 * against an anonymous builder: header stores its body in a local variable, and Renderer wraps the
 * render body in a RendererImpl. Afterwards the flavor, the captured header and the returned
 * renderer are written together into a new entity.
 */
package fleet.frontend.run.api.v2.internal

import fleet.common.run.api.v2.internal.PtyOutputStateEntity
import fleet.frontend.navigation.RenderOptions
import fleet.frontend.navigation.ViewHeaderBuilder
import fleet.kernel.plugins.ContributionPoint
import fleet.kernel.plugins.ContributionScope
import fleet.navigation.common.api.PtyOutputFlavor
import fleet.navigation.common.api.PtyOutputLocation
import noria.NoriaContext
import org.jetbrains.annotations.ApiStatus

/**
 * Registers a PTY output view flavor with its optional header and its renderer.
 */
@ContributionPoint
@ApiStatus.Experimental
fun ContributionScope.ptyOutputViewFlavor(
  flavor: PtyOutputFlavor,
  builder: PtyOutputViewFlavorBuilder.() -> Renderer,
) {
  // Stays null unless the builder calls header; if header is called more than once, only the last
  // body is kept.
  var headerBuilder: (ViewHeaderBuilder.(PtyOutputStateEntity<PtyOutputLocation>) -> Unit)? = null

  val renderer = builder(object : PtyOutputViewFlavorBuilder {
    override fun header(body: (ViewHeaderBuilder.(PtyOutputStateEntity<PtyOutputLocation>) -> Unit)) {
      headerBuilder = body
    }

    override fun Renderer(body: NoriaContext.(
      options: RenderOptions,
      stateEntity: PtyOutputStateEntity<PtyOutputLocation>,
    ) -> Unit): Renderer = RendererImpl(body)
  })

  new(PtyOutputViewFlavorEntity) {
    it[PtyOutputViewFlavorEntity.flavorAttr] = flavor
    it[PtyOutputViewFlavorEntity.headerBuilderAttr] = headerBuilder
    // The cast succeeds for values made by the builder's Renderer function, which always returns a
    // RendererImpl.
    it[PtyOutputViewFlavorEntity.rendererAttr] = renderer as RendererImpl
  }
}
