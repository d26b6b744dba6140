/*
 * Builds the run context a task receives, inside a reactive query. A RunContextMapBuilder reads
 * and writes static keys through a shared reference to an immutable map, and computes derived keys
 * from the action context. runContextQuery seeds that reference with the given context, runs the
 * caller's builder block, then writes in the value of each derived requirement key, and yields the
 * final map.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.common.run.api.v2.RunContextDomain
import fleet.frontend.run.api.v2.RunContextBuilder
import fleet.frontend.run.api.v2.RunContextKey
import fleet.util.openmap.SerializableOpenMap
import kotlin.jvm.internal.Ref
import noria.model.ActionContext
import fleet.kernel.rete.Query
import fleet.kernel.rete.query

class RunContextMapBuilder(
  private val result: Ref.ObjectRef<SerializableOpenMap<RunContextDomain>>,
  private val actionContext: ActionContext,
) : RunContextBuilder {
  override fun <T : Any> get(key: RunContextKey<T>): T? {
    return when (key) {
      is RunContextKey.Static -> {
        result.element.get(key.key)
      }
      is RunContextKey.Derived -> {
        with(key) { getValue(actionContext) }
      }
    } as T?
  }

  override fun <T> put(key: RunContextKey.Static<T>, value: T) {
    result.element = result.element.mut().also { it[key.key] = value }.build()
  }
}

/**
 * The run context a task gets from the action context: [runContext], what [contextBuilder] puts in
 * it, and the values of the derived requirement keys; follows what the keys read.
 */
internal fun runContextQuery(
  allRequirementKeys: Set<RunContextKey<*>>,
  contextBuilder: RunContextBuilder.() -> Unit,
  actionContext: ActionContext,
  runContext: SerializableOpenMap<RunContextDomain>,
): Query<SerializableOpenMap<RunContextDomain>> = query {
  val result = Ref.ObjectRef<SerializableOpenMap<RunContextDomain>>().apply { element = runContext }
  val builder = RunContextMapBuilder(result, actionContext)
  // The block runs before the derived keys are written, so a derived value replaces anything the
  // block put under the same key.
  builder.contextBuilder()
  for (key in allRequirementKeys) {
    if (key is RunContextKey.Derived<*>) {
      // A derived key whose value comes back null adds no entry.
      @Suppress("UNCHECKED_CAST")
      builder.get(key as RunContextKey<Any>)?.let { value ->
        result.element = result.element.mut().also { it[key.key] = value }.build()
      }
    }
  }
  result.element
}
