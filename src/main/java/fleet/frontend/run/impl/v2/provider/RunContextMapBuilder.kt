package fleet.frontend.run.impl.v2.provider

import fleet.common.run.api.v2.RunContextDomain
import fleet.frontend.run.api.v2.RunContextBuilder
import fleet.frontend.run.api.v2.RunContextKey
import fleet.util.openmap.SerializableOpenMap
import kotlin.jvm.internal.Ref
import noria.model.ActionContext

class RunContextMapBuilder(
  private val tmpResult: Ref.ObjectRef<SerializableOpenMap<RunContextDomain>>,
  private val actionContext: ActionContext,
) : RunContextBuilder {
  override fun <T> get(key: RunContextKey<T>): T {
    return when (key) {
      is RunContextKey.Static -> {
        tmpResult.element.get(key.key)
      }
      is RunContextKey.Derived -> {
        // Derived keys compute their value from this builder, so they can read static entries put
        // earlier.
        key.getValue(this, actionContext)
      }
    } as T
  }

  override fun <T : Any> put(key: RunContextKey.Static<T>, value: T) {
    // Copies the map, adds the entry and swaps the reference, so later get calls through this
    // builder see the new value.
    tmpResult.element = tmpResult.element.mut().also { it[key.key] = value }.build()
  }
}
