package fleet.frontend.run.api.v2

import fleet.api.FileAddress
import fleet.common.topology.Filesystem
import fleet.common.topology.parseToFileAddress
import fleet.protocol.run.v2.cliTaskModifier

/**
 * Every RunLookupScope member is forwarded to delegate; only workingDir is overridden here, and
 * environment keeps the interface default.
 */
class CliRunLookupScopeImpl(
  val taskRoot: FileAddress,
  val taskRootFs: Filesystem,
  val delegate: RunLookupScope,
) : CliRunLookupScope, RunLookupScope by delegate {

  // Falls back to the task root when no working dir is set or it cannot be parsed
  override val Task<*>.workingDir: FileAddress
    get() {
      // A missing modifier throws rather than falling back.
      val modifier = requireNotNull(get(cliTaskModifier)) { "task of type ${type.id} is missing CliTaskModifier" }
      return modifier.workingDir?.let { parseToFileAddress(taskRootFs, it, taskRoot).getOrNull() }
             ?: taskRoot
    }
}
