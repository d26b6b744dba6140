/*
 * Orders document-based run config groups by how many path components their document file has, so
 * groups for shallower files sort first. A group whose file cannot be resolved counts as zero.
 */
package fleet.frontend.run.impl

import fleet.common.document.getDocumentFileEntity
import fleet.common.run.impl.DocumentBasedRunConfigGroupEntity

class DocumentGroupSizeComparator<T> : Comparator<T> {
  override fun compare(a: T, b: T): Int = compareValues(
    getDocumentFileEntity((a as DocumentBasedRunConfigGroupEntity).runDocument.document)?.fileAddress?.path?.components?.size ?: 0,
    getDocumentFileEntity((b as DocumentBasedRunConfigGroupEntity).runDocument.document)?.fileAddress?.path?.components?.size ?: 0,
  )
}
