// Stand-in for the host's editor view settings (fleet.frontend.ui.editor): settings values a view
// overrides for its editor, kept as a map.
package fleet.frontend.ui.editor

import fleet.common.settings.SettingsKey

data class EditorSettingsKey<T>(val settingsKey: SettingsKey<T>)

data class SimpleEditorViewSettings(val values: Map<EditorSettingsKey<*>, Any?> = emptyMap()) {
  fun <T> assoc(key: EditorSettingsKey<T>, value: T): SimpleEditorViewSettings = copy(values = values + (key to value))
}

fun defaultSimpleEditorViewSettings(): SimpleEditorViewSettings = SimpleEditorViewSettings()
