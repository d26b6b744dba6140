// Stand-in for the host's frontend user (fleet.frontend.user): the user of this frontend, created
// when the session boots.
package fleet.frontend.user

import fleet.common.currentWorkspace
import fleet.common.user.UserEntity

fun currentUser(): UserEntity = UserEntity.all().firstOrNull() ?: error("No user: the session has not booted")

/** Whether this frontend's user hosts the workspace (the others join it). */
fun currentUserIsHost(): Boolean = currentWorkspace()?.owner == currentUser()
