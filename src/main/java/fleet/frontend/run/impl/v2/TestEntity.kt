/*
 * Defines an entity type whose instances hold a set of references to other instances of the same
 * type, stored under the dependencies attribute.
 */
package fleet.frontend.run.impl.v2

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

class TestEntity(override val eid: Int) : Entity {
  companion object : EntityType<TestEntity>(TestEntity::class, ::TestEntity) {
    val depsAttr = manyRef<TestEntity>("dependencies")
  }

  val deps: Set<TestEntity> by depsAttr
}
