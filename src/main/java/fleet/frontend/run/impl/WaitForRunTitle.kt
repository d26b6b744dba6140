/*
 * Suspends until waitFor sees the document's current text contain the given run task's title.
 */
package fleet.frontend.run.impl

import andel.text.charSequence
import fleet.common.document.DocumentEntity
import fleet.kernel.waitFor
import fleet.protocol.run.RunTask

suspend fun waitForRunTitle(document: DocumentEntity, uniqueRunTask: RunTask) {
  waitFor { document.text.view().charSequence().contains(uniqueRunTask.title) }
}
