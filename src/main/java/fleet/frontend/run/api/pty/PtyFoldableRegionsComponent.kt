package fleet.frontend.run.api.pty

import andel.editor.DocumentComponent
import andel.editor.DocumentComponentKey
import andel.intervals.Intervals
import andel.operation.Operation
import andel.text.Text

/**
 * The regions of a pty output's document that its view offers to fold. Whoever attaches it sets
 * [foldableRegions] anew after each change of the output; edits leave them as they are.
 */
class PtyFoldableRegionsComponent(var foldableRegions: Intervals<Long, Any?>) : DocumentComponent {
  companion object : DocumentComponentKey<PtyFoldableRegionsComponent>

  override fun edit(before: Text, after: Text, edit: Operation) {}
}
