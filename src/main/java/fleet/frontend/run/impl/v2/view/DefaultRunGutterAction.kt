/*
 * Wraps each gutter task in a plain run gutter action, adding nothing else.
 */
package fleet.frontend.run.impl.v2.view

import fleet.frontend.run.api.v2.internal.GutterTask
import fleet.frontend.run.api.v2.internal.RunGutterElement

internal val DefaultRunGutterCustomizer: (GutterTask) -> RunGutterElement.Action =
  { task -> RunGutterElement.Action(task) }
