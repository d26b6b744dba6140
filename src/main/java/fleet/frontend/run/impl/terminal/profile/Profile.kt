/*
 * Works out which terminal profile to start on a host and keeps one ProfileEntity per host in step
 * with the terminal settings. The worker reads the profile list and default profile name from each
 * candidate host's settings and writes them into that host's entity inside a change block.
 * defaultProfile reads the entity back. It falls back to a probed system shell when there is no
 * entity, when the name is "system", or when no user profile matches the name. systemShells orders
 * the shell candidates by OS and the SHELL variable, and chooseShell takes the first one that
 * which can find.
 */
package fleet.frontend.run.impl.terminal.profile

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import fleet.api.HostId
import fleet.api.getEnvironment
import fleet.api.isMacos
import fleet.api.isWindows
import fleet.common.settings.SettingsFileLocation
import fleet.common.settings.SettingsLocation
import fleet.common.settings.findOrInitializeInLocation
import fleet.common.settings.queryHostSettings
import fleet.common.topology.Host
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.WindowEntity
import fleet.frontend.navigation.SettingsNavigationTarget
import fleet.frontend.navigation.ViewEntity
import fleet.frontend.navigation.navigate
import fleet.frontend.navigation.settingsViewType
import fleet.frontend.run.impl.terminal.terminalDefaultProfileSettingsKey
import fleet.frontend.run.impl.terminal.terminalHostCandidates
import fleet.frontend.run.impl.terminal.terminalProfileSettingsKey
import fleet.frontend.settings.fileAddress
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.WorkerEntity
import fleet.kernel.plugins.worker
import fleet.kernel.rete.first
import fleet.kernel.rete.map
import fleet.kernel.rete.queryMany
import fleet.kernel.rete.tokenSetsFlow
import fleet.navigation.common.api.Profile

/**
 * With no args the result ends in a space, so a profile with an empty program and no args gives "
 * ", which is blank and gets filtered out by the worker.
 */
val Profile.commandLine: String
  get() = buildString {
    append(program)
    append(' ')
    args.joinTo(buffer = this, separator = " ")
  }

suspend fun systemProfile(host: HostId): Profile =
  chooseShell(Host.query(host).first())

suspend fun defaultProfile(host: HostId): Profile {
  val profile = entity(ProfileEntity.hostAttr, host)
               ?: return systemProfile(host)
  val defaultProfileName = profile.defaultProfile
  // The reserved name "system" always means the probed shell, even if a user profile is also
  // called "system".
  if (defaultProfileName == "system") return systemProfile(host)

  // If several user profiles share the default name, the first in settings order wins.
  return profile.userProfiles.firstOrNull { it.name == defaultProfileName } ?: systemProfile(host)
}


suspend fun navigateToTerminalProfileSetting(hostId: HostId, window: WindowEntity) = navigateToTerminalProfileSetting(
  location = SettingsFileLocation.Host(hostId), window = window
)

suspend fun navigateToTerminalProfileSetting(
  location: SettingsFileLocation,
  window: WindowEntity,
) {
  // If the profile key is absent, it is first created with one empty profile, so there is always
  // an offset to navigate to.
  val offset = findOrInitializeInLocation(
    key = terminalProfileSettingsKey,
    location = location,
    defaultValueOnInit = listOf(Profile("", "")),
  )
  navigate(
    location.fileAddress(),
    offset,
    ShowOpts(window = window)
  )
}

suspend fun navigateToDefaultTerminalProfileSetting(
  window: WindowEntity,
): ViewEntity? {
  return navigate(
    viewType = settingsViewType, SettingsNavigationTarget.LocationAndSettingsKey(
      settingsKey = terminalDefaultProfileSettingsKey.id,
      location = SettingsLocation.HOST,
    ),
    ShowOpts(
      window = window
    )
  )
}

// Keeps one ProfileEntity per terminal host in sync with that host's terminal profile settings.
fun ContributionScope.terminalProfilerWorker(): WorkerEntity = worker("terminal profiler") {
  queryMany {
    terminalHostCandidates()
  }.map { candidate -> candidate.hostId }
    .map { hostId ->
      val terminalCandidates = queryHostSettings(
        host = hostId, terminalProfileSettingsKey
      ).filterNot {
        // Drops entries whose program and args are all blank, for example Profile("", "") with no
        // args.
        it.commandLine.isBlank()
      }
        .map {
          when (it.name.isBlank()) {
            // Gives unnamed profiles a visible placeholder so they can still be listed and
            // matched.
            true -> it.copy(name = "<unknown>")
            false -> it
          }
        }
      val defaultProfile = queryHostSettings(hostId, terminalDefaultProfileSettingsKey)
      Triple(hostId, terminalCandidates, defaultProfile)
    }
    .tokenSetsFlow()
    .collect { tokens ->
      val hostIdsToRemove = tokens.retracted.mapTo(HashSet()) { it.value.first }
      // A host that is retracted and asserted in the same batch appears in both sets, and the
      // subtraction below keeps its entity from being deleted.
      val hostIdsToAssign = tokens.asserted.mapTo(HashSet()) { it.value.first }

      change {
        (hostIdsToRemove - hostIdsToAssign).forEach { hostId ->
          entities(ProfileEntity.hostAttr, hostId).forEach { it.delete() }
        }

        tokens.asserted.forEach { token ->
          val (hostId, terminalCandidates, defaultProfile) = token.value
          // Updating the existing entity in place keeps at most one ProfileEntity per host.
          val existingCandidate = entity(ProfileEntity.hostAttr, hostId)
          when (existingCandidate) {
            null -> ProfileEntity(hostId, terminalCandidates, defaultProfile)
            else -> {
              existingCandidate[ProfileEntity.userProfilesAttr] = terminalCandidates
              existingCandidate[ProfileEntity.defaultProfileAttr] = defaultProfile
            }
          }
        }
      }
    }
}

fun ChangeScope.ProfileEntity(
  hostId: HostId,
  userProfiles: List<Profile>,
  defaultProfile: String,
): ProfileEntity = new(ProfileEntity) {
  it.set(ProfileEntity.hostAttr, hostId)
  it.set(ProfileEntity.userProfilesAttr, userProfiles)
  it.set(ProfileEntity.defaultProfileAttr, defaultProfile)
}

// Picks the first candidate shell that exists on the host, otherwise falls back to cmd or /bin/sh.
private suspend fun chooseShell(host: Host): Profile {
  val hostOs = host.os
  return systemShells(host).find {
    host.exec.which(it.program) != null
  } ?: run {
    // Reached only when every candidate fails the which lookup.
    ProfileLogger.logger.error { "No one terminal shell is applicable" }
    val shellArgs = when {
      host.os.isMacos -> listOf("-l")
      else -> emptyList()
    }
    when {
      // On Windows the fallback is plain cmd. Elsewhere it is /bin/sh, with -l on macOS so it
      // starts as a login shell.
      hostOs.isWindows -> Profile(name = "cmd", program = "cmd.exe")
      else -> Profile(name = "sh", program = "/bin/sh", args = shellArgs)
    }
  }
}

internal suspend fun systemShells(host: Host): Sequence<Profile> {
  // On non-Windows hosts the user's SHELL goes first, so it is preferred over zsh and bash.
  val loginShell = host.exec.getEnvironment()["SHELL"]
  val shellArgs = when {
    host.os.isMacos -> listOf("-l")
    else -> emptyList()
  }

  val (candidates, args) = when {
    host.os.isWindows -> arrayOf("pwsh.exe", "powershell.exe", "cmd.exe") to emptyList<String>()
    loginShell != null -> arrayOf(loginShell, "zsh", "bash", "/bin/sh") to shellArgs
    else -> arrayOf("zsh", "bash", "/bin/sh") to shellArgs
  }

  // The sequence is lazy, so chooseShell's find stops producing profiles and running which once a
  // shell is found.
  return sequence {
    candidates.forEach { path ->
      val name = path.substringAfterLast('/').substringBeforeLast(".")
      yield(Profile(name = name, program = path, args = args))
    }
  }
}
