// Stand-in for the host's smart mode (fleet.common.smartMode): its state is a value in the store,
// off in a plain workspace until the host turns it on.
package fleet.common.smartMode

import com.jetbrains.rhizomedb.*

enum class SmartModeState { OFF, STARTING, RUNNING }

data class SmartModeStateEntity(override val eid: EID) : Entity {
  val state: SmartModeState by stateAttr

  companion object : EntityType<SmartModeStateEntity>(SmartModeStateEntity::class, ::SmartModeStateEntity) {
    val stateAttr = requiredTransient<SmartModeState>("state")
  }
}

fun smartModeState(): SmartModeState = SmartModeStateEntity.singleOrNull()?.state ?: SmartModeState.OFF

fun canSmartModeBeTurnedOn(state: SmartModeState): Boolean = state == SmartModeState.OFF

fun setSmartModeState(state: SmartModeState): Unit = changeStore {
  SmartModeStateEntity.singleOrNull()?.set(SmartModeStateEntity.stateAttr, state)
  ?: new(SmartModeStateEntity) { set(SmartModeStateEntity.stateAttr, state) }
}

/** Registers the host's "Smart Mode" action, which turns smart mode on (off, when it is on). */
fun ChangeScope.registerSmartModeToggle() = new(fleet.frontend.actions.ActionEntity) {
  set(fleet.frontend.actions.ActionEntity.idAttr, noria.model.FleetActionIds.ToggleSmartMode.id.id)
  set(fleet.frontend.actions.ActionEntity.actionAttr, noria.model.Action(noria.model.FleetActionIds.ToggleSmartMode.id, noria.model.ActionPresentation("Smart Mode")) {
    setSmartModeState(if (smartModeState() == SmartModeState.OFF) SmartModeState.RUNNING else SmartModeState.OFF)
    noria.model.Propagate.STOP
  })
}
