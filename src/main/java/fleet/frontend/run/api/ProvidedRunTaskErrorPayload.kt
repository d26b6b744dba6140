/*
 * Builds, in a shared change scope, an error-level backend notification saying the run
 * configuration could not start after a smart mode timeout.
 */
package fleet.frontend.run.api

import fleet.api.BackendNotificationType
import fleet.kernel.SharedChangeScope
import fleet.plugins.smartMode.common.api.SharedBackendNotificationPayload

internal object ProvidedRunTaskErrorPayload :
  (SharedChangeScope) -> SharedBackendNotificationPayload by ({
  it.SharedBackendNotificationPayload(
    BackendNotificationType.ERROR,
    "Cannot start run configuration",
    "Smart mode timeout: check and terminate any unnecessary background processes.",
  )
})
