/*
 * Sealed base for renderer values; RendererImpl is its concrete subclass.
 */
package fleet.frontend.run.api.v2.internal

sealed class Renderer
