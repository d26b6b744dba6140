package fleet.frontend.run.api.terminal

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.util.logging.KLoggers
import kotlinx.serialization.builtins.serializer

/** Edits the command line and environment of a terminal before it starts. */
interface RunTerminalPreprocessor {
  suspend fun TerminalPreprocessorScope.preprocess()

  companion object {
    val logger = KLoggers.logger(RunTerminalPreprocessor::class)
  }
}

/** A registered preprocessor; they run by [order], lowest first, and one without an order counts as 0. */
data class RunTerminalPreprocessorEntity(override val eid: EID) : Entity {
  val preprocessor: RunTerminalPreprocessor by preprocessorAttr
  val order: Int? by orderAttr

  companion object : EntityType<RunTerminalPreprocessorEntity>(RunTerminalPreprocessorEntity::class, ::RunTerminalPreprocessorEntity) {
    val preprocessorAttr = requiredTransient<RunTerminalPreprocessor>("preprocessor")
    val orderAttr = optionalValue("order", Int.serializer())
  }
}
