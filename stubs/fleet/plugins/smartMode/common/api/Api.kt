// Stand-in for the host's smart mode API (fleet.plugins.smartMode.common.api): a notification the
// back end raises, shared with the frontends.
package fleet.plugins.smartMode.common.api

import com.jetbrains.rhizomedb.*
import fleet.api.BackendNotificationType
import fleet.kernel.SharedChangeScope
import kotlinx.serialization.builtins.serializer

data class SharedBackendNotificationPayload(override val eid: EID) : Entity {
  companion object : EntityType<SharedBackendNotificationPayload>(SharedBackendNotificationPayload::class, ::SharedBackendNotificationPayload) {
    val typeAttr = requiredTransient<BackendNotificationType>("type")
    val titleAttr = requiredValue("title", String.serializer())
    val textAttr = requiredValue("text", String.serializer())
  }
}

fun SharedChangeScope.SharedBackendNotificationPayload(type: BackendNotificationType, title: String, text: String): SharedBackendNotificationPayload =
  new(SharedBackendNotificationPayload) {
    set(SharedBackendNotificationPayload.typeAttr, type)
    set(SharedBackendNotificationPayload.titleAttr, title)
    set(SharedBackendNotificationPayload.textAttr, text)
  }
