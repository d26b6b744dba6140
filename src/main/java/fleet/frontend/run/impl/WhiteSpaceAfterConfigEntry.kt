/*
 * Predicate that accepts a syntax node only when the JSON parser marks it as whitespace.
 */
package fleet.frontend.run.impl

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.language.json.parser.isWhiteSpace

object WhiteSpaceAfterConfigEntry : (SyntaxNode) -> Boolean {
  override fun invoke(node: SyntaxNode): Boolean = node.isWhiteSpace
}
