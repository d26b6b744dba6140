package fleet.common.run.api.v2.internal

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import fleet.common.run.api.v2.LaunchEntity
import fleet.common.run.api.v2.LaunchUID
import fleet.common.run.api.v2.TaskIdentifier
import fleet.navigation.common.api.PtyOutput
import fleet.navigation.common.api.PtyOutputFlavor
import fleet.navigation.common.api.PtyOutputLocation
import fleet.navigation.common.api.ViewLocation
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

/**
 * A pty output of a launch: the task whose process writes to it now ([activeTaskId]), and the
 * view location ([viewLocation], of type [L]) that shows it.
 */
data class PtyOutputStateEntity<L>(override val eid: EID) : Entity {
  val ptyOutput: PtyOutput by ptyOutputAttr
  val launchId: LaunchUID by launchIdAttr
  val activeTaskId: TaskIdentifier by activeTaskIdAttr
  val viewLocation: ViewLocation<*>? by viewLocationAttr
  val viewLocationSerializer: KSerializer<*>? by viewLocationSerializerAttr
  /** The share of the work done, 0..1, or negative when unknown; null when nobody reports it. */
  val progress: Float? by progressAttr

  /** The launch; null until the back end has created it. */
  val launchEntity: LaunchEntity? get() = LaunchEntity.byUID(launchId)

  /** The tool the output is shown with, when its location names one. */
  val ptyOutputFlavor: PtyOutputFlavor? get() = (viewLocation?.location as? PtyOutputLocation)?.flavor

  companion object : EntityType<PtyOutputStateEntity<*>>(PtyOutputStateEntity::class, { PtyOutputStateEntity<Any?>(it) }) {
    val ptyOutputAttr = requiredValue("ptyOutput", PtyOutput.serializer(), Indexing.UNIQUE)
    val launchIdAttr = requiredValue("launchId", LaunchUID.serializer(), Indexing.INDEXED)
    val activeTaskIdAttr = requiredValue("activeTaskId", TaskIdentifier.serializer())
    val viewLocationAttr = optionalTransient<ViewLocation<*>>("viewLocation", Indexing.INDEXED)
    val viewLocationSerializerAttr = optionalTransient<KSerializer<*>>("viewLocationSerializer")
    val progressAttr = optionalValue("progress", Float.serializer())

    /** The state of [ptyOutput], if its view location is of [viewLocationSerializer]'s type (any type when null). */
    fun byPtyOutput(ptyOutput: PtyOutput, viewLocationSerializer: KSerializer<*>?): PtyOutputStateEntity<*>? =
      entity(ptyOutputAttr, ptyOutput)?.takeIf { viewLocationSerializer == null || it.viewLocationSerializer == viewLocationSerializer }

    @Suppress("UNCHECKED_CAST")
    fun <L> byViewLocation(viewLocation: ViewLocation<L>, serializer: KSerializer<L>): PtyOutputStateEntity<L>? =
      entities(viewLocationAttr, viewLocation).firstOrNull() as PtyOutputStateEntity<L>?

    /** The states of the outputs of a launch. */
    fun byLaunch(launchId: LaunchUID): Set<PtyOutputStateEntity<*>> = entities(launchIdAttr, launchId)
  }
}

/** A new pty output of the launch [launchId], written to first by [activeTaskId]. */
@Suppress("UNCHECKED_CAST")
fun <L> ChangeScope.PtyOutputStateEntity(
  ptyOutput: PtyOutput,
  launchId: LaunchUID,
  activeTaskId: TaskIdentifier,
  viewLocation: ViewLocation<L>? = null,
  viewLocationSerializer: KSerializer<L>? = null,
): PtyOutputStateEntity<L> = new(PtyOutputStateEntity) {
  it[PtyOutputStateEntity.ptyOutputAttr] = ptyOutput
  it[PtyOutputStateEntity.launchIdAttr] = launchId
  it[PtyOutputStateEntity.activeTaskIdAttr] = activeTaskId
  it[PtyOutputStateEntity.viewLocationAttr] = viewLocation
  it[PtyOutputStateEntity.viewLocationSerializerAttr] = viewLocationSerializer
} as PtyOutputStateEntity<L>
