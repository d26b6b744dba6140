/*
 * Empty singleton for the run DSL, passed first into provider lambdas.
 */
package fleet.frontend.run.api.v2

@RunDsl
object NoReceiverContext
