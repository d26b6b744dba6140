/*
 * Turns a provided run task and its dependencies into run.json config objects. getConfigToAdd
 * reads the task's provider entity and serializes the task parameters and modifiers into a flat
 * JSON object. It recurses into dependencies of the same provider and builds a tree of
 * ConfigToAdd.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import fleet.common.run.api.v2.TaskIdentifier
import fleet.frontend.run.api.v2.internal.RunTasksResult
import fleet.frontend.run.impl.v2.provider.ProvidedRunTaskEntity
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A config plus the configs it depends on; confirmConfig writes json and, through flatten, the
 * json of every dependency.
 */
data class ConfigToAdd(val json: JsonObject, val dependencies: List<ConfigToAdd>)

/**
 * The run.json config of the task [taskOrInvocationId] of [statesRef]: its type and name, the
 * values of its task and modifiers, and "dependsOn" with the configs of its dependencies; null
 * when its provider gave no task value for it.
 */
@Suppress("UNCHECKED_CAST")
internal fun getConfigToAdd(
  taskOrInvocationId: TaskIdentifier,
  statesRef: RunTasksResult<*>,
  visited: Set<TaskIdentifier> = emptySet(),
): ConfigToAdd? {
  /**
   * Only the first entity registered for the id is used.
   */
  val provided = ProvidedRunTaskEntity.byTaskId(taskOrInvocationId).firstOrNull()?.task ?: return null
  val task = provided.task.valueOrNull ?: return null
  /**
   * The title shown in the task states takes precedence over the provider's own title.
   */
  val title = statesRef.tasks[taskOrInvocationId]?.presentation?.title ?: provided.title.valueOrNull ?: return null
  val dependencies = provided.dependencies.valueOrNull.orEmpty()
    .map { TaskIdentifier(taskOrInvocationId.providerId, it) }
    .filter { it != taskOrInvocationId && it !in visited }
    .mapNotNull { getConfigToAdd(it, statesRef, visited + taskOrInvocationId) }
  val values = listOf(Json.encodeToJsonElement(task.type.serializer as KSerializer<Any?>, task.params)) +
               provided.modifiers.mapNotNull { (modifier, value) ->
                 value.valueOrNull?.let { Json.encodeToJsonElement(modifier.serializer as KSerializer<Any?>, it) }
               }
  /**
   * Map addition lets later keys win, so a parameter or modifier field named "type" or "name"
   * overrides the value set first; values that are not JSON objects contribute nothing.
   */
  val json = mapOf("type" to JsonPrimitive(task.type.id.id), "name" to JsonPrimitive(title)) +
             values.filterIsInstance<JsonObject>().flatMap { it.entries }.associate { it.key to it.value } +
             listOfNotNull(dependencies.takeIf { it.isNotEmpty() }?.let { deps -> "dependsOn" to JsonArray(deps.map { it.json.getValue("name") }) })
  return ConfigToAdd(JsonObject(json), dependencies)
}
