/*
 * Looks up the run config for the triple's document only; the timestamp and terminal flag are
 * ignored, and a null triple gives null.
 */
package fleet.frontend.run.impl

import fleet.common.document.DocumentEntity
import fleet.common.run.api.RunConfigEntity

private suspend fun currentFileRunConfigOrNull(currentFile: Triple<DocumentEntity, Long, Boolean>?): RunConfigEntity? = currentFile?.let { currentFileRunConfig(it.first) }
