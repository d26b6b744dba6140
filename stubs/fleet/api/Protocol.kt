// Stand-in for the host's protocol types (fleet.api): documents and places in them, users,
// results and errors of remote calls, back-end progresses and notifications.
package fleet.api

import fleet.util.UID
import kotlinx.serialization.Serializable

/** A place in a file: the whole [file], or an offset in it. */
@Serializable
sealed interface LocationInFile {
  val file: FileDescriptor
}

@Serializable
sealed interface FileDescriptor : LocationInFile {
  override val file: FileDescriptor get() = this

  /** An open document, by its id. */
  @Serializable
  data class Document(val uid: UID) : FileDescriptor
}

/** An offset in a file. */
@Serializable
data class SourcePosition(val sourceDocument: FileDescriptor, val offset: Long) : LocationInFile {
  override val file: FileDescriptor get() = sourceDocument
}

@Serializable
@JvmInline
value class UserId(val id: String)

@Serializable
data class IOError(val message: String)

/** The result of a remote call: a value or an error. */
sealed class RpcResult<out T, out E> {
  data class Ok<out T>(val value: T) : RpcResult<T, Nothing>()
  data class Err<out E>(val error: E) : RpcResult<Nothing, E>()

  fun getOrNull(): T? = (this as? Ok)?.value
}

enum class BackendNotificationType { ERROR }

@Serializable
@JvmInline
value class BuildProgressId(val id: String)

/** A long job of a back end (an import, a build); [done] once it has ended. */
@Serializable
data class BackendProgress(val id: BuildProgressId, val title: String, val done: Boolean = false)

val BackendProgress.isTerminal: Boolean get() = done
