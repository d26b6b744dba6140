/*
 * Reports a run node as finished once it no longer exists or its status is terminal.
 */
package fleet.frontend.run.api

import com.jetbrains.rhizomedb.exists
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.isTerminal

internal class RunTaskNodeFinished(private val runNodeEntity: RunNodeEntity) : () -> Boolean by ({
  !runNodeEntity.exists() || runNodeEntity.status.isTerminal()
})
