/*
 * Registers the terminal setting keys with the settings registrar and fixes the display order
 * inside the terminal settings group. Keys paired with a builder object get extra configuration,
 * such as a name, a group, a reporter or a renderer. Bare keys are registered without one, so they
 * get whatever the registrar applies by default.
 */
package fleet.frontend.run.impl.terminal

import fleet.common.run.impl.outputBufferLines
import fleet.frontend.settings.SettingsGroups
import fleet.frontend.settings.SettingsRegistrar
import fleet.plugins.misc.frontend.settings.propertiesOrderForGroup

internal object TerminalSettingsRegistration : (SettingsRegistrar) -> Unit {
  override fun invoke(settings: SettingsRegistrar) {
    with(settings) {
      setting(launchTerminalOnOpen, TerminalLaunchOnOpenSetting)
      // outputBufferLines is imported from the common run package, not declared alongside the
      // terminal keys, yet it is registered here with them.
      setting(outputBufferLines)
      setting(terminalBell, TerminalBellSetting)
      setting(terminalCaretShape, TerminalCaretShapeSetting)
      setting(terminalCmdKMagic, TerminalCmdKMagicSetting)
      setting(terminalUseMacOptionAsMeta, TerminalMacOptionAsMetaSetting)
      setting(terminalCopyOnSelection, TerminalCopyOnSelectionSetting)
      setting(terminalEnableFocusEditorOnEsc, TerminalFocusEditorOnEscSetting)
      setting(terminalEnableFocusPanelsInApplicationModeKey)
      setting(terminalFontFamily, TerminalFontFamilySetting)
      setting(terminalFontFeatures)
      setting(terminalFontSize, TerminalFontSizeSetting)
      setting(terminalFontHinting)
      setting(terminalFontSmoothing)
      setting(terminalFontWeight)
      setting(terminalLineCapacity)
      setting(terminalLineSpacing, TerminalLineSpacingSetting)
      setting(terminalShellIntegration, TerminalShellIntegrationSetting)
      setting(terminalDefaultProfileSettingsKey, TerminalDefaultProfileSetting)
      setting(terminalProfileSettingsKey, TerminalProfileSetting)
      setting(terminalTool)
      setting(terminalTypeAheadLatency)

      // Only eleven keys are ordered here. Registered keys left out of this list, such as
      // terminalFontFeatures or terminalTool, get no position from this call.
      propertiesOrderForGroup(
        SettingsGroups.terminal,
        listOf(
          terminalFontFamily,
          terminalFontSize,
          terminalLineSpacing,
          terminalCaretShape,
          terminalCmdKMagic,
          terminalUseMacOptionAsMeta,
          terminalEnableFocusEditorOnEsc,
          terminalCopyOnSelection,
          terminalBell,
          launchTerminalOnOpen,
          terminalShellIntegration,
        )
      )
    }
  }
}
