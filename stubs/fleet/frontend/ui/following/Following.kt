// Stand-in for the host's following of views (fleet.frontend.ui.following): the stand-in host has one
// user, so no view is followed and nobody follows one.
package fleet.frontend.ui.following

import kotlinx.serialization.KSerializer
import noria.NoriaContext

open class FollowingKey<T>(name: String) {
  companion object {
    fun root(id: String): FollowingKey<Unit> = FollowingKey("root/$id")
  }
}

open class TreeFollowingKey<T>(name: String) : FollowingKey<T>(name)

/** [follow] would get what the followed user shares under [key]. */
fun <T> onFollowing(key: FollowingKey<T>, kserializer: KSerializer<T>, follow: NoriaContext.(T) -> Unit) {}

/** [compute] would give what this view shares under [key] with its followers. */
fun <T> onFollowed(key: FollowingKey<T>, kserializer: KSerializer<T>, compute: NoriaContext.() -> T) {}

fun withFollowingRoot(key: FollowingKey<*>, body: NoriaContext.() -> Unit) = body(NoriaContext.current())
