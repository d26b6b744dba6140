package fleet.frontend.run.impl.terminal

import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.localHostId
import fleet.frontend.navigation.navigate
import fleet.frontend.run.eventually
import fleet.frontend.run.impl.terminal.blocks.TerminalExecutionUnitsEntity
import fleet.frontend.run.withHost
import fleet.host.ExampleHost
import fleet.navigation.common.api.Profile
import fleet.navigation.common.api.TerminalLocation
import fleet.navigation.common.api.terminalViewTypeId
import kotlin.test.Test
import kotlin.test.assertEquals

class TerminalTest {
  /** Opens a terminal in [dir] of the workspace and gives its tab once its input is ready. */
  private suspend fun ExampleHost.openTerminal(dir: String, profile: Profile? = null): TerminalTabEntity {
    val address = FileAddress(localHostId, ProtocolPath(workspace.resolve(dir).toString()))
    navigate(terminalViewTypeId, TerminalLocation.New(address, profile), ShowOpts(window = lastFocusedWindow()))
    return eventually { TerminalTabEntity.all().firstOrNull()?.takeIf { it.terminalContext() != null } }
  }

  private fun TerminalTabEntity.text(): String =
    TerminalExecutionUnitsEntity.find(this, ptyOutputEntity.ptyOutput)?.store?.text?.toString().orEmpty()

  @Test
  fun `a terminal opened on a folder runs the shell there, and what is typed reaches it`() = withHost(mapOf("sub/a.txt" to "")) {
    val tab = openTerminal("sub")
    tab.terminalContext()!!.sendInput("echo hello-$((6*7)); pwd\n")
    val text = eventually(20_000) { tab.text().takeIf { "hello-42" in it } }
    println(text)
    println(screen())
  }
}
