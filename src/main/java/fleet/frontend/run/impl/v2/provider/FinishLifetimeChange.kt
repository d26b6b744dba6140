/*
 * Marks a provider lifetime FINISHED in one database change; serveSubscription applies it after
 * the subscription's update flow completes.
 */
package fleet.frontend.run.impl.v2.provider

import com.jetbrains.rhizomedb.ChangeScope

internal class FinishLifetimeChange(private val lifetime: SingleTaskProviderLifetimeEntity) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    changeScope.set(lifetime, SingleTaskProviderLifetimeEntity.lifetimeStatusAttr, LifetimeStatus.FINISHED)
  }
}
