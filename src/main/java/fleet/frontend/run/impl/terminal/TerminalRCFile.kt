/*
 * Adds shell-integration startup scripts to terminal launch parameters.
 * withRegularRCFileIfPossible checks the setting, and withRegularRCFileOrNull maps the shell to a
 * script path under the archive root. withRCFileOrNull reads the task's CLI modifier and finds the
 * shell. It calls getRCFilePath, which downloads the zip on the working directory's host and
 * extracts it under a shared mutex, then rewrites arguments and environment for that shell. The
 * Profile helpers decide which shell profiles count as supporting command blocks.
 */
package fleet.frontend.run.impl.terminal

import fleet.api.Checksum
import fleet.api.DownloadResult
import fleet.api.ExtractResult
import fleet.api.ExtractionMode
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.api.exists
import fleet.api.isMacos
import fleet.common.download.S3ArtifactArchiveType
import fleet.common.download.S3ArtifactType
import fleet.common.download.S3Version
import fleet.common.download.s3ArtifactUrl
import fleet.common.run.api.ShellName
import fleet.common.run.api.shellName
import fleet.common.run.api.v2.CliTaskLauncherParams
import fleet.common.run.api.v2.CommandLineParams
import fleet.common.run.api.v2.TaskLauncherParams
import fleet.common.run.api.v2.cliTaskLauncherModifier
import fleet.common.run.impl.terminal.terminalLauncherId
import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.common.topology.Filesystem
import fleet.common.topology.Host
import fleet.frontend.run.impl.terminal.profile.defaultProfile
import fleet.frontend.run.impl.terminal.profile.systemShells
import fleet.frontend.settings.queryFrontendSettings
import fleet.kernel.rete.first
import fleet.navigation.common.api.Profile
import fleet.util.EnumSet
import fleet.util.logging.KLoggers
import kotlinx.collections.immutable.toPersistentList
import kotlinx.collections.immutable.toPersistentMap
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.serializer

/**
 * Local-only flag, on by default; when false, withRegularRCFileIfPossible returns the launch
 * parameters untouched.
 */
val terminalShellIntegration = SettingsKey<Boolean>(
  serializer = Boolean.serializer(),
  defaultValue = true,
  id = "terminal.shellIntegration",
  availability = EnumSet.of(SettingsLocation.LOCAL),
  requiresRestart = false,
)

object TerminalRCFile {
  val logger = KLoggers.logger(TerminalRCFile::class)
}

/**
 * sh is not listed, so isShellIntegrationAvailable is false for sh profiles, though
 * withRegularRCFileOrNull still maps sh to the bash script.
 */
val SHELLS_WITH_AVAILABLE_INTEGRATION = listOf(
  ShellName.bash,
  ShellName.zsh,
  ShellName.fish,
  ShellName.pwsh
)

/**
 * Checked before any rewriting to set LOGIN_SHELL, and removed from bash-style launches.
 */
private val LOGIN_OPTIONS = arrayOf("--login", "-l")

/**
 * Serializes checking for and unpacking the rc file archive, so that
 * parallel launches do not extract into the same folder at once.
 */
private val unzipMutex = Mutex()

/**
 * Gated by terminalShellIntegration; any null from the rc file lookup falls back to the original
 * parameters, so callers always get a launchable value.
 */
suspend fun TaskLauncherParams<CommandLineParams>.withRegularRCFileIfPossible(): TaskLauncherParams<CommandLineParams> {
  if (!queryFrontendSettings(terminalShellIntegration)) return this
  TerminalRCFile.logger.debug { "Fetch regular rcfile for $this" }
  return withRegularRCFileOrNull() ?: this
}

/**
 * Supplies the path resolver used after download: each supported shell gets its script relative to
 * the extracted archive root.
 */
suspend fun TaskLauncherParams<CommandLineParams>.withRegularRCFileOrNull(): TaskLauncherParams<CommandLineParams>? =
  withRCFileOrNull(RC_ID, RC_HASH) { rootPath, shellName ->
    TerminalRCFile.logger.debug { "Choose regular rcfile for $rootPath and $shellName" }
    val rcFile = when (shellName) {
      ShellName.bash, ShellName.sh -> rootPath.child("bash", "bash.in")
      // zsh gets .zshenv because withRCFileOrNull points ZDOTDIR at this file's directory.
      ShellName.zsh -> rootPath.child("zsh", ".zshenv")
      ShellName.fish -> {
        rootPath.child("fish", "init.fish")
      }
      ShellName.pwsh -> {
        rootPath.child("pwsh", "pwsh.ps1")
      }
      else -> {
        TerminalRCFile.logger.debug { "Unsupported shell $shellName" }
        // Returning null here makes getRCFilePath return null before extracting, so no rc file is
        // added.
        return@withRCFileOrNull null
      }
    }
    TerminalRCFile.logger.debug { "Chosen regular rcfile: $rcFile" }
    rcFile
  }

/**
 * Wraps a profile's program and args in a terminal launch with an empty environment, ready for the
 * rc file functions.
 */
fun Profile.toCliArgs(
  workingDirectory: FileAddress,
): TaskLauncherParams<CommandLineParams> =
  TaskLauncherParams.new(
    payload = CommandLineParams(
      program = program,
      args = args,
    ),
    launcherId = terminalLauncherId,
  ).withLauncherModifier(
    cliTaskLauncherModifier,
    CliTaskLauncherParams(
      workingDir = workingDirectory,
      environment = emptyMap(),
    ),
  )


/**
 * Derives the shell name from the program using the host's OS, then tests it against
 * SHELLS_WITH_AVAILABLE_INTEGRATION.
 */
suspend fun Profile.isShellIntegrationAvailable(workingDirectory: FileAddress): Boolean {
  val hostDetails = Host.query(workingDirectory.hostId).first()
  val os = hostDetails.os
  return SHELLS_WITH_AVAILABLE_INTEGRATION.contains(program.shellName(os))
}

/**
 * Prefers the default profile; otherwise the first system shell that is supported and found by
 * which on the host, or null if none is.
 */
suspend fun findShellWithBlockSupport(workingDirectory: FileAddress): Profile? {
  val defaultProfile = defaultProfile(workingDirectory.hostId)
  if (defaultProfile.isShellIntegrationAvailable(workingDirectory)) return defaultProfile
  val hostDetails = Host.query(workingDirectory.hostId).first()
  return systemShells(hostDetails).firstOrNull { profile ->
    profile.isShellIntegrationAvailable(workingDirectory) && hostDetails.exec.which(profile.program) != null
  }
}

suspend fun TaskLauncherParams<CommandLineParams>.withRCFileOrNull(
  artifactID: String,
  artifactHash: String,
  resolvePath: (ProtocolPath, ShellName) -> ProtocolPath?,
): TaskLauncherParams<CommandLineParams>? {
  val task = this.launcherParams
  // A terminal task without the CLI modifier is a caller error and throws rather than returning
  // null.
  val cli = this[cliTaskLauncherModifier]
                               ?: throw IllegalArgumentException("No cli modifier for terminal task found")
  TerminalRCFile.logger.debug { "Fetch rcfile $this from $artifactID/${artifactHash}" }
  val fsService = Filesystem.lookup(cli.workingDir.hostId)
                  ?: run {
                    TerminalRCFile.logger.debug { "No fsService for ${cli.workingDir}" }
                    return null
                  }
  // A shell that cannot be named ends the attempt with null.
  val shellName = task.shellName(cli.workingDir) ?: return null
  val rcFile = getRCFilePath(artifactID, artifactHash, cli.workingDir, shellName, resolvePath)
  TerminalRCFile.logger.debug { "Got rcFile: $rcFile" }
  rcFile ?: return null

  val args = task.args.toMutableList()
  val env = cli.environment.toMutableMap()
  // Computed before the bash branch strips these flags, so the login request survives as
  // LOGIN_SHELL.
  val isLogin = args.any { it in LOGIN_OPTIONS }

  // bash, and sh on macOS, take the --rcfile route below. Other shells land here; sh on Linux
  // matches none of the inner cases, so only LOGIN_SHELL may change.
  if (shellName != ShellName.bash && !(fsService.os.isMacos && shellName == ShellName.sh)) {
    if (shellName == ShellName.zsh) {
      // Keeps the user's own ZDOTDIR under another name before it is overridden.
      val zdotDir = env["ZDOTDIR"]
      if (zdotDir != null) {
        env["_INTELLIJ_ORIGINAL_ZDOTDIR"] = zdotDir
      }
      // zsh reads .zshenv from ZDOTDIR, so the script's parent directory is used; a resolved rc
      // file is expected to have a parent.
      val zshDir = rcFile.parent()!!.joinToString()
      env["ZDOTDIR"] = zshDir
      env["JETBRAINS_INTELLIJ_ZSH_DIR"] = zshDir
      env["INTELLIJ_TERMINAL_COMMAND_BLOCKS"] = "1"
    }
    else if (shellName == ShellName.fish) {
      // Quoted so a path like /a b/init.fish stays one word in the source command.
      val rcFilePath = rcFile.joinToString().posixQuote()
      args.add("--init-command=source $rcFilePath")
    }
    else if (shellName == ShellName.pwsh) {
      // pwsh specific command-line options
      args.add("-NoExit")
      // Bypass lets the script run regardless of the host's policy; -File runs it and -NoExit
      // keeps the session interactive.
      args.add("-ExecutionPolicy")
      args.add("Bypass")
      args.add("-File")
      args.add(rcFile.joinToString())
    }
  }
  else {
    // bash reads an --rcfile only in interactive non-login shells, so the login flags are removed
    // here.
    addRcFileOption(args, env, rcFile.joinToString())
    args.removeAll(LOGIN_OPTIONS)
  }

  if (isLogin) {
    env["LOGIN_SHELL"] = "1"
  }

  // Builds new parameters from the copies; the receiver's task and CLI settings are not modified.
  return withLauncherParams(
    launcherId = this.launcherId,
    task.copy(args = args.toPersistentList()),
  ).withLauncherModifier(
    cliTaskLauncherModifier,
    cli.copy(environment = env.toPersistentMap())
  )
}

/**
 * Closes the quote, emits a double-quoted quote, and reopens it: a'b becomes 'a'"'"'b'.
 */
private fun String.posixQuote(): String {
  val quoted = replace("'", "'\"'\"'")
  return "'" + quoted + "'"
}

private suspend fun getRCFilePath(
  artifactID: String,
  artifactHash: String,
  workingDir: FileAddress,
  shellName: ShellName,
  resolvePath: (ProtocolPath, ShellName) -> ProtocolPath?,
): ProtocolPath? {
  TerminalRCFile.logger.debug { "Fetch rc file path from $artifactID/${artifactHash} for $workingDir and $shellName" }
  // Unlike a missing filesystem service, a missing host throws.
  val hostComponent = Host.lookup(workingDir.hostId)
                      ?: throw IllegalArgumentException("Cannot find Host for $workingDir")
  // Putting the hash in the folder name gives each archive version its own extraction directory.
  val fullName = "$artifactID-$artifactHash"

  val downloadUrl = s3ArtifactUrl(
    artifactId = artifactID,
    artifactType = S3ArtifactType.Archive(S3ArtifactArchiveType.ZIP),
    version = S3Version.Specific(artifactHash),
  )
  TerminalRCFile.logger.debug { "Download or cached from $downloadUrl" }
  // The checksum is not validated; the flow is drained to its last state, logging progress on the
  // way.
  val result = hostComponent.download.download(
    downloadUrl,
    Checksum.NotValidated,
  ).onEach { downloadResult ->
    when (downloadResult) {
      is DownloadResult.Downloading -> {
        TerminalRCFile.logger.debug { "Downloading from $downloadUrl: ${downloadResult.progress}" }
      }
      else -> {}
    }
  }.last()

  // Only Done continues; a failed download or an unfinished last state yields null.
  val zipPath = when (result) {
    is DownloadResult.Done -> result.path.also { zipPath ->
      TerminalRCFile.logger.debug { "Rcfile zip: $zipPath" }
    }
    is DownloadResult.Failed -> {
      TerminalRCFile.logger.error { "Cannot download rcfiles from $downloadUrl: ${result.failure}" }
      return null
    }
    is DownloadResult.Downloading -> {
      TerminalRCFile.logger.error { "DownloadResult.Downloading was last state after downloading rcfiles from $downloadUrl: ${result.progress}" }
      return null
    }
  }

  // Extracts next to the downloaded zip, in a folder named after id and hash.
  val targetRoot = zipPath.parent()!!.child(fullName) // resources folder name
  // Resolving before locking lets unsupported shells skip extraction entirely.
  val rcPath = resolvePath(targetRoot, shellName) ?: return null

  TerminalRCFile.logger.debug { "Acquire unzip mutex" }
  // The existence check and the extraction run under one lock, so concurrent launches cannot both
  // extract into targetRoot.
  return unzipMutex.withLock {
    TerminalRCFile.logger.debug { "Unzip mutex acquired" }
    // The chosen script existing is taken to mean the whole archive is already extracted.
    if (hostComponent.fs.exists(rcPath)) { // to avoid re-unzipping
      TerminalRCFile.logger.debug { "File exists: unzip not required" }
      return@withLock rcPath
    }
    TerminalRCFile.logger.debug { "Unzipping $zipPath to $targetRoot" }
    // Clearing the target first removes leftovers from an earlier, partial extraction.
    hostComponent.archive.extract(zipPath, targetRoot, ExtractionMode.CleanTargetDirectoryIfExists)
      .onEach { result ->
        when (result) {
          is ExtractResult.Extracting -> TerminalRCFile.logger.debug {
            "Unzipping $zipPath to $targetRoot: ${result.progress}"
          }
          is ExtractResult.Done -> {}
          is ExtractResult.Failed -> {}
        }
      }
      .last()
      .let { result ->
        when (result) {
          is ExtractResult.Done -> rcPath
          is ExtractResult.Failed -> {
            TerminalRCFile.logger.error { "Cannot unzip rcfiles from $zipPath: ${result.failure}" }
            null
          }
          is ExtractResult.Extracting -> {
            TerminalRCFile.logger.error { "ExtractResult.Extracting was last state after unzipping: ${result.progress}" }
            null
          }
        }
      }
  }
}

private fun addRcFileOption(args: MutableList<String>, env: MutableMap<String, String>, rcFilePath: String) {
  // With user args ["--rcfile", "~/.myrc"], the path becomes the integration script and ~/.myrc
  // moves into JEDITERM_USER_RCFILE.
  val ind = args.indexOf("--rcfile")
  if (ind == -1) {
    args.add("--rcfile")
    args.add(rcFilePath)
  }
  else {
    env["JEDITERM_USER_RCFILE"] = args[ind + 1]
    args[ind + 1] = rcFilePath
  }
}

/**
 * Together these two constants select the artifact URL and name the extraction folder.
 */
private const val RC_ID = "fleet-terminal-rc"
private const val RC_HASH = "c9dac1190a6c13cfa00c9c0c9da449d0bc1f374eda7b6c0626e98073180a53b9"
