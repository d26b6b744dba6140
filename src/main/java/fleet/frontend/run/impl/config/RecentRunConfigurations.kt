/*
 * Returns the configs of recent-run links, newest order first, capped at the size set in frontend
 * settings.
 */
package fleet.frontend.run.impl.config

import fleet.common.run.api.RunConfigEntity
import fleet.common.run.impl.RecentRunConfigLinkEntity
import fleet.common.run.impl.recentConfigurationsSize
import fleet.frontend.settings.queryFrontendSettings

fun recentRunConfigs(): List<RunConfigEntity> {
  val maxSnapshots = queryFrontendSettings(recentConfigurationsSize)
  // Comparing second to first sorts in descending order.
  return RecentRunConfigLinkEntity.all()
    .sortedWith { first, second -> second.recent.order compareTo first.recent.order }
    .take(maxSnapshots)
    .map { runConfigLink -> runConfigLink.config }
}
