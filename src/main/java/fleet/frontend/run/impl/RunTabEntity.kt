/*
 * Defines a rhizomedb entity type whose instances hold only an eid and read a required reference
 * to a SharedRunNodeIdentity through the companion's attribute.
 */
package fleet.frontend.run.impl

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags

import fleet.common.run.api.SharedRunNodeIdentity

data class RunTabEntity(override val eid: Int) : Entity {
    val runNodeIdentity by RunNodeIdentityAttr

    companion object : EntityType<RunTabEntity>(RunTabEntity::class, ::RunTabEntity) {
        /**
         * Both cascade flags are set here, while the reference in BuildOutputTabEntity sets only
         * CASCADE_DELETE_BY.
         */
        val RunNodeIdentityAttr: Required<SharedRunNodeIdentity> =
            requiredRef("runNodeIdentity", RefFlags.CASCADE_DELETE, RefFlags.CASCADE_DELETE_BY)
    }
}
