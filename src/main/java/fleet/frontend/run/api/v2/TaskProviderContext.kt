/*
 * Names a kind of location that tasks can be provided for, and gives the serializer for that
 * location value.
 */
package fleet.frontend.run.api.v2

import fleet.api.LocationInFile
import fleet.api.ProjectRootId

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

/**
 *  Each TaskProviderContext represents a potential location for which tasks are provided.
 */
data class TaskProviderContext<T : Any>(
  val id: String,
  val serializer: KSerializer<T>,
) {
  companion object {
    /**
     * Unit serializer: general tasks carry no location data.
     */
    val GENERAL = TaskProviderContext("General", Unit.serializer())
    val PROJECT = TaskProviderContext("Project", ProjectRootId.serializer())
    /**
     * The explicit type is needed because the serializer object's type parameter is fixed to
     * LocationInFile here.
     */
    val IN_FILE: TaskProviderContext<LocationInFile> = TaskProviderContext("InFile", RebaseLocationInFileSerializer)
  }
}
