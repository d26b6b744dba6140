package fleet.common.run.impl.terminal

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.api.FileAddress
import fleet.api.exec.CursorShape
import fleet.common.run.api.ShellName
import fleet.common.run.api.v2.CommandLineParams
import fleet.common.run.api.v2.LaunchEntity
import fleet.common.run.api.v2.TaskLauncherId
import fleet.common.run.api.v2.TaskLauncherModifier
import fleet.common.run.api.v2.internal.PtyOutputStateEntity
import fleet.navigation.common.api.Profile
import fleet.protocol.run.Hacks
import kotlinx.serialization.Serializable

/** The launcher of terminal shells: a command line run in a pty the user types into. */
val terminalLauncherId: TaskLauncherId<CommandLineParams> = TaskLauncherId("fleet.run/terminal", CommandLineParams.serializer())

/** How a terminal is set up: its caret, host quirks, and the profile it was opened with. */
@Serializable
data class TerminalLauncherParams(val caretShape: CursorShape, val hacks: Hacks, val profile: Profile)

val terminalLauncherModifier: TaskLauncherModifier<TerminalLauncherParams> =
  TaskLauncherModifier("fleet.run/terminal", TerminalLauncherParams.serializer())

/** A launch of a terminal shell (rather than of a task). */
fun LaunchEntity.isTerminalTask(): Boolean = steps.any { it.launcherId == terminalLauncherId.id }

/** What the back end knows of the shell of a terminal output: which [shell], its current folder, its profile. */
data class TerminalMetaEntity(override val eid: EID) : Entity {
  val shell: ShellName by shellAttr
  val cwd: FileAddress? by cwdAttr
  val profile: Profile? by profileAttr

  companion object : EntityType<TerminalMetaEntity>(TerminalMetaEntity::class, ::TerminalMetaEntity) {
    val ptyStateEntityAttr = requiredRef<PtyOutputStateEntity<*>>("ptyStateEntity", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
    val shellAttr = requiredValue("shell", ShellName.serializer())
    val cwdAttr = optionalValue("cwd", FileAddress.serializer())
    val profileAttr = optionalValue("profile", Profile.serializer())
  }
}
