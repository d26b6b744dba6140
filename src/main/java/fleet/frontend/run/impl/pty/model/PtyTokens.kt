/*
 * Maps terminal colors to theme keys and to Compose colors. The two lists follow the same 16-entry
 * order: eight normal colors, then their bright variants. As a result, a position picks the same
 * hue in both. Explicit RGB values skip the theme and become opaque colors.
 */
package fleet.frontend.run.impl.pty.model

import androidx.compose.ui.graphics.Color

import fleet.api.exec.PtyColor
import fleet.compose.theme.keys.ThemeKeys

/**
 * Background keys; index 0 is black and index 8 is bright black.
 */
internal val ptyColorFills = listOf(
  ThemeKeys.terminalAnsiBackgroundBlack,
  ThemeKeys.terminalAnsiBackgroundRed,
  ThemeKeys.terminalAnsiBackgroundGreen,
  ThemeKeys.terminalAnsiBackgroundYellow,
  ThemeKeys.terminalAnsiBackgroundBlue,
  ThemeKeys.terminalAnsiBackgroundMagenta,
  ThemeKeys.terminalAnsiBackgroundCyan,
  ThemeKeys.terminalAnsiBackgroundWhite,
  ThemeKeys.terminalAnsiBackgroundBrightBlack,
  ThemeKeys.terminalAnsiBackgroundBrightRed,
  ThemeKeys.terminalAnsiBackgroundBrightGreen,
  ThemeKeys.terminalAnsiBackgroundBrightYellow,
  ThemeKeys.terminalAnsiBackgroundBrightBlue,
  ThemeKeys.terminalAnsiBackgroundBrightMagenta,
  ThemeKeys.terminalAnsiBackgroundBrightCyan,
  ThemeKeys.terminalAnsiBackgroundBrightWhite,
)

/**
 * Text keys in the same order as ptyColorFills.
 */
internal val ptyColorTexts = listOf(
  ThemeKeys.terminalAnsiTextBlack,
  ThemeKeys.terminalAnsiTextRed,
  ThemeKeys.terminalAnsiTextGreen,
  ThemeKeys.terminalAnsiTextYellow,
  ThemeKeys.terminalAnsiTextBlue,
  ThemeKeys.terminalAnsiTextMagenta,
  ThemeKeys.terminalAnsiTextCyan,
  ThemeKeys.terminalAnsiTextWhite,
  ThemeKeys.terminalAnsiTextBrightBlack,
  ThemeKeys.terminalAnsiTextBrightRed,
  ThemeKeys.terminalAnsiTextBrightGreen,
  ThemeKeys.terminalAnsiTextBrightYellow,
  ThemeKeys.terminalAnsiTextBrightBlue,
  ThemeKeys.terminalAnsiTextBrightMagenta,
  ThemeKeys.terminalAnsiTextBrightCyan,
  ThemeKeys.terminalAnsiTextBrightWhite,
)

/**
 * Each channel is divided by 255, so r=255 gives 1.0 and r=128 gives about 0.502. Alpha is always
 * fully opaque.
 */
internal fun PtyColor.RGB.toNoriaColor() = Color(
  red = r / 255f,
  green = g / 255f,
  blue = b / 255f,
  alpha = 1f)
