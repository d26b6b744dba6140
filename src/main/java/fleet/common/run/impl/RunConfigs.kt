package fleet.common.run.impl

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import fleet.common.document.DocumentEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.DebugAvailability
import fleet.common.run.api.DocumentBasedRunConfigEntity
import fleet.common.run.api.ProvidedRunConfigEntity
import fleet.common.run.api.RunConfigEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.output.PtyOutputSubscriberEntity
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

/** A run.json document: the configurations it declares are read from it. */
data class RunConfigDocumentEntity(override val eid: EID) : Entity {
  val document: DocumentEntity by documentAttr

  companion object : EntityType<RunConfigDocumentEntity>(RunConfigDocumentEntity::class, ::RunConfigDocumentEntity) {
    val documentAttr = requiredRef<DocumentEntity>("document", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
  }
}

/** The configurations of one run.json document, under the document's [groupName]. */
data class DocumentBasedRunConfigGroupEntity(override val eid: EID) : Entity {
  val runDocument: RunConfigDocumentEntity by runDocumentAttr
  val groupName: String by groupNameAttr

  fun configs(): Set<DocumentBasedRunConfigEntity> = entities(DocumentBasedRunConfigEntity.groupEntityAttr, this)

  companion object : EntityType<DocumentBasedRunConfigGroupEntity>(DocumentBasedRunConfigGroupEntity::class, ::DocumentBasedRunConfigGroupEntity) {
    val runDocumentAttr = requiredRef<RunConfigDocumentEntity>("runDocument", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
    val groupNameAttr = requiredValue("groupName", String.serializer(), Indexing.INDEXED)
  }
}

/** A group of configurations a back end provided, shown under [groupName]. */
data class ProvidedRunConfigGroupEntity(override val eid: EID) : Entity {
  val groupName: String by groupNameAttr

  companion object : EntityType<ProvidedRunConfigGroupEntity>(ProvidedRunConfigGroupEntity::class, ::ProvidedRunConfigGroupEntity) {
    val groupNameAttr = requiredValue("groupName", String.serializer(), Indexing.INDEXED)
  }
}

/** Links a provided configuration to a document that shows it. */
data class ConfigurationComposition(override val eid: EID) : Entity {
  val owner: Entity by ownerAttr
  val runConfiguration: ProvidedRunConfigEntity by runConfigurationAttr

  companion object : EntityType<ConfigurationComposition>(ConfigurationComposition::class, ::ConfigurationComposition) {
    val ownerAttr = requiredRef<Entity>("owner", RefFlags.CASCADE_DELETE_BY)
    val runConfigurationAttr = requiredRef<ProvidedRunConfigEntity>("runConfiguration", RefFlags.CASCADE_DELETE_BY)
  }
}

/** What a configuration last ran: the task as it was run. */
@Serializable
data class RunSnapshot(val runTask: RunTask)

/** When a configuration last ran ([order], a time in ms) and what it ran. */
@Serializable
data class RecentRunConfig(val order: Long, val snapshot: RunSnapshot? = null)

/** Marks a configuration as recently run. */
data class RecentRunConfigLinkEntity(override val eid: EID) : Entity {
  val config: RunConfigEntity by configAttr
  val recent: RecentRunConfig by recentAttr

  companion object : EntityType<RecentRunConfigLinkEntity>(RecentRunConfigLinkEntity::class, ::RecentRunConfigLinkEntity) {
    val configAttr = requiredRef<RunConfigEntity>("config", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
    val recentAttr = requiredValue("recent", RecentRunConfig.serializer())
  }
}

fun RunConfigEntity.getRecentLink(): RecentRunConfigLinkEntity? = entity(RecentRunConfigLinkEntity.configAttr, this)

/** The id of the configuration [name] of a run.json document; equal for the shared and the local entities of it. */
fun configId(runConfigDocument: RunConfigDocumentEntity, name: String): String = "${runConfigDocument.document.uid}/$name"

fun configId(config: DocumentBasedRunConfigEntity): String = configId(config.groupEntity.runDocument, config.name)

/** No debugger comes with this run, so no task type can be debugged. */
fun TaskType.debugAvailability(projectRoot: SharedProjectRootEntity?): DebugAvailability = DebugAvailability.NotAvailable

/** Who may clear a pty output ([owner]) and when it was last cleared. */
data class PtyOwnerEntity(override val eid: EID) : Entity {
  val owner: fleet.common.user.UserEntity? by ownerAttr
  val clearTimestamp: Long? by clearTimestampAttr

  companion object : EntityType<PtyOwnerEntity>(PtyOwnerEntity::class, ::PtyOwnerEntity) {
    val ptyAttr = requiredRef<PtyOutputSubscriberEntity>("pty", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
    val ownerAttr = optionalRef<fleet.common.user.UserEntity>("owner", RefFlags.CASCADE_DELETE_BY)
    val clearTimestampAttr = optionalValue("clearTimestamp", Long.serializer())
  }
}

/** For the node of a sequential run (a run with dependencies): the node of the task that runs last. */
fun RunNodeEntity.skipSequentialRunNodeEntity(): RunNodeEntity? = children.lastOrNull()

/** Bold, italic, underline and inverse text, as bits of [bits]. */
@Serializable
@JvmInline
value class TextStyleOptions(val bits: Int) {
  val bold: Boolean get() = bits and BOLD != 0
  val italic: Boolean get() = bits and ITALIC != 0
  val underline: Boolean get() = bits and UNDERLINE != 0
  val inverse: Boolean get() = bits and INVERSE != 0

  companion object {
    const val BOLD = 1
    const val ITALIC = 2
    const val UNDERLINE = 4
    const val INVERSE = 8
  }
}
