package fleet.frontend.run.impl.v2.provider

import com.jetbrains.rhizomedb.ChangeScope

/**
 * Removes the given session entity within a single database change.
 */
internal class DeleteSessionChange(private val session: TaskProviderSessionEntity) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    changeScope.delete(session)
  }
}

/** What a session's end changes: the session goes, and its lifetimes lose a user. */
internal fun ChangeScope.invalidationChange(session: TaskProviderSessionEntity) {
  DeleteSessionChange(session)(this)
}
