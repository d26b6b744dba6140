/*
 * Registers the shared view request entity and runs a worker that opens each request's view in the
 * last focused window. It decodes the request's stored JSON location with that view type's
 * serializer. An opened view and its request are then linked so each deletes the other.
 */
package fleet.frontend.run.impl.v2.view

import fleet.common.run.impl.v2.SharedViewRequest
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.navigation.ViewTypeEntity
import fleet.frontend.navigation.navigate
import fleet.kernel.change
import fleet.kernel.cascadeDelete
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.navigation.common.api.ViewTypeId

import kotlinx.coroutines.job
import kotlinx.serialization.json.Json

fun ContributionScope.sharedViewWorker() {
  register(SharedViewRequest)
  worker("shared view") {
    each(SharedViewRequest).launchOnEach { request ->
      @Suppress("UNCHECKED_CAST")
      val id = request.id as ViewTypeId<Any?>
      val viewType = ViewTypeEntity.byId(id)
      // Throws when the id has no registered view type or descriptor serializer.
      val serializer = viewType?.desc?.serializer!!
      val location = Json.decodeFromJsonElement(serializer, request.location)
      // A null result ends this request's coroutine without linking anything.
      val viewEntity = id.navigate(
        location,
        ShowOpts(window = lastFocusedWindow()),
        coroutineContext.job
      ) ?: return@launchOnEach
      // Tie the request and the opened view together so removing either removes the other.
      change {
        cascadeDelete(request, viewEntity)
        cascadeDelete(viewEntity, request)
      }
    }
  }
}
