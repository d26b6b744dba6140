/*
 * Pairs a task's modifier-to-state map with the run result it refers to.
 */
package fleet.frontend.run.api.v2.internal

data class GutterTask(val task: TaskModifiersToStateMap, val ref: RunTasksResult<*>)
