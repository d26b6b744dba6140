/*
 * One panel group of list items with an optional name and collapse limit.
 */
package fleet.frontend.run.impl.v2.gotoPanel

data class GotoRunResultGroup(
  val items: List<GotoRunListItem>,
  val name: String = "",
  val collapseLimit: Int? = null,
)
