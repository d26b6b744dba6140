/*
 * Builds the error notification for a failed current-file run: editorRunConfigChange wraps an
 * editor in NoRunConfigNotification, whose invoke creates the notification inside the given
 * ChangeScope.
 */
package fleet.frontend.run.impl.v2

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.document.EditorEntity
import fleet.common.document.isScratch
import fleet.frontend.notifications.NotificationEntity
import fleet.frontend.notifications.createErrorNotification

internal class NoRunConfigNotification(private val editor: EditorEntity) : (ChangeScope) -> NotificationEntity {
    override fun invoke(change: ChangeScope): NotificationEntity {
        // A scratch document gets the temporary-file message; every other document gets the
        // missing-configuration message.
        return if (editor.document.isScratch()) {
            change.createErrorNotification("Failed to run current file because it is temporary.")
        } else {
            change.createErrorNotification("Failed to run current file because no suitable configuration was found.")
        }
    }
}

/** The change that tells the user the file of [editor] can't be run. */
internal fun editorRunConfigChange(editor: EditorEntity): (ChangeScope) -> NotificationEntity = NoRunConfigNotification(editor)
