/*
 * Builds the id, task and collector triple for a provided run task entity, filling in modifier
 * defaults on the way. idTaskAndCollector exposes the private data object as a plain function
 * value. withDefaultModifierData looks up the modifier entities registered for the task's type and
 * adds a default for each kind the task does not already carry.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.common.run.api.v2.RunContextDomain
import fleet.common.run.api.v2.TaskIdentifier
import fleet.frontend.run.api.v2.ProvidedTask
import fleet.util.openmap.SerializableOpenMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import noria.model.ActionContext
import com.jetbrains.rhizomedb.entities
import fleet.frontend.run.api.v2.TaskModifierEntity
import fleet.protocol.run.v2.TaskModifier
import fleet.util.Either

private data object ProvidedRunTaskTriple : (ProvidedRunTaskEntity) -> Triple<TaskIdentifier, ProvidedTask, MutableSharedFlow<(SerializableOpenMap<RunContextDomain>, ActionContext?) -> Flow<SingleTaskResult>>> {
  override fun invoke(it: ProvidedRunTaskEntity): Triple<TaskIdentifier, ProvidedTask, MutableSharedFlow<(SerializableOpenMap<RunContextDomain>, ActionContext?) -> Flow<SingleTaskResult>>> =
    Triple(it.taskId, it.task.withDefaultModifierData(), it.collector)
}

/** A provided task's id, its task with default modifier values, and its collector. */
internal val idTaskAndCollector: (ProvidedRunTaskEntity) -> Triple<TaskIdentifier, ProvidedTask, MutableSharedFlow<(SerializableOpenMap<RunContextDomain>, ActionContext?) -> Flow<SingleTaskResult>>> =
  ProvidedRunTaskTriple

/** The task with the default value of each modifier of its type that it has no value of. */
internal fun ProvidedTask.withDefaultModifierData(): ProvidedTask {
  // A task whose value is absent or has no type is returned unchanged.
  val typeId = task.valueOrNull?.type?.id ?: return this
  // Only the kind of each existing modifier key is compared, so a modifier already present for a
  // kind blocks the default for that kind whatever its serializer or mode.
  val providedKinds = modifiers.keys.mapTo(HashSet()) { it.kind }
  val defaults = entities(TaskModifierEntity.taskTypeIdAttr, typeId)
    .filter { it.kind !in providedKinds }
    .mapNotNull { modifier -> modifier.defaultValueProvider?.let { TaskModifier(modifier.kind, modifier.serializer, modifier.mode) to Either.value(it()) } }
  // Returns the same instance when nothing was added, for example when every registered kind is
  // already present; otherwise it returns a copy whose modifier map also holds the defaults.
  return if (defaults.isEmpty()) this else copy(modifiers = modifiers + defaults)
}
