package fleet.frontend.run.impl.build

import fleet.api.BuildProgressId

import fleet.navigation.common.api.ViewTypeId

import kotlinx.serialization.Serializable

/**
 * Serializable location that showBuildDetails passes to navigate, keyed only by build progress id.
 */
@Serializable
data class BuildOutputViewLocation(val id: BuildProgressId)

/** The view that shows the output of a build progress. */
val buildOutputViewTypeId: ViewTypeId<BuildOutputViewLocation> = ViewTypeId("build-output")
