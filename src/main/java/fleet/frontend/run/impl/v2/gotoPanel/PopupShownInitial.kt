/*
 * Supplies false as a popup's initial shown state.
 */
package fleet.frontend.run.impl.v2.gotoPanel

private data object PopupShownInitial : () -> Boolean {
  override fun invoke(): Boolean = false
}
