/*
 * Inside a database change, deletes every dialog currently shown under the goto panel's dialog
 * key, which closes the panel's open dialogs.
 */
package fleet.frontend.run.impl

import com.jetbrains.rhizomedb.ChangeScope

import fleet.frontend.layout.shownDialogs
import fleet.frontend.ui.gotoPanel.gotoPanelDialogKey

object GotoRunDeleteDialogsChange : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    shownDialogs(gotoPanelDialogKey).forEach {
      changeScope.delete(it)
    }
  }
}
