/*
 * Holds the line ranges before and after a replacement, as from/to pairs.
 */
package fleet.frontend.run.impl.pty

internal data class LineReplace(val beforeFrom: Long, val beforeTo: Long, val afterFrom: Long, val afterTo: Long)
