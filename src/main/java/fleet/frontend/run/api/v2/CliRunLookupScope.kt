/*
 * Extends RunLookupScope with CLI task accessors; environment throws IllegalArgumentException when
 * the task has no CLI modifier.
 */
package fleet.frontend.run.api.v2

import fleet.api.FileAddress
import fleet.protocol.run.v2.cliTaskModifier

interface CliRunLookupScope : RunLookupScope {
  val Task<*>.workingDir: FileAddress

  val Task<*>.environment: Map<String, String>
    get() = requireNotNull(get(cliTaskModifier)) { "task of type ${type.id} is missing CliTaskModifier" }.environment
}
