/*
 * Stores one database entity per task modifier kind, holding the callbacks that modifier
 * registered. The companion declares the attributes, and the class reads them through property
 * delegates, so each property reflects the entity's current attribute value.
 */
package fleet.frontend.run.api.v2.internal

import androidx.compose.foundation.layout.RowScope
import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import fleet.protocol.run.v2.TaskModifierKind
import noria.model.ActionRegistrar

internal class TaskModifierRunnerEntity(override val eid: EID) : Entity {
  companion object : EntityType<TaskModifierRunnerEntity>(TaskModifierRunnerEntity::class,
                                                          ::TaskModifierRunnerEntity) {
    /**
     * Indexing.UNIQUE allows at most one entity per kind, so the kind acts as the lookup key for a
     * modifier's runner.
     */
    val kindAttr: Attributes<TaskModifierRunnerEntity>.Required<TaskModifierKind> =
      requiredValue("kind", TaskModifierKind.serializer(), Indexing.UNIQUE)
    /**
     * The callback attributes are declared transient, without a serializer, unlike kindAttr,
     * because they hold lambdas and renderer objects.
     */
    val gotoRunRendererAttr: Attributes<TaskModifierRunnerEntity>.Optional<(RowScope.(
      state: TaskModifiersToStateMap,
      computedResult: RunTasksResult<*>?
    ) -> Unit)> = optionalTransient("gotoRunRenderer")
    val gotoRunActionsRegistrarAttr: Attributes<TaskModifierRunnerEntity>.Optional<(ActionRegistrar.(
      state: TaskModifiersToStateMap,
      computedResult: RunTasksResult<*>?
    ) -> Unit)
       > = optionalTransient("gotoRunActionsRegistrar")

    val gutterModifierRendererAttr: Attributes<TaskModifierRunnerEntity>.Optional<GutterModifierRenderer> =
      optionalTransient("gutterModifierRenderer")
  }

  val kind: TaskModifierKind by kindAttr

  /**
   * Optional attributes appear as nullable properties; null means no such callback was registered
   * for this kind.
   */
  val gotoRunRenderer: (RowScope.(
    state: TaskModifiersToStateMap,
    computedResult: RunTasksResult<*>?
  ) -> Unit)? by gotoRunRendererAttr

  val gotoRunActionsRegistrar: (ActionRegistrar.(
    state: TaskModifiersToStateMap,
    computedResult: RunTasksResult<*>?
  ) -> Unit)? by gotoRunActionsRegistrarAttr

  val gutterRenderer: GutterModifierRenderer? by gutterModifierRendererAttr
}
