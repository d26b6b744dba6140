package fleet.frontend.run.impl.pty.view

import fleet.common.settings.SettingsKey

import kotlinx.serialization.builtins.serializer

/**
 * Settings of the pty views of terminals.
 */
object TerminalSettings {
  /** Typed characters show at once, before the shell echoes them (see FleetTypeAheadTerminalModel). */
  val enableTypeAheadInTerminal: SettingsKey<Boolean> = SettingsKey("terminal.enableTypeAhead", false, Boolean.serializer())
}
