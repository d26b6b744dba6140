package fleet.frontend.run.api.terminal

import fleet.api.FileAddress
import fleet.common.run.api.ShellName
import fleet.common.run.api.shellName
import fleet.common.run.api.v2.CommandLineParams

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

/** The shell [TerminalPreprocessorScope.program] runs on the host of the working folder; null when that host is unknown. */
val TerminalPreprocessorScope.shellName: ShellName?
  get() = CommandLineParams(program, args).shellName(workingDir)
