package fleet.common.run.impl.test

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.get
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunTaskRequestEntity
import fleet.common.run.api.test.TestNodeEntity

/** The run node that reported the test. */
val TestNodeEntity.producedBy: RunNodeEntity get() = this[TestNodeEntity.producedByAttr]

/** A rerun of some tests of an earlier run (originalRunNodeEntityAttr) made through [runTaskRequestEntity]. */
data class RerunTestNodeContextEntity(override val eid: EID) : Entity {
  val originalTestNodeEntities: Set<TestNodeEntity> by originalTestNodeEntitiesAttr
  val runTaskRequestEntity: RunTaskRequestEntity by runTaskRequestEntityAttr

  companion object : EntityType<RerunTestNodeContextEntity>(RerunTestNodeContextEntity::class, ::RerunTestNodeContextEntity) {
    val originalRunNodeEntityAttr = requiredRef<RunNodeEntity>("originalRunNodeEntity", RefFlags.CASCADE_DELETE_BY)
    val originalTestNodeEntitiesAttr = manyRef<TestNodeEntity>("originalTestNodeEntities")
    val runTaskRequestEntityAttr = requiredRef<RunTaskRequestEntity>("runTaskRequestEntity", RefFlags.CASCADE_DELETE_BY)
  }
}

/** Links a test that failed (originalNodeAttr) to the run node of its failed rerun. */
data class FailedTestNodeRerunEntity(override val eid: EID) : Entity {
  val failedRunNodeEntity: RunNodeEntity by failedRunNodeEntityAttr

  companion object : EntityType<FailedTestNodeRerunEntity>(FailedTestNodeRerunEntity::class, ::FailedTestNodeRerunEntity) {
    val originalNodeAttr = requiredRef<TestNodeEntity>("originalNode", RefFlags.CASCADE_DELETE_BY)
    val failedRunNodeEntityAttr = requiredRef<RunNodeEntity>("failedRunNodeEntity", RefFlags.CASCADE_DELETE_BY)
  }
}
