package fleet.frontend.run.impl.pty

import fleet.frontend.run.api.pty.RegexpFileRefMarkupProcessor

private const val FORBIDDEN_SYMBOLS = " :;(){}<>\\[\\]\"'`$%&=^|"

/**
 * Adds '.', ',', '!' and '?' to the symbols passed for a path's end.
 */
private const val FORBIDDEN_SYMBOLS_AT_END = "$FORBIDDEN_SYMBOLS.,!?"

internal val PATH_PATTERN = RegexpFileRefMarkupProcessor.absoluteFilePathPattern(FORBIDDEN_SYMBOLS, FORBIDDEN_SYMBOLS_AT_END, false)
