// Stand-in for the host's navigation protocol (fleet.navigation.common.api): ids of view types and
// the serializable locations of the terminal and pty output views, and terminal profiles.
package fleet.navigation.common.api

import fleet.api.FileAddress
import fleet.util.UID
import kotlinx.serialization.Serializable

/** The id of a view type whose locations are [L]. */
@Serializable
data class ViewTypeId<L>(val id: String)

/** A location in a view of the given type. */
data class ViewLocation<L>(val viewTypeId: ViewTypeId<L>, val location: L)

/** The output of a process running in a pty. */
@Serializable
data class PtyOutput(val id: UID)

/** Which tool shows a pty output. */
@Serializable
data class PtyOutputFlavor(val id: String)

val terminalPtyFlavour = PtyOutputFlavor("terminal")

@Serializable
data class PtyOutputLocation(val id: UID, val flavor: PtyOutputFlavor? = null, val title: String? = null)

val ptyOutputTypeId = ViewTypeId<PtyOutputLocation>("pty-output")

/** A shell to start in a terminal. */
@Serializable
data class Profile(val name: String, val program: String, val args: List<String> = emptyList())

@Serializable
data class TerminalId(val id: UID)

@Serializable
sealed interface TerminalLocation {
  /** A new terminal in [workingDirectory], running [profile] or the default one. */
  @Serializable
  data class New(val workingDirectory: FileAddress, val profile: Profile? = null) : TerminalLocation

  @Serializable
  data class Ref(val terminalId: TerminalId) : TerminalLocation

  @Serializable
  data class PtyRef(val ptyOutput: UID) : TerminalLocation
}

val terminalViewTypeId = ViewTypeId<TerminalLocation>("terminal")
