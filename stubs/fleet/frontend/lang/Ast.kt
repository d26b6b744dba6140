// Stand-in for the host's language support (fleet.frontend.lang): the syntax trees of a document,
// parsed from its current text as JSON.
package fleet.frontend.lang

import andel.text.charSequence
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.common.document.DocumentEntity
import fleet.language.json.parser.parseJson

class SyntaxTree(private val root: SyntaxNode) {
  fun root(): SyntaxNode? = root
}

class ASTContainer(private val text: () -> CharSequence) {
  /** The tree of the text as it is now. */
  fun getActualAst(): SyntaxTree? = SyntaxTree(parseJson(text()))
}

fun DocumentEntity.getAsts(): List<ASTContainer>? = listOf(ASTContainer { text.view().charSequence() })

/** A document has one tree, which covers every offset. */
fun DocumentEntity.astAtOffset(offset: Long): ASTContainer? = getAsts()?.firstOrNull()
