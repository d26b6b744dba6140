/*
 * Finds or creates the run configuration for a document position and publishes it into Compose
 * state, so a gutter button can react once loading finishes.
 */
package fleet.frontend.run.api.view

import androidx.compose.runtime.MutableState
import fleet.common.document.DocumentEntity
import fleet.common.document.SourcePosition
import fleet.common.run.api.RunConfigEntity
import fleet.frontend.run.api.getOrCreateConfigurationForDocument
import fleet.kernel.withEntities
import fleet.protocol.run.TaskDescriptor

internal suspend fun loadRunConfigWithEntities(
    document: DocumentEntity,
    offset: Long,
    taskDescriptor: TaskDescriptor,
    runConfigEntityState: MutableState<RunConfigEntity?>
) {
    withEntities(document) {
        val runConfig: RunConfigEntity? =
            getOrCreateConfigurationForDocument(
                taskDescriptor = taskDescriptor,
                document = document,
                sourcePosition = SourcePosition(
                    sourceDocument = document,
                    offset = offset
                )
            )
        // A null result is stored as well, which clears any configuration loaded before, and
        // writing the state makes its readers recompose.
        runConfigEntityState.value = runConfig
    }
}
