package fleet.frontend.run.impl

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.language.json.parser.isWhiteSpace

/**
 * Same whitespace-only test as WhiteSpaceAfterConfigEntry; keep both in step.
 */
object WhiteSpaceBeforeConfigEntry : (SyntaxNode) -> Boolean {
  override fun invoke(node: SyntaxNode): Boolean = node.isWhiteSpace
}
