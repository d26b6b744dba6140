/*
 * Asks the launcher service to abort the given launch by its uid and returns the service's
 * Deferred result.
 */
package fleet.frontend.run.impl.v2

import fleet.common.run.api.v2.LaunchEntity
import fleet.common.run.api.v2.internal.LauncherApi
import kotlinx.coroutines.Deferred

suspend fun abortLaunch(launcherService: LauncherApi, launchEntity: LaunchEntity): Deferred<Unit> {
  return launcherService.abortLaunch(launchEntity.launchUid, 60 )
}
