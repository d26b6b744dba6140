/*
 * Changes to a task map keyed by TaskDescriptor: clear all entries, put or replace one, or remove
 * one.
 */
package fleet.frontend.run.api.v2

import fleet.protocol.run.v2.TaskDescriptor

sealed class TaskUpdate {
  data object Clear: TaskUpdate()
  data class Put(val taskDescriptor: TaskDescriptor, val task: ProvidedTask) : TaskUpdate()
  data class Remove(val taskDescriptor: TaskDescriptor) : TaskUpdate()
}
