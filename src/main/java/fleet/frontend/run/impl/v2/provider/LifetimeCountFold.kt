/*
 * Folds tokens into a running count, adding one per added token and subtracting one per removed
 * token, so two additions and one removal give 1.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.kernel.rete.Token

private object LifetimeCountFold : (Int, Token<TaskProviderSessionEntity>) -> Int {
  override fun invoke(acc: Int, token: Token<TaskProviderSessionEntity>): Int =
    acc + if (token.added) 1 else -1
}
