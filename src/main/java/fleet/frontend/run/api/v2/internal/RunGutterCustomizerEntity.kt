/*
 * Database entity for one gutter customizer. The launcher id and priority are serialized values,
 * while the customizer function is held transiently.
 */
package fleet.frontend.run.api.v2.internal

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import kotlinx.serialization.builtins.serializer

internal data class RunGutterCustomizerEntity(override val eid: EID) : Entity {
  val taskLauncherId: String by TaskLauncherIdAttr
  val priority: Int by PriorityAttr
  val runGutterCustomizer: (GutterTask) -> RunGutterElement by RunGutterCustomizerAttr

  companion object : EntityType<RunGutterCustomizerEntity>(RunGutterCustomizerEntity::class, { RunGutterCustomizerEntity(it) }) {
    // INDEXED rather than unique, so several customizers may share a launcher id, each carrying
    // its own priority.
    val TaskLauncherIdAttr = requiredValue("taskLauncherId", String.serializer(), Indexing.INDEXED)
    val PriorityAttr = requiredValue("priority", Int.serializer())
    val RunGutterCustomizerAttr = requiredTransient<(GutterTask) -> RunGutterElement>("runGutterCustomizer")
  }
}
