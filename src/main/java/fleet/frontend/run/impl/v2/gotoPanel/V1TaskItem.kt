/*
 * Wraps a GotoRunItem so it can appear as a GotoRunListItem.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import fleet.frontend.run.impl.GotoRunItem

internal data class V1TaskItem(val item: GotoRunItem) : GotoRunListItem
