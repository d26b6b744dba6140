/*
 * A change function that deletes the lifetime entity within the given change, but only once no
 * session entity still references it through lifetimesAttr.
 */
package fleet.frontend.run.impl.v2.provider

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities

private class LifetimeCleanup(private val lifetime: SingleTaskProviderLifetimeEntity) : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    val remaining = entities(TaskProviderSessionEntity.lifetimesAttr, lifetime)
    if (remaining.isEmpty()) {
      change.delete(lifetime)
    }
  }
}
