/*
 * Declares a DSL marker annotation that restricts implicit outer receivers.
 */
package fleet.frontend.run.api.v2

@DslMarker
annotation class RunDsl
