package fleet.frontend.run.api.terminal

import fleet.api.FileAddress

import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.PersistentMap

/**
 * Collections are persistent, so changes are made by assigning a new value.
 */
interface TerminalPreprocessorScope {
  val program: String
  val workingDir: FileAddress
  var args: PersistentList<String>
  var environment: PersistentMap<String, String>
}
