/*
 * Defines what a terminal implementation provides: its output flavor, program and version names, a
 * way to build its launch task, and its composable view. queryFromSettings selects an
 * implementation through the flavor stored in settings. createShellTerminalRunTask turns a working
 * directory and profile into launcher parameters. It resolves the host, corrects the directory,
 * detects the shell and lets a caller-supplied chooser rewrite the command line.
 */
package fleet.frontend.run.impl.terminal

import androidx.compose.runtime.Composable

import fleet.api.FileAddress
import fleet.common.run.api.output.PtyOutputSubscriberEntity
import fleet.common.run.api.v2.CommandLineParams
import fleet.common.run.api.v2.TaskLauncherParams
import fleet.frontend.run.api.pty.PtyOutputSubscription
import fleet.frontend.settings.queryFrontendSettings
import fleet.navigation.common.api.Profile
import fleet.navigation.common.api.PtyOutputFlavor
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

import noria.NoriaContext
import fleet.api.fileAttributesOrNull
import fleet.api.getEnvironment
import fleet.common.run.api.ShellName
import fleet.common.run.api.shellName
import fleet.common.run.api.v2.CliTaskLauncherParams
import fleet.common.run.api.v2.cliTaskLauncherModifier
import fleet.common.run.impl.terminal.terminalLauncherId
import fleet.common.topology.Host
import fleet.kernel.waitForNotNullWithTimeout

interface TerminalTool {
  val outputKind: PtyOutputFlavor
  val terminalProgram: String
  val terminalVersion: String

  /**
   * May return null instead of task parameters.
   */
  suspend fun createTerminalTask(workingDirectory: FileAddress, profile: Profile): TaskLauncherParams<CommandLineParams>?

  @Composable
  fun NoriaContext.terminalView(runNode: PtyOutputSubscriberEntity, subscription: PtyOutputSubscription)

  companion object {
    internal val logger = KLoggers.logger(TerminalTool::class)

    // Reads the flavor from settings and looks up the tool registered for it through
    // TerminalToolEntity. It falls back to FleetTool when no tool is registered for that flavor.
    fun queryFromSettings(): TerminalTool {
      return queryFrontendSettings(terminalTool).let { flavor ->
        getTerminalTool(flavor) ?: FleetTool
      }
    }
  }
}

/**
 * A getter, so every use goes to the companion's logger rather than holding a separate copy.
 */
private val logger: KLogger get() = TerminalTool.logger

/**
 * taskChooser defaults to returning the command line unchanged. Callers can replace it with one
 * that picks a different command based on the detected shell.
 */
suspend fun createShellTerminalRunTask(title: String,
                                       workingDirectory: FileAddress,
                                       profile: Profile,
                                       taskChooser: suspend (CommandLineParams, shell: ShellName) -> CommandLineParams = { task, _ -> task }): TaskLauncherParams<CommandLineParams> {
  logger.debug { "Create terminal run task: title=$title; workingDirectory=$workingDirectory" }
  // Waits for the host that owns the working directory, giving up after the timeout.
  val host = waitForNotNullWithTimeout { Host.lookup(workingDirectory.hostId) }

  logger.debug { "Terminal environment: ${host.exec.getEnvironment()}" }
  logger.debug { "Terminal profile: $profile" }

  // The command line comes straight from the profile's program and arguments, before taskChooser
  // gets a chance to change it.
  val commandLineConfiguration = CommandLineParams(profile.program, profile.args)

  logger.debug { "Terminal configuration: $commandLineConfiguration" }

  // Fall back to the user home when the working directory is not an existing directory
  val correctedWorkingDir =
    workingDirectory.takeIf { host.fs.fileAttributesOrNull(it.path)?.isDirectory() == true }
    ?: host.fs.userHome!!

  logger.debug { "Terminal real workingDirectory: $correctedWorkingDir" }

  // Derived from the profile program together with the host OS, and handed to taskChooser.
  val shell = shellName(profile.program, host.os)

  // Combines the terminal launcher id with the possibly rewritten command line, then attaches the
  // CLI modifier with the corrected directory and an empty map.
  return TaskLauncherParams.new(
    terminalLauncherId,
    taskChooser(commandLineConfiguration, shell)
  ).withLauncherModifier(cliTaskLauncherModifier, CliTaskLauncherParams(correctedWorkingDir, emptyMap()))
}
