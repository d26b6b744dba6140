package fleet.frontend.run.impl.v2

import com.jetbrains.rhizomedb.entities
import fleet.common.run.api.v2.LaunchUID
import fleet.frontend.run.api.RunOrigin
import fleet.frontend.run.api.v2.internal.RunTaskState
import fleet.frontend.run.api.v2.internal.launchState
import fleet.frontend.run.impl.v2.provider.CurrentFileSessionEntity
import fleet.frontend.run.impl.v2.provider.ProvidedRunTaskEntity
import fleet.frontend.run.impl.v2.provider.tasksFlow
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import noria.model.PerformScope

/**
 * Launch current file with a given current file session.
 */
internal suspend fun launchCurrentFile(
    currentFileSession: CurrentFileSessionEntity,
    callback: PerformScope,
): LaunchUID? {
    // We do this check separately, as otherwise the `tasksFlow` would forever wait
    // for at least one successful config which just cannot happen, if there is no provider installed at all.
    if (currentFileSession.session.lifetimes.none {
            entities(ProvidedRunTaskEntity.providerLifetimeAttr, it).isNotEmpty()
        }
    ) {
        // Null means none of the session's lifetimes has a provider.
        return null
    }

    // withTimeout throws TimeoutCancellationException if no successful standalone task appears
    // within 3 seconds, and it is not caught here.
    val result = withTimeout(3_000) {
        currentFileSession.session.tasksFlow(callback.__internalActionContext)
            .first {
                it.tasks
                    .values
                    .any { (it.noExplicitModifiersValue as? RunTaskState.Succeed)?.isStandalone == true }
            }
    }
    // This first() cannot fail, because the awaited emission was picked for holding a successful
    // standalone task.
    return result.tasks
        .values
        .mapNotNull { it.noExplicitModifiersValue as? RunTaskState.Succeed }
        .first { it.isStandalone }
        .let { launchState(it, result, origin = RunOrigin.CURRENT_FILE) }
}

/**
 * Launches the current file through this session; null when no provider serves it, or when no
 * standalone task came within the wait, so the caller falls back to the v1 run of the file.
 */
internal suspend fun CurrentFileSessionEntity.currentFileSessionRun(callback: PerformScope): LaunchUID? =
  try {
    launchCurrentFile(this, callback)
  }
  catch (e: TimeoutCancellationException) {
    null
  }
