// Stand-in for the host's close interceptors (fleet.frontend.ui): before a workspace closes or the
// application quits, each interceptor may ask the user, in order; a Cancel stops the close.
package fleet.frontend.ui

import com.jetbrains.rhizomedb.*
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import kotlinx.serialization.builtins.serializer
import noria.ui.components.AlertDialogActionType
import noria.ui.components.AlertDialogResult

abstract class DialogCloseInterceptor<C>(pluginScope: PluginScope) {
  class ShouldOpenCheckResult<C>(val shouldOpenDialog: Boolean, val context: C)

  abstract fun shouldOpenDialog(): ShouldOpenCheckResult<C>

  abstract suspend fun showDialog(context: C): AlertDialogResult

  abstract suspend fun onConfirmBeforeClose()

  /** Asks if it needs to; true when the close may go on. */
  suspend fun intercept(): Boolean {
    val check = shouldOpenDialog()
    if (!check.shouldOpenDialog) return true
    if (showDialog(check.context).type != AlertDialogActionType.Confirm) return false
    onConfirmBeforeClose()
    return true
  }
}

data class CloseInterceptorEntity(override val eid: EID) : Entity {
  val order: Int by orderAttr
  val interceptor: DialogCloseInterceptor<*> by interceptorAttr

  companion object : EntityType<CloseInterceptorEntity>(CloseInterceptorEntity::class, ::CloseInterceptorEntity) {
    val kindAttr = requiredValue("kind", String.serializer(), Indexing.INDEXED)
    val orderAttr = requiredValue("order", Int.serializer())
    val interceptorAttr = requiredTransient<DialogCloseInterceptor<*>>("interceptor")
  }
}

private fun ContributionScope.closeInterceptor(kind: String, order: Int, interceptor: DialogCloseInterceptor<*>) {
  contribute(interceptor, new(CloseInterceptorEntity) {
    set(CloseInterceptorEntity.kindAttr, kind)
    set(CloseInterceptorEntity.orderAttr, order)
    set(CloseInterceptorEntity.interceptorAttr, interceptor)
  })
}

fun ContributionScope.closeWorkspaceInterceptor(order: Int, interceptor: DialogCloseInterceptor<*>) = closeInterceptor("workspace", order, interceptor)

fun ContributionScope.closeApplicationInterceptor(order: Int, interceptor: DialogCloseInterceptor<*>) = closeInterceptor("application", order, interceptor)

/** Runs the interceptors of closing the "workspace" or quitting the "application"; false when one cancels. */
suspend fun interceptClose(kind: String): Boolean =
  entities(CloseInterceptorEntity.kindAttr, kind).sortedBy { it.order }.all { it.interceptor.intercept() }
