// Stand-in for the renderer's font raster settings (androidx.compose.ui.text): plain values.
package androidx.compose.ui.text

import kotlinx.serialization.Serializable

@Serializable
enum class FontHinting { None, Slight, Normal, Full }

@Serializable
enum class FontSmoothing { None, AntiAlias, SubpixelAntiAlias }
