package fleet.frontend.run.impl.terminal

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags

import fleet.common.run.api.output.PtyOutputSubscriberEntity
import fleet.common.run.api.v2.internal.PtyOutputStateEntity
import fleet.common.user.UserEntity
import fleet.kernel.DurableEntityType
import fleet.navigation.common.api.TerminalId

import kotlinx.serialization.builtins.serializer

data class TerminalTabEntity(override val eid: EID) : PtyOutputSubscriberEntity, Entity {

  val ptyOutputEntity: PtyOutputStateEntity<*> by PtyOutputEntityAttr

  val owner: UserEntity? by OwnerAttr

  val tooltipText: String by TooltipTextAttr

  val terminalLayoutId: TerminalId by TerminalLayoutIdAttr

  val hasError: Boolean by HasErrorAttr

  companion object : DurableEntityType<TerminalTabEntity>(TerminalTabEntity::class, ::TerminalTabEntity) {

    /**
     * UNIQUE allows at most one tab per output state. CASCADE_DELETE_BY deletes the tab when that
     * output state is deleted.
     */
    val PtyOutputEntityAttr =
      requiredRef<PtyOutputStateEntity<*>>(
        "ptyOutputEntity",
        RefFlags.UNIQUE,
        RefFlags.CASCADE_DELETE_BY
      )

    /**
     * Optional, so a tab may have no owner. When one is set, deleting that user also deletes the
     * tab.
     */
    val OwnerAttr =
      optionalRef<UserEntity>(
        "owner",
        RefFlags.CASCADE_DELETE_BY
      )

    val TooltipTextAttr =
      requiredValue(
        "tooltipText",
        String.serializer()
      )

    /**
     * Unique index, so no two tabs can share a layout id, and a tab can be looked up by it.
     */
    val TerminalLayoutIdAttr = requiredValue(
      "terminalLayoutId",
      TerminalId.serializer(),
      Indexing.UNIQUE
    )

    val HasErrorAttr =
      requiredValue(
        "hasError",
        Boolean.serializer()
      )
  }
}
