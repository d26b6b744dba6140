package fleet.frontend.run.api.v2

import fleet.protocol.run.v2.TaskModifier
import fleet.protocol.run.v2.TaskType

/**
 * Details about a single task that the user wants to execute.
 */
sealed interface Task<T> {
  /**
   * The type of the task (i.e. the task "namespace").
   */
  val type: TaskType<T>

  /**
   * The payload of the task, value of type `T`.
   */
  val params: T

  /**
   * All the modifiers attached to this task.
   */
  val modifiers: Set<TaskModifier<*>>

  /**
   * Gets the attached modifier value, if any
   */
  operator fun <M : Any> get(modifier: TaskModifier<M>): M?

  companion object {
    // The new task starts with no modifiers attached.
    fun <T> new(taskType: TaskType<T>, task: T): Task<T> = TaskImpl(type = taskType, params = task)
  }
}
