// Stand-in for the host's icon keys (fleet.frontend.icons): an icon key's value is the icon's name.
package fleet.frontend.icons

import fleet.compose.theme.ThemeKey

private fun icon(name: String) = ThemeKey(name, name)

object IconKeys {
  val Stop = icon("stop")
  val add = icon("add")
  val edit = icon("edit")
  val moreHorizontal = icon("moreHorizontal")
  val restart = icon("restart")
  val run = icon("run")
  val runGutter = icon("runGutter")
  val smartMode = icon("smartMode")
  val terminal = icon("terminal")
}
