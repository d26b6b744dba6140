package fleet.common.run.api.test

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.output.PtyOutputSubscriberEntity
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

/** The state of a test; [terminal] once it will not change any more. */
@Serializable
enum class TestingState(val terminal: Boolean) {
  NotStarted(false), Running(false), Passed(true), Failed(true), Ignored(true), Error(true);
}

/** A test (or suite) reported by a run; its output is the part of the run's output it produced. */
data class TestNodeEntity(override val eid: EID) : PtyOutputSubscriberEntity {
  val name: String by nameAttr
  val status: TestingState by statusAttr
  val parent: TestNodeEntity? by parentAttr

  companion object : EntityType<TestNodeEntity>(TestNodeEntity::class, ::TestNodeEntity) {
    val nameAttr = requiredValue("name", String.serializer())
    val statusAttr = requiredValue("status", TestingState.serializer())
    val parentAttr = optionalRef<TestNodeEntity>("parent", RefFlags.CASCADE_DELETE_BY)
    /** The run node whose run reported the test. */
    val producedByAttr = requiredRef<RunNodeEntity>("producedBy", RefFlags.CASCADE_DELETE_BY)
  }
}

/** A top-level test node (no parent). */
fun isRoot(node: TestNodeEntity): Boolean = node.parent == null

/** The top-level test nodes the run of this node reported. */
val RunNodeEntity.testTrees: Set<TestNodeEntity>
  get() = entities(TestNodeEntity.producedByAttr, this).filterTo(LinkedHashSet()) { isRoot(it) }
