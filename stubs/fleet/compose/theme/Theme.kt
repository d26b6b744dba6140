// Stand-in for the host's theme (fleet.compose.theme): a theme maps keys to plain values; a key's
// default answers when the theme holds nothing for it.
package fleet.compose.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.ui.Modifier
import fleet.compose.theme.components.Thickness
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.text.TextSpec

/** A named theme entry; keys with the same name are the same key. */
open class ThemeKey<T>(val name: String, val default: T? = null) {
  override fun equals(other: Any?): Boolean = other is ThemeKey<*> && other.name == name
  override fun hashCode(): Int = name.hashCode()
  override fun toString(): String = name
}

class Theme(private val values: Map<ThemeKey<*>, Any?> = emptyMap()) {
  operator fun contains(key: ThemeKey<*>): Boolean = key in values

  @Suppress("UNCHECKED_CAST")
  operator fun <T> get(key: ThemeKey<T>): T =
    if (key in values) values[key] as T else key.default ?: error("The theme has no value for '${key.name}'")

  fun textSpec(key: ThemeKey<TextSpec>): TextSpec = get(key)

  fun patch(vararg entries: Pair<ThemeKey<*>, Any?>): Theme = Theme(values + entries)
}

/** The theme views are rendered with. */
val theme: Theme = Theme()

fun getDefaultPopupModifier(): Modifier =
  Modifier.background(theme[ThemeKeys.PopupBackground]).border(Thickness.regular, theme[ThemeKeys.Border])
