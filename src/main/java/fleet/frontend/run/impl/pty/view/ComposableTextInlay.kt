/*
 * An inlay that carries composable text and binds before its range.
 */
package fleet.frontend.run.impl.pty.view

import andel.lines.Inlay

internal class ComposableTextInlay(val composableText: String) : Inlay {
    override val binding: Inlay.Binding
        get() = Inlay.Binding.BeforeRange
}
