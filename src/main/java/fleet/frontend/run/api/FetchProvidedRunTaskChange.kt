/*
 * Within a change, produces the provided-run-task error payload by running
 * ProvidedRunTaskErrorPayload in the shared scope.
 */
package fleet.frontend.run.api

import com.jetbrains.rhizomedb.ChangeScope
import fleet.kernel.shared
import fleet.plugins.smartMode.common.api.SharedBackendNotificationPayload

internal class FetchProvidedRunTaskChange : (ChangeScope) -> SharedBackendNotificationPayload by { change ->
  change.shared(ProvidedRunTaskErrorPayload)
}
