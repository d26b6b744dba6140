/*
 * Models a tree of launch groups: each node lists its own tasks plus nested child strategies, and
 * its variant marks that node sequential or parallel.
 */
package fleet.frontend.run.impl.v2

sealed interface LaunchStrategy {
  val tasks: List<TaskLaunchDescription>
  val childStrategies: List<LaunchStrategy>

  data class Sequentially(
    override val tasks: List<TaskLaunchDescription>,
    override val childStrategies: List<LaunchStrategy>,
  ) : LaunchStrategy

  data class InParallel(
    override val tasks: List<TaskLaunchDescription>,
    override val childStrategies: List<LaunchStrategy>,
  ) : LaunchStrategy
}
