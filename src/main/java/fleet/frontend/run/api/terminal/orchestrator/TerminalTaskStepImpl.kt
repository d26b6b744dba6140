/*
 * Exposes a terminal task step entity as a TerminalTaskStep, reading state and metadata with
 * fallbacks once the entity is deleted and writing metadata inside a change transaction.
 */
package fleet.frontend.run.api.terminal.orchestrator

import com.jetbrains.rhizomedb.takeIfExists

import fleet.frontend.run.impl.terminal.blocks.CapturedExecutionUnit
import fleet.frontend.run.impl.terminal.blocks.captureExecutionUnit
import fleet.kernel.change

@JvmInline
internal value class TerminalTaskStepImpl(private val entity: TerminalTaskStepEntity) : TerminalTaskStep {
  override val state: TerminalTaskStepState
    get() {
      return entity.takeIfExists()?.state ?: TerminalTaskStepState.Invalid
    }

  override suspend fun captureExecutionUnit(): CapturedExecutionUnit? {
    val executionUnitIndex = getExecutionUnit() ?: return null
    // The output comes from the parent task entity, found by the step's scope and id; no match
    // yields null.
    val ptyOutput = TerminalTaskEntity.find(entity.scope, entity.id)?.ptyOutput ?: return null
    return entity.scope.captureExecutionUnit(ptyOutput, executionUnitIndex)
  }

  override fun <T> get(key: TerminalTaskKey<T>): T? {
    val entity = entity.takeIfExists() ?: return null
    @Suppress("UNCHECKED_CAST")
    return entity.meta.get(key.id) as? T?
  }

  override suspend fun <T : Any> set(key: TerminalTaskKey<T>, value: T) {
    change {
      // Existence is checked again inside the transaction, so a step deleted before the write is
      // skipped instead of being updated.
      val entity: TerminalTaskStepEntity = entity.takeIfExists() ?: return@change
      entity.meta = entity.meta.put(key.id, value)
    }
  }
}
