/*
 * Defines an entity type whose instances carry only an eid and a required reference to a
 * BuildProgressEntity, and BuildOutputTabEntityEntityTypeProvider lists this type.
 */
package fleet.frontend.run.impl.build

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags

import fleet.common.run.impl.build.BuildProgressEntity

data class BuildOutputTabEntity(override val eid: Int) : Entity {
    val buildProgressEntity by BuildProgressEntityAttr

    companion object : EntityType<BuildOutputTabEntity>(BuildOutputTabEntity::class, ::BuildOutputTabEntity) {
        /**
         * Only CASCADE_DELETE_BY is set here, while the reference in RunTabEntity also sets
         * CASCADE_DELETE.
         */
        val BuildProgressEntityAttr: Required<BuildProgressEntity> =
            requiredRef("buildProgressEntity", RefFlags.CASCADE_DELETE_BY)
    }
}
