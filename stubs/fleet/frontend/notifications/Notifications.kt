// Stand-in for the host's notifications (fleet.frontend.notifications): a notification is an entity
// (title, text, buttons) that the example host prints; pressing a button runs it.
package fleet.frontend.notifications

import com.jetbrains.rhizomedb.*
import kotlinx.serialization.builtins.serializer

const val errorsCategory = "errors"

enum class NotificationIcon { error }

class NotificationButtonPrimary(val text: String, val onClick: () -> Unit)

data class NotificationEntity(override val eid: EID) : Entity {
  val title: String? by titleAttr
  val text: String by textAttr
  val buttons: List<NotificationButtonPrimary> by buttonsAttr

  companion object : EntityType<NotificationEntity>(NotificationEntity::class, ::NotificationEntity) {
    val titleAttr = optionalValue("title", String.serializer())
    val textAttr = requiredValue("text", String.serializer())
    val buttonsAttr = requiredTransient<List<NotificationButtonPrimary>>("buttons")
  }
}

fun ChangeScope.showNotification(category: String, title: String?, icon: NotificationIcon?, body: String,
                                 button: NotificationButtonPrimary? = null): NotificationEntity =
  new(NotificationEntity) {
    set(NotificationEntity.titleAttr, title)
    set(NotificationEntity.textAttr, body)
    set(NotificationEntity.buttonsAttr, listOfNotNull(button))
  }

fun ChangeScope.createErrorNotification(text: String, title: String? = null): NotificationEntity =
  showNotification(errorsCategory, title, NotificationIcon.error, text)

/** Runs the button named [text] (the first button when null), then closes the notification. */
fun NotificationEntity.press(text: String?) {
  val button = buttons.firstOrNull { text == null || it.text == text } ?: error("No button '$text' on notification '${this.text}'")
  button.onClick()
  changeStore { delete() }
}
