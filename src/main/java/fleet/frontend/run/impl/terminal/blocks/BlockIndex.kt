/*
 * Wraps an Int in a serializable JVM inline value class, so block indices get their own type apart
 * from plain integers.
 */
package fleet.frontend.run.impl.terminal.blocks

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class BlockIndex(val value: Int)
