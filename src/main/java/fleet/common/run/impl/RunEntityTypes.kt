/*
 * Gathers entity types declared across the run api and this module's build, terminal, test and v2
 * packages into the one list that this EntityTypeProvider exposes.
 */
package fleet.common.run.impl

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.EntityTypeProvider
import fleet.common.run.api.DocumentBasedRunConfigEntity
import fleet.common.run.api.ProvidedRunConfigEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunTaskConfigEntity
import fleet.common.run.api.RunTaskRequestEntity
import fleet.common.run.api.SharedRunNodeIdentity
import fleet.common.run.api.output.ProgressOutputEntity
import fleet.common.run.api.test.TestNodeEntity
import fleet.common.run.api.v2.LaunchEntity
import fleet.common.run.api.v2.LaunchStepEntity
import fleet.common.run.api.v2.internal.PtyOutputStateEntity
import fleet.common.run.impl.build.BuildProgressEntity
import fleet.common.run.impl.terminal.TerminalMetaEntity
import fleet.common.run.impl.test.FailedTestNodeRerunEntity
import fleet.common.run.impl.test.RerunTestNodeContextEntity
import fleet.common.run.impl.v2.InterceptedTaskEntity
import fleet.common.run.impl.v2.NoParallelRunEntity
import fleet.common.run.impl.v2.RecentTaskEntity

/** The entity types of the run model, for the plug-in's start to register. */
object RunModelEntityTypeProvider : EntityTypeProvider {
  /**
   * Each entry is an entity class's companion object, which serves as that class's EntityType. A
   * new entity type of the run model must be added to this list to be among the types this
   * provider exposes.
   */
  override val entityTypes: List<EntityType<*>> = listOf(
    RunConfigDocumentEntity, DocumentBasedRunConfigGroupEntity, DocumentBasedRunConfigEntity, ProvidedRunConfigGroupEntity,
    ProvidedRunConfigEntity, RunTaskConfigEntity, ConfigurationComposition, RecentRunConfigLinkEntity, RunTaskRequestEntity,
    RunNodeEntity, SharedRunNodeIdentity, ProgressOutputEntity, TestNodeEntity, RerunTestNodeContextEntity,
    FailedTestNodeRerunEntity, BuildProgressEntity, PtyOwnerEntity, ConfigurationsDetectionNotificationEnabler,
    LaunchEntity, LaunchStepEntity, PtyOutputStateEntity, TerminalMetaEntity, RecentTaskEntity, InterceptedTaskEntity,
    NoParallelRunEntity,
  )
}
