// Stand-in for the host's utilities (fleet.util): ids, Either, and small helpers the plug-in calls.
package fleet.util

import kotlinx.coroutines.Job
import kotlinx.serialization.Serializable
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlin.reflect.KClass

/** A unique id. */
@Serializable
@JvmInline
value class UID(val id: String) {
  override fun toString(): String = id

  companion object {
    fun random(): UID = UID(java.util.UUID.randomUUID().toString())
    fun fromString(s: String): UID = UID(s)
  }
}

/** Either a value ([V]) or an error ([E]). */
@Serializable
sealed class Either<out V, out E> {
  @Serializable
  data class Value<out V>(val v: V) : Either<V, Nothing>()

  @Serializable
  data class Error<out E>(val e: E) : Either<Nothing, E>()

  val isError: Boolean get() = this is Error

  @Suppress("UNCHECKED_CAST")
  val value: V get() = (this as? Value<V>)?.v ?: throw IllegalStateException("Either holds an error: ${(this as Error<*>).e}")

  @Suppress("UNCHECKED_CAST")
  val error: E get() = (this as? Error<E>)?.e ?: throw IllegalStateException("Either holds a value: ${(this as Value<*>).v}")

  val valueOrNull: V? get() = (this as? Value<V>)?.v

  companion object {
    fun <V> value(v: V): Either<V, Nothing> = Value(v)
    fun <E> error(e: E): Either<Nothing, E> = Error(e)
  }
}

inline fun <V, E, R> Either<V, E>.map(f: (V) -> R): Either<R, E> = when (this) {
  is Either.Value -> Either.value(f(v))
  is Either.Error -> this
}

inline fun <V, E, R> Either<V, E>.flatMap(f: (V) -> Either<R, E>): Either<R, E> = when (this) {
  is Either.Value -> f(v)
  is Either.Error -> this
}

inline fun <V, E> Either<V, E>.getOrElse(f: (E) -> V): V = when (this) {
  is Either.Value -> v
  is Either.Error -> f(e)
}

inline fun <V, E> Either<V, E>.onValue(f: (V) -> Unit): Either<V, E> = also { if (it is Either.Value) f(it.v) }

inline fun <V, E> Either<V, E>.onError(f: (E) -> Unit): Either<V, E> = also { if (it is Either.Error) f(it.e) }

fun <V> V.value(): Either<V, Nothing> = Either.value(this)

fun <E> E.error(): Either<Nothing, E> = Either.error(this)

private val longValues = AtomicLong()

/** A new value each call. */
fun nextLongValue(): Long = longValues.incrementAndGet()

@JvmName("causeOfTypeIn")
fun <T : Throwable> causeOfType(e: Throwable, type: KClass<T>): T? =
  generateSequence(e) { it.cause }.firstOrNull { type.isInstance(it) }?.let { type.java.cast(it) }

fun <T : Throwable> Throwable.causeOfType(type: KClass<T>): T? = causeOfType(this, type)

inline fun <reified T : Throwable> causeOfType(e: Throwable): T? = causeOfType(e, T::class)

fun String.capitalizeLocaleAgnostic(): String = replaceFirstChar { it.titlecase(Locale.ROOT) }

/** The single element, null when there is none; throws when there are several. */
fun <T> Iterable<T>.singleOrNullOrThrow(): T? {
  val i = iterator()
  if (!i.hasNext()) return null
  val single = i.next()
  require(!i.hasNext()) { "More than one element" }
  return single
}

/** The only element matching [predicate], null when none does; throws when several do. */
fun <T> Iterable<T>.singleOrNullOrThrow(predicate: (T) -> Boolean): T? = filter(predicate).singleOrNullOrThrow()

/** Says whether a long computation should stop. */
fun interface CancellationToken {
  fun checkCancelled()
}

fun cancellationToken(job: Job): CancellationToken = CancellationToken {
  if (job.isCancelled) throw java.util.concurrent.CancellationException("cancelled")
}

typealias EnumSet<E> = java.util.EnumSet<E>

inline fun <reified E : Enum<E>> enumSetOf(vararg values: E): java.util.EnumSet<E> =
  java.util.EnumSet.noneOf(E::class.java).apply { addAll(values) }

/** The operating systems a host may run. */
enum class Os {
  Linux, MacOs, Windows;

  val isMac: Boolean get() = this == MacOs

  companion object {
    val current: Os
      get() = System.getProperty("os.name").lowercase().let {
        when {
          it.startsWith("windows") -> Windows
          it.startsWith("mac") -> MacOs
          else -> Linux
        }
      }
  }
}
