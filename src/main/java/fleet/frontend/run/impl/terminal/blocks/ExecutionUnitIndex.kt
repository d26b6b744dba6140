/*
 * Serializable inline wrapper that gives an execution unit index its own type.
 */
package fleet.frontend.run.impl.terminal.blocks

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class ExecutionUnitIndex(val value: Int)
