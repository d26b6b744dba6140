package fleet.frontend.run.impl.v2.provider

import fleet.frontend.run.api.v2.RunContextBuilder

/**
 * Binds value to contextBuilder so it fits where a one-argument builder action is expected.
 */
class ContextBuilderAction(private val contextBuilder: (RunContextBuilder, Any) -> Unit, private val value: Any) : (RunContextBuilder) -> Unit {
  override fun invoke(builder: RunContextBuilder) {
    contextBuilder(builder, value)
  }
}
