/*
 * Extension functions on a PTY output subscriber that read and update a store of terminal
 * execution units and blocks, kept in one kernel entity per subscriber and output pair. Readers
 * look up that entity and return a view, captured units, null or an empty sequence when it is
 * absent. The flow variants suspend until the entity exists and then emit values derived from its
 * store attribute. Writers first get or create the entity, then replace its store with the result
 * of the store's update for the given PTY command inside a change block.
 */
package fleet.frontend.run.impl.terminal.blocks

import andel.text.Text

import fleet.common.run.api.PtyCommand
import fleet.common.run.api.output.PtyOutputSubscriberEntity
import fleet.kernel.change
import fleet.kernel.queryAsFlow
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import fleet.kernel.waitForNotNull
import fleet.navigation.common.api.PtyOutput
import fleet.util.UID

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

import kotlin.sequences.Sequence

/**
 * Returns null when no entity exists yet for this subscriber and output; otherwise the store
 * decides the result for the index.
 */
fun PtyOutputSubscriberEntity.captureExecutionUnit(ptyOutput: PtyOutput, executionUnitIdx: ExecutionUnitIndex): CapturedExecutionUnit? {
  return TerminalExecutionUnitsEntity.find(this, ptyOutput)?.let { entity ->
    entity.store.capturedUnit(executionUnitIdx)
  }
}

fun PtyOutputSubscriberEntity.captureExecutionUnits(ptyOutput: PtyOutput): Sequence<CapturedExecutionUnit> {
  return TerminalExecutionUnitsEntity.find(this, ptyOutput)?.let { entity ->
    entity.store.capturedUnits()
  } ?: emptySequence()
}

/**
 * Waits for the entity to appear, then maps each store value emitted by queryAsFlow to its
 * captured units.
 */
suspend fun PtyOutputSubscriberEntity.captureExecutionUnitsFlow(ptyOutput: PtyOutput): Flow<Sequence<CapturedExecutionUnit>> {
  val entity = waitForNotNull {
    TerminalExecutionUnitsEntity.find(this, ptyOutput)
  }
  return queryAsFlow {
    entity.store
  }.map { store -> store.capturedUnits() }
}

/**
 * Waits in the same way, but builds the flow with query plus asValuesFlow and exposes the store's
 * view.
 */
suspend fun PtyOutputSubscriberEntity.blockStoreFlow(ptyOutput: PtyOutput): Flow<TerminalBlockStoreView> {
  val entity = waitForNotNull {
    TerminalExecutionUnitsEntity.find(this, ptyOutput)
  }
  return query {
    entity.store
  }.asValuesFlow().map { store -> store.view() }
}

fun PtyOutputSubscriberEntity.relatedState(ptyOutput: PtyOutput, executionUnitIdx: ExecutionUnitIndex): ExecutionUnitState? {
  val store = blockStore(ptyOutput) ?: return null
  // Guards the lookup by executionStateCount: with 3 states, index 3 gives null without asking the
  // store for a block.
  return if (executionUnitIdx < store.executionStateCount) {
    val blockId = store.blockWithExecutionState(executionUnitIdx)
    store.blockView(blockId).relatedState
  }
  else null
}

fun PtyOutputSubscriberEntity.blockStore(ptyOutput: PtyOutput): TerminalBlockStoreView? {
  return TerminalExecutionUnitsEntity.find(this, ptyOutput)?.let { entity ->
    entity.store.view()
  }
}

suspend fun PtyOutputSubscriberEntity.updateExecutionUnits(ptyOutput: PtyOutput, newText: Text, command: PtyCommand.UpdateScreen) {
  val entity = getOrCreateExecutionEntity(ptyOutput)

  // The store is read and its replacement written in the same change block.
  change {
    entity[TerminalExecutionUnitsEntity.storeAttr] = entity.store.update(command, newText)
  }
}

suspend fun PtyOutputSubscriberEntity.updateExecutionUnits(ptyOutput: PtyOutput, commands: List<PtyCommand.AppendHistory>, newText: Text, charsRemovedFromHistory: Int) {
  val entity = getOrCreateExecutionEntity(ptyOutput)
  change {
    entity[TerminalExecutionUnitsEntity.storeAttr] = entity.store.update(commands, newText, charsRemovedFromHistory)
  }
}

suspend fun PtyOutputSubscriberEntity.updateExecutionUnits(ptyOutput: PtyOutput, command: PtyCommand.ExecutionUnitBegin) {
  val entity = getOrCreateExecutionEntity(ptyOutput)
  change {
    entity[TerminalExecutionUnitsEntity.storeAttr] = entity.store.update(command)
  }
}

suspend fun PtyOutputSubscriberEntity.updateExecutionUnits(ptyOutput: PtyOutput, command: PtyCommand.ExecutionUnitComplete) {
  val entity = getOrCreateExecutionEntity(ptyOutput)
  change {
    entity[TerminalExecutionUnitsEntity.storeAttr] = entity.store.update(command)
  }
}

private suspend fun PtyOutputSubscriberEntity.getOrCreateExecutionEntity(ptyOutput: PtyOutput): TerminalExecutionUnitsEntity {
  return change {
    // The lookup and the creation share one change block; a new entity is linked to this
    // subscriber and output and starts with an empty store.
    TerminalExecutionUnitsEntity.find(this@getOrCreateExecutionEntity, ptyOutput) ?: run {
      new(TerminalExecutionUnitsEntity) {
        this[TerminalExecutionUnitsEntity.ptyOutputAttr] = ptyOutput
        this[TerminalExecutionUnitsEntity.ptyOutputSubscriberAttr] = this@getOrCreateExecutionEntity
        this[TerminalExecutionUnitsEntity.storeAttr] = TerminalBlockStore.empty()
      }
    }
  }
}
