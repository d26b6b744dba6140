/*
 * Wraps goto entries and separators as list items so one list can mix both, with each variant
 * building its own ListItem, key and renderer.
 */
package fleet.frontend.run.impl.config

import fleet.frontend.run.impl.GotoRunItemSeparatorHeightKey
import fleet.frontend.ui.gotoPanel.GotoListSeparator

import noria.NoriaContext
import noria.ui.components.list.ListItem
import noria.ui.components.list.ListItemOpts

sealed interface GotoRunConfigItem {

  fun listItem(idx: Int): ListItem<*>

  data object Separator : GotoRunConfigItem {
    override fun listItem(idx: Int): ListItem<*> {
      return ListItem(
        key = Any(),
        value = this,
        heightKey = GotoRunItemSeparatorHeightKey,
        false,
        null,
        render = {
          GotoListSeparator()
        }
      )
    }
  }

  class Item<T : Any>(val item: T, private val renderFn: NoriaContext.(ListItemOpts, idx: Int) -> Unit) : GotoRunConfigItem {
    override fun listItem(idx: Int): ListItem<*> {
      return ListItem(
        key = item,
        value = item,
        render = {
          renderFn(it, idx)
        }
      )
    }
  }
}
