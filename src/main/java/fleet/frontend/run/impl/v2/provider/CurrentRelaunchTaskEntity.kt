/*
 * Rhizome entity linking a run launch context to a tasks result and an optional scheduled flag.
 */
package fleet.frontend.run.impl.v2.provider

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags

import fleet.common.run.api.v2.RunLaunchContextEntity
import fleet.frontend.run.api.v2.internal.RunTasksResult

internal data class CurrentRelaunchTaskEntity(override val eid: EID) : Entity {
  companion object : EntityType<CurrentRelaunchTaskEntity>(CurrentRelaunchTaskEntity::class, ::CurrentRelaunchTaskEntity) {
    /**
     * UNIQUE on the reference means no two entities of this type can share the same launch
     * context.
     */
    val launchContextEntityAttr: Required<RunLaunchContextEntity> = requiredRef("contextEntity", RefFlags.UNIQUE)
    /**
     * The star projection lets this attribute hold a RunTasksResult of any task type.
     */
    val tasksResultAttr: Required<RunTasksResult<*>> = requiredTransient("tasksResult")
    /**
     * Optional, so null means the flag was never set, which is different from false.
     */
    val scheduledAttr: Optional<Boolean> = optionalTransient("scheduled")
  }
  val launchContextEntity: RunLaunchContextEntity by launchContextEntityAttr
  val tasksResult: RunTasksResult<*> by tasksResultAttr
  val scheduled: Boolean? by scheduledAttr
}
