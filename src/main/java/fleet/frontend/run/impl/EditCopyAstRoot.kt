/*
 * Each call returns the given document's first AST container, or null when it has none.
 */
package fleet.frontend.run.impl

import fleet.common.document.DocumentEntity
import fleet.frontend.lang.ASTContainer
import fleet.frontend.lang.getAsts

class EditCopyAstRoot(private val document: DocumentEntity) : () -> ASTContainer? {
  override fun invoke(): ASTContainer? = document.getAsts()?.firstOrNull()
}
