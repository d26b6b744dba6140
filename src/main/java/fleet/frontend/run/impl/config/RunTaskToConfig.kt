/*
 * Turns a RunTask and its dependency tree into JSON run config objects, and renames tasks so their
 * titles avoid a given set. asJsonConfigs walks traverseDependencies and builds one object per
 * visited task through taskContent. withUniqueTitles rebuilds the tree recursively and renames
 * each task with uniqueRunConfigTitle, checking against the same existing set at every level.
 */
package fleet.frontend.run.impl.config

import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import fleet.protocol.run.traverseDependencies
import fleet.util.serialization.defaultJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal fun RunTask.asJsonConfigs(): List<JsonElement> =
  traverseDependencies().map { task -> task.taskContent() }.toList()

internal fun RunTask.withUniqueTitles(existing: Set<String>): RunTask =
  copy(title = title.uniqueRunConfigTitle(existing),
       dependencies = dependencies.map {
         it.withUniqueTitles(existing)
       })

// Appends the first free " (n)" suffix, starting from 1, when the title is already taken.
internal fun String.uniqueRunConfigTitle(existing: Set<String>): String {
  val title = this
  if (!existing.contains(title)) {
    return title
  }
  else {
    // For example, with existing {"Build", "Build (1)"} the title "Build" becomes "Build (2)".
    return generateSequence(1, Int::inc).map {
      "$title ($it)"
    }.first { newTitle ->
      !existing.contains(newTitle)
    }
  }
}

private fun RunTask.taskContent(): JsonObject {
  val content = mutableMapOf<String, JsonElement>()

  content["name"] = JsonPrimitive(title)
  content["type"] = defaultJson.encodeToJsonElement(TaskType.serializer(), type)
  content["workingDir"] = JsonPrimitive(workingDir.path.joinToString())

  if (dependencies.isNotEmpty()) {
    content["dependsOn"] = JsonArray(dependencies.map { JsonPrimitive(it.title) })
  }
  if (environment.isNotEmpty()) {
    content["environment"] = JsonObject(environment.mapValues { JsonPrimitive(it.value) })
  }
  if (allowParallelRun) {
    content["allowParallelRun"] = JsonPrimitive(true)
  }
  (task as? JsonObject)?.let { content.putAll(it) }

  return JsonObject(content)
}
