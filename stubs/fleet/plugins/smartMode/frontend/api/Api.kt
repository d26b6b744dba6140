// Stand-in for the host's smart mode problem actions (fleet.plugins.smartMode.frontend.api): actions
// offered on a smart mode problem, where they are shown, and in what order; a raised problem shows
// as a notification with a button per action.
package fleet.plugins.smartMode.frontend.api

import com.jetbrains.rhizomedb.*
import fleet.kernel.plugins.ContributionScope
import fleet.plugins.smartMode.common.impl.SmartModeProblem
import kotlinx.serialization.builtins.serializer
import noria.model.ActionId
import fleet.frontend.notifications.NotificationButtonPrimary
import fleet.frontend.notifications.NotificationEntity

enum class Availability { Both, SmartModePopup }

class SmartModeProblemAction(id: ActionId, title: String, val perform: (SmartModeProblem) -> Unit)

fun ContributionScope.registerSmartModeProblemAction(id: ActionId, title: String, perform: (SmartModeProblem) -> Unit): SmartModeProblemAction =
  SmartModeProblemAction(id, title, perform).also { contribute(it) }

data class SmartModeProblemActionEntity(override val eid: EID) : Entity {
  companion object : EntityType<SmartModeProblemActionEntity>(SmartModeProblemActionEntity::class, ::SmartModeProblemActionEntity) {
    val availabilityAttr = requiredTransient<Availability>("availability")
    val orderAttr = requiredValue("order", Int.serializer())
    val titleAttr = requiredValue("title", String.serializer())
    val extendedTitleAttr = optionalValue("extendedTitle", String.serializer())
    val smartModeProblemIdAttr = requiredValue("smartModeProblemId", String.serializer(), Indexing.INDEXED)
    val actionAttr = requiredTransient<SmartModeProblemAction>("action")
  }
}

/** Shows [problem] as a notification with [text] and a button for each action registered for its kind, in their order. */
fun ChangeScope.raiseSmartModeProblem(problem: SmartModeProblem, text: String): NotificationEntity = new(NotificationEntity) {
  val actions = entities(SmartModeProblemActionEntity.smartModeProblemIdAttr, problem.id).sortedBy { it[SmartModeProblemActionEntity.orderAttr] }
  set(NotificationEntity.textAttr, text)
  set(NotificationEntity.buttonsAttr, actions.map { a ->
    NotificationButtonPrimary(a[SmartModeProblemActionEntity.titleAttr]) { a[SmartModeProblemActionEntity.actionAttr].perform(problem) }
  })
}
