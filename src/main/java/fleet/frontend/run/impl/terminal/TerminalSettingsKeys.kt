package fleet.frontend.run.impl.terminal

import androidx.compose.ui.text.FontHinting
import androidx.compose.ui.text.FontSmoothing
import fleet.common.settings.SettingsKey
import fleet.frontend.editor.FontFeaturesSetting
import fleet.frontend.settings.SettingBuilder
import fleet.navigation.common.api.Profile
import fleet.navigation.common.api.PtyOutputFlavor
import fleet.navigation.common.api.terminalPtyFlavour
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.serializer

/**
 * A setting declared with its stored id, its default and how the settings view shows it: [key] is
 * what is read, [builder] what the registration attaches to it.
 */
class TerminalSetting<T>(val key: SettingsKey<T>, val builder: SettingBuilder.() -> Unit)

inline fun <reified T> setting(id: String, default: T, noinline builder: SettingBuilder.() -> Unit): TerminalSetting<T> =
  TerminalSetting(SettingsKey(id, default, serializer<T>()), builder)

private fun <T> terminalKey(id: String, default: T, serializer: KSerializer<T>) = SettingsKey("terminal.$id", default, serializer)

/** The label of the option that follows the editor's setting. */
private const val SAME_AS_IN_THE_EDITOR = "Same as in the editor"

val launchTerminalOnOpen: SettingsKey<Boolean> = LaunchInNewWorkspacesSetting.key
val terminalBell = terminalKey("bell", true, Boolean.serializer())

/** A [noria.ui.components.editor.CaretRenderers] name, or the editor's caret shape by default. */
val terminalCaretShape = terminalKey("caretShape", SAME_AS_IN_THE_EDITOR, String.serializer())
val terminalCmdKMagic = terminalKey("cmdKMagic", true, Boolean.serializer())
val terminalUseMacOptionAsMeta = terminalKey("useMacOptionAsMeta", false, Boolean.serializer())
val terminalCopyOnSelection = terminalKey("copyOnSelection", false, Boolean.serializer())
val terminalEnableFocusEditorOnEsc = terminalKey("focusEditorOnEsc", false, Boolean.serializer())
val terminalEnableFocusPanelsInApplicationModeKey = terminalKey("focusPanelsInApplicationMode", false, Boolean.serializer())
val terminalFontFamily = terminalKey("fontFamily", SAME_AS_IN_THE_EDITOR, String.serializer())
val terminalFontFeatures = terminalKey("fontFeatures", TerminalFontFeaturesDefault(), FontFeaturesSetting.List.serializer())
val terminalFontSize = terminalKey("fontSize", TerminalFontSizeDefault(), Float.serializer())
val terminalFontHinting = terminalKey("fontHinting", TerminalFontHintingDefault(), FontHinting.serializer())
val terminalFontSmoothing = terminalKey("fontSmoothing", TerminalFontSmoothingDefault(), FontSmoothing.serializer())
val terminalFontWeight = terminalKey("fontWeight", 400, Int.serializer())
val terminalLineCapacity = terminalKey("lineCapacity", 10000, Int.serializer())
val terminalLineSpacing = terminalKey("lineSpacing", TerminalLineSpacingDefault(), Float.serializer())

/** The name of the default profile, or [system]. */
val terminalDefaultProfileSettingsKey: SettingsKey<String> = DefaultProfileSetting.key
val terminalProfileSettingsKey = terminalKey("profiles", emptyList(), ListSerializer(Profile.serializer()))
val terminalTool = terminalKey("tool", terminalPtyFlavour, PtyOutputFlavor.serializer())

/** How long typed text may wait for the shell's echo before it is predicted, in milliseconds. */
val terminalTypeAheadLatency = terminalKey("typeAheadLatency", 100, Int.serializer())

// The builders TerminalSettingsRegistration attaches to the keys.
internal val TerminalLaunchOnOpenSetting = LaunchInNewWorkspacesSetting.builder
internal val TerminalBellSetting = TerminalBellSettingConfig
internal val TerminalCaretShapeSetting = CaretShapeSettingConfig
internal val TerminalCmdKMagicSetting = ClearTerminalSettingConfig
internal val TerminalMacOptionAsMetaSetting = OptionAsMetaSettingConfig
internal val TerminalCopyOnSelectionSetting = CopyOnSelectSettingConfig
internal val TerminalLineSpacingSetting = LineHeightSetting.builder
internal val TerminalShellIntegrationSetting = SystemShellIntegrationSetting.builder
internal val TerminalDefaultProfileSetting = DefaultProfileSetting.builder
internal val TerminalProfileSetting = TerminalProfilesSettingConfig
