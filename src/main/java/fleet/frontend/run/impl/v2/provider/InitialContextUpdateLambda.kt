/*
 * Binds a value to a context-builder extension, yielding a parameterless builder lambda.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.frontend.run.api.v2.RunContextBuilder

internal fun <T> initialContextUpdateLambda(contextBuilder: RunContextBuilder.(T) -> Unit, t: T): RunContextBuilder.() -> Unit = { contextBuilder(t) }
