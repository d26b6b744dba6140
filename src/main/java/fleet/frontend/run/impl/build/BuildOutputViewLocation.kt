package fleet.frontend.run.impl.build

import fleet.api.BuildProgressId

import kotlinx.serialization.Serializable

/**
 * Serializable location that showBuildDetails passes to navigate, keyed only by build progress id.
 */
@Serializable
data class BuildOutputViewLocation(val id: BuildProgressId)
