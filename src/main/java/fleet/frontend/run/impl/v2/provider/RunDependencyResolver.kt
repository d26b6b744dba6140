/*
 * Orders tasks so that each comes after its dependencies, and reports cycles and unknown
 * dependencies. cycleFreeAndSorted passes tasks that already hold an error straight through. It
 * hands the dependency lists to a depth-first search, then appends cycled tasks as CycleDetected,
 * then tasks that reach an unknown id as UnknownTaskId, then the rest in dependency-first order.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.common.run.api.v2.TaskError
import fleet.common.run.impl.v2.InternalTaskError
import fleet.common.run.impl.v2.asEither
import fleet.protocol.run.v2.TaskDescriptor
import fleet.util.Either
import fleet.util.onError
import fleet.util.onValue

fun Map<TaskDescriptor, Either<List<TaskDescriptor>, TaskError>>.cycleFreeAndSorted(): List<Pair<TaskDescriptor, Either<List<TaskDescriptor>, TaskError>>> {
  val tasks = this

  val result = mutableListOf<Pair<TaskDescriptor, Either<List<TaskDescriptor>, TaskError>>>()
  val sorted = mutableMapOf<TaskDescriptor, List<TaskDescriptor>>()

  for ((taskId, deps) in tasks) {
    deps
      .onValue { sorted[taskId] = it }
      .onError { result += taskId to Either.error(it) }
  }

  val (topSorted, cycled, leftOver) = topsortReversed(sorted)

  for (taskId in cycled) {
    result += taskId to InternalTaskError.CycleDetected.asEither()
  }

  for (taskId in leftOver) {
    result += taskId to InternalTaskError.UnknownTaskId.asEither()
  }

  for (taskId in topSorted) {
    val deps = sorted[taskId] ?: continue
    result += taskId to Either.value(deps)
  }

  return result
}

// Returns reverse topological sort ([topSorted]) that tasks fit in, tasks that have cycles in their dependencies
// ([cycled]) or tasks that depend on lost tasks([leftOver])
private fun topsortReversed(
  tasks: Map<TaskDescriptor, List<TaskDescriptor>>
): Triple<List<TaskDescriptor>, Set<TaskDescriptor>, Set<TaskDescriptor>> {

  val dfsState = linkedMapOf<TaskDescriptor, DfsState>()
  fun TaskDescriptor.state(): DfsState = dfsState.getOrDefault(this, DfsState.NOT_VISITED)

  val stack = mutableListOf<TaskDescriptor>()
  val cycled = linkedSetOf<TaskDescriptor>()
  val leftOver = linkedSetOf<TaskDescriptor>()
  val topSorted = mutableListOf<TaskDescriptor>()

  fun dfs(node: TaskDescriptor) {

    if (node.state() == DfsState.VISITED) {
      return
    }
    // Reaching a node that is still on the stack closes a cycle, and only the tasks from the top
    // of the stack down to that node are marked. Example: with stack D, A, B and B depending on A,
    // B and A are marked but D is not, so D is still ordered.
    if (node.state() == DfsState.VISITING) {
      for (taskId in stack.asReversed()) {
        cycled += taskId
        if (taskId == node) {
          break
        }
      }
      return
    }

    dfsState[node] = DfsState.VISITING
    stack += node
    if (!tasks.containsKey(node)) {
      // drop(1) skips the unknown id itself, so only the known tasks on the path to it are marked
      // leftOver.
      for (taskId in stack.asReversed().drop(1)) {
        leftOver += taskId
      }
      // an unknown task is not part of any cycle, so it leaves the stack and the VISITING state
      stack.removeLast()
      dfsState.remove(node)
      return
    }

    for (neighbour in tasks.getValue(node)) {
      dfs(neighbour)
    }

    dfsState[node] = DfsState.VISITED
    stack.removeLast()

    if (node !in cycled && node !in leftOver) {
      topSorted += node
    }
  }

  for (task in tasks.keys) {
    dfs(task)
  }

  // A task that is both cycled and leftOver is reported only as cycled.
  return Triple(topSorted, cycled, leftOver - cycled)
}
