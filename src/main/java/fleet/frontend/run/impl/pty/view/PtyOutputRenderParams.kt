package fleet.frontend.run.impl.pty.view

/**
 * How an output view lays its lines out: [horizontallyScrollable] lines run past the view's width
 * rather than wrap.
 */
data class PtyOutputRenderParams(val horizontallyScrollable: Boolean) {
  companion object {
    val DEFAULT = PtyOutputRenderParams(horizontallyScrollable = false)
  }
}
