/*
 * Reruns the focused or most recent run from one action: the dynamic presenter resolves a target
 * entity and title, names the action after the title, then hands a v1 RunConfigEntity to
 * RunConfigCallback or a v2 CurrentRelaunchTaskEntity to rerun. getTitle reads a task title from
 * the relaunch entity's provider result. mostRecentConfig picks between the newest v1 config link
 * and the newest v2 task by their order values.
 */
package fleet.frontend.run.impl.v2

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.takeIfExists
import fleet.common.run.api.RunConfigEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.requestEntity
import fleet.common.run.api.root
import fleet.common.run.api.v2.LaunchEntity
import fleet.common.run.impl.RecentRunConfigLinkEntity
import fleet.common.run.impl.v2.RecentTaskEntity
import fleet.frontend.actions.allowSupervisor
import fleet.frontend.icons.IconKeys
import fleet.frontend.run.api.RunNodeDataKey
import fleet.frontend.run.api.v2.LaunchEntityDataKey
import fleet.frontend.run.impl.config.recentRunConfigs
import fleet.frontend.run.impl.v2.provider.CurrentRelaunchTaskEntity
import noria.model.ActionBuilder
import noria.model.Presenter
import noria.model.Requirement

internal object RestartRunAction : (ActionBuilder) -> Presenter {
    override fun invoke(action: ActionBuilder): Presenter {
        action.allowSupervisor()
        // Both keys are optional, so the action can still resolve a target with no focused launch
        // or node, through the most recent run.
        val contextNodeReq: Requirement<RunNodeEntity?> = action.optional(RunNodeDataKey)
        val launchEntityReq: Requirement<LaunchEntity?> = action.optional(LaunchEntityDataKey)

        action.setDefaultIcon(IconKeys.restart)

        // When no step of the chain yields a target, the block returns early, so neither the name
        // nor the callback is set.
        return action.dynamic {
            // Pick the relaunch target: the focused launch, then the focused run node, then the most recent config
            val (entity: Entity, title: String?) =
                getValue(launchEntityReq)?.takeIfExists()
                    ?.let { launchEntity -> entity(CurrentRelaunchTaskEntity.launchContextEntityAttr, launchEntity) }
                    ?.let { it to getTitle(it) }
                    ?: getValue(contextNodeReq)?.takeIfExists()?.let { node ->
                        val root = node.root
                        (root.requestEntity()?.runConfigEntity
                            ?: recentRunConfigs().firstOrNull { it.presentation().title == node.title })
                            ?.let { it to node.title }
                    }
                    ?: when (val mostRecent = mostRecentConfig()) {
                        is RunConfigEntity -> mostRecent to mostRecent.presentation().title

                        is RecentTaskEntity -> entity(CurrentRelaunchTaskEntity.launchContextEntityAttr, mostRecent)
                            ?.let { it to getTitle(it) }

                        else -> null
                    }
                    ?: return@dynamic

            // A null title, as when the provider does not list the selected task, keeps the
            // default name.
            title?.let { setName("Rerun '${it}'") }

            // Each branch of the chain yields either a RunConfigEntity or a
            // CurrentRelaunchTaskEntity, which is why the remaining branch raises an error.
            when (entity) {
                is RunConfigEntity -> callback(RunConfigCallback(entity, contextNodeReq))
                is CurrentRelaunchTaskEntity -> rerun(this, entity)
                else -> error("Unreachable")
            }
        }
    }
}

/** The title of the task [entity] launches again; null while its provider does not list it. */
internal fun getTitle(entity: CurrentRelaunchTaskEntity): String? =
  entity.tasksResult.tasks[entity.launchContextEntity.context.selectedTaskId]?.presentation?.title

/**
 * What was run last: a v1 [RunConfigEntity] or a v2 [RecentTaskEntity], whichever is newer; null
 * when nothing was run.
 */
internal fun mostRecentConfig(): Entity? {
  val config = RecentRunConfigLinkEntity.all().maxByOrNull { it.recent.order }
  val task = RecentTaskEntity.all().maxByOrNull { it.order }
  // Example: config order 5 and task order 7 returns the task; config order 9 returns its config;
  // equal orders return the task, since the comparison is strict.
  return when {
    config == null -> task
    task == null || config.recent.order > task.order -> config.config
    else -> task
  }
}
