/*
 * Marks file references in PTY output as links: a path matched by PATH_PATTERN, optionally
 * followed by :line and :column. The reference must come at line start or after a delimiter, which
 * stays outside the ref group.
 */
package fleet.frontend.run.impl.pty

import fleet.frontend.run.api.pty.RegexpFileRefMarkupProcessor

import noria.model.components.editor.editorScheme

internal class GenericFileRefProcessor : RegexpFileRefMarkupProcessor("(^|[ :;(){}<>\\[\\]\"'`$%&=^|,!?])(?<ref>(?<file>$PATH_PATTERN)(:(?<line>\\d+))?(:(?<column>\\d+))?)", attributes = editorScheme.link)

private const val FORBIDDEN_SYMBOLS = " :;(){}<>\\[\\]\"'`$%&=^|"

private const val FORBIDDEN_SYMBOLS_AT_END = "$FORBIDDEN_SYMBOLS.,!?"

internal val PATH_PATTERN = RegexpFileRefMarkupProcessor.absoluteFilePathPattern(FORBIDDEN_SYMBOLS, FORBIDDEN_SYMBOLS_AT_END, false)
