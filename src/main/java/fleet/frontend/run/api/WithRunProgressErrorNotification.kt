/*
 * Deletes the run progress entity and returns a new error notification built from the IO error's
 * text and a "Can't run" message with the given title.
 */
package fleet.frontend.run.api

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.IOError
import fleet.frontend.notifications.NotificationEntity
import fleet.frontend.notifications.createErrorNotification

class WithRunProgressErrorNotification(
  private val progressEntity: RunProgressEntity,
  private val ioError: IOError,
  private val title: String,
) : (ChangeScope) -> NotificationEntity by { change ->
  change.delete(progressEntity)
  change.createErrorNotification(ioError.toString(), "Can't run $title")
}
