/*
 * Entity behind a PTY output view. It references a dummy subscriber and an output state entity. It
 * reads presentation and status from the launch step of the state's active task when that step can
 * be found. Otherwise presentation falls back to the value stored at creation, and status becomes
 * null.
 */
package fleet.frontend.run.impl.v2.view

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.getRequired
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.v2.LaunchStepEntity
import fleet.common.run.api.v2.TaskPresentation
import fleet.common.run.api.v2.internal.PtyOutputStateEntity

data class PtyOutputViewEntity(override val eid: EID) : Entity {
  companion object : EntityType<PtyOutputViewEntity>(PtyOutputViewEntity::class) {
    internal val dummyOutputEntityAttr: Required<DummyPtyOutputSubscriberEntity> = requiredRef("dummyOutput", RefFlags.CASCADE_DELETE, RefFlags.UNIQUE)
    internal val stateEntityAttr: Required<PtyOutputStateEntity<*>> = requiredRef("stateEntity", RefFlags.CASCADE_DELETE, RefFlags.UNIQUE)
    /**
     * Fallback presentation, read whenever there is no launch entity or no launch step for the
     * active task.
     */
    internal val initialPresentationAttr: Required<TaskPresentation> = requiredValue("initialPresentation", TaskPresentation.serializer())
  }

  val dummyOutputEntity: DummyPtyOutputSubscriberEntity by dummyOutputEntityAttr

  /**
   * Mutable reference. Presentation and status re-read it on each access, so they follow whichever
   * state entity is current.
   */
  var stateEntity: PtyOutputStateEntity<*> by stateEntityAttr

  val presentation: TaskPresentation
    get() {
      val launchProcessEntity = stateEntity.launchEntity
      return when {
        null != launchProcessEntity -> LaunchStepEntity.entity(stateEntity.activeTaskId, launchProcessEntity)?.taskPresentation
                                       ?: getRequired(initialPresentationAttr)
        else -> getRequired(initialPresentationAttr)
      }
    }

  val status: RunNodeStatus?
    get() {
      val launchProcessEntity = stateEntity.launchEntity
      return when {
        // Either a missing launch entity or no step for activeTaskId gives null rather than a
        // default status.
        null != launchProcessEntity -> when (val entity = LaunchStepEntity.entity(stateEntity.activeTaskId, launchProcessEntity)) {
          null -> null
          else -> entity.status
        }
        else -> null
      }
    }
}
