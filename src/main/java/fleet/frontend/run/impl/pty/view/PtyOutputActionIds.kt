package fleet.frontend.run.impl.pty.view

import noria.model.ActionId

/**
 * The ids of the context actions of a pty output view (see [menuActions]).
 */
enum class PtyOutputActionIds(raw: String) {
  ShowFindPanel("pty/show-find-panel"),
  Copy("pty/copy"),
  Paste("pty/paste"),
  SelectAll("pty/select-all"),
  Clear("pty/clear"),
  PgUp("pty/page-up"),
  PgDown("pty/page-down"),
  LineUp("pty/line-up"),
  LineDown("pty/line-down");

  val id = ActionId(raw)
}
