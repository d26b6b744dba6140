package fleet.frontend.run.impl.v2.provider

import fleet.frontend.run.api.v2.TaskTypeEntity
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.map
import fleet.frontend.run.api.v2.TaskModifierEntity
import fleet.protocol.run.v2.TaskModifierKind

/**
 * Runs the action for every task type entity that passes the filter, after mapping it.
 */
internal suspend fun maintainCollectorsBody() {
  TaskTypeEntity
    .each()
    .filter { maintainCollectorsFilter(it) }
    .map { maintainCollectorsMap(it) }
    .launchOnEach { maintainCollectorsAction(it) }
}

/** Only a task type that some provided task is of gets collectors. */
internal fun maintainCollectorsFilter(typeEntity: TaskTypeEntity): Boolean = TaskTypeHasRunTasks(typeEntity)

/** The task type with its modifiers by kind. */
internal fun maintainCollectorsMap(typeEntity: TaskTypeEntity): Pair<TaskTypeEntity, Map<TaskModifierKind, TaskModifierEntity>> =
  TaskTypeWithModifiers(typeEntity)
