/*
 * Wraps launched-process records in a TreeMap, so iteration follows ascending Long keys.
 */
package fleet.frontend.run.impl.pty.model

import fleet.common.run.api.PtyCommand

import java.util.TreeMap

data class LaunchedProcesses(
  val processes: TreeMap<Long, PtyCommand.ProcessLaunched>,
)
