// Stand-in for the host's reactive queries (fleet.kernel.rete): a query is a function of the entity
// store giving a list of values; after every change of the store each live query is read again and
// what appeared or went away since the last reading is passed on as matches and tokens.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import kotlin.concurrent.withLock

/** A function of the store giving a list of values. */
fun interface Query<out T> {
  fun produce(): List<T>
}

/** One value of a query while the query gives it; [validity] completes when it goes away. */
class Match<out T>(val value: T, private val query: Query<T>? = null) {
  val validity: CompletableJob = Job()

  /** Whether the value went away, though the query may not have read the store again yet. */
  internal fun wentAway(): Boolean = validity.isCompleted || query != null && value !in query.read()

  override fun toString(): String = "Match($value)"
}

/** A value that appeared ([added]) or went away. */
class Token<out T>(val added: Boolean, val match: Match<T>) {
  val value: T get() = match.value
}

/** What appeared and what went away with one change of the store. */
class TokenSet<out T>(val asserted: Set<Match<T>>, val retracted: Set<Match<T>>)

fun <T> query(body: () -> T): Query<T> = Query { listOf(body()) }

fun <T : Any> queryNotNull(body: () -> T?): Query<T> = Query { listOfNotNull(body()) }

fun <T> queryMany(body: () -> Collection<T>): Query<T> = Query { body().toList() }

fun <T> queryOf(vararg values: T): Query<T> = Query { values.toList() }

/** Every entity of [type] (or every entity that has [type] as a mixin). */
fun <E : Entity> each(type: Attributes<E>): Query<E> = Query { type.all().toList() }

@JvmName("eachOf")
fun <E : Entity> Attributes<E>.each(): Query<E> = each(this)

fun <T, R> Query<T>.map(f: (T) -> R): Query<R> = Query { produce().map(f) }

fun <T, R : Any> Query<T>.mapNotNull(f: (T) -> R?): Query<R> = Query { produce().mapNotNull(f) }

fun <T> Query<T>.filter(f: (T) -> Boolean): Query<T> = Query { produce().filter(f) }

/** The entities whose [attribute] holds a value of this query. */
fun <T, E : Entity> Query<T>.lookup(attribute: Attributes<E>.Attribute<T>): Query<E> =
  Query { produce().flatMap { entities(attribute, it) } }

fun <A, B> product(a: Query<A>, b: Query<B>): Query<Pair<A, B>> =
  Query { a.produce().flatMap { x -> b.produce().map { y -> x to y } } }

/** Folds every value of this query, as an added token, into one value. */
fun <T, R> Query<T>.reductions(initial: R, f: (R, Token<T>) -> R): Query<R> =
  Query { listOf(produce().fold(initial) { acc, v -> f(acc, Token(true, Match(v))) }) }

private fun <T> Query<T>.read(): List<T> = Db.lock.withLock {
  try {
    produce()
  }
  catch (e: EntityDoesNotExistException) {
    emptyList()
  }
}

/** The readings of this query, one after each change of the store that changed it. */
private fun <T> Query<T>.readings(): Flow<List<T>> = Db.version.map { read() }.distinctUntilChanged()

/** The changes of this query's values, as sets of matches that appeared and went away. */
fun <T> Query<T>.tokenSetsFlow(): Flow<TokenSet<T>> = flow {
  val live = ArrayList<Match<T>>()
  try {
    readings().collect { values ->
      val remaining = values.toMutableList()
      val retracted = LinkedHashSet<Match<T>>()
      val iterator = live.iterator()
      while (iterator.hasNext()) {
        val m = iterator.next()
        if (!remaining.remove(m.value)) {
          iterator.remove()
          retracted.add(m)
        }
      }
      val asserted = remaining.mapTo(LinkedHashSet()) { Match(it, this@tokenSetsFlow) }
      live.addAll(asserted)
      retracted.forEach { it.validity.cancel() }
      if (asserted.isNotEmpty() || retracted.isNotEmpty()) emit(TokenSet(asserted, retracted))
    }
  }
  finally {
    live.forEach { it.validity.cancel() }
  }
}

fun <T> Query<T>.tokensFlow(): Flow<Token<T>> = tokenSetsFlow().transform { set ->
  set.retracted.forEach { emit(Token(false, it)) }
  set.asserted.forEach { emit(Token(true, it)) }
}

@JvmName("tokensFlowOf")
fun <T> tokensFlow(query: Query<T>): Flow<Token<T>> = query.tokensFlow()

/** Each match of this query as it appears. */
fun <T> Query<T>.matchesFlow(): Flow<Match<T>> = tokenSetsFlow().transform { set -> set.asserted.forEach { emit(it) } }

@JvmName("matchesFlowOf")
fun <T> matchesFlow(query: Query<T>): Flow<Match<T>> = query.matchesFlow()

/** Each value of this query as it appears. */
fun <T> Query<T>.asValuesFlow(): Flow<T> = matchesFlow().map { it.value }

/** The first value this query gives, waiting for one. */
suspend fun <T> Query<T>.first(): T = asValuesFlow().first()

/** Runs [body] with the value of [match] and cancels it when the match goes away. */
suspend fun <T, R> withMatch(match: Match<T>, body: suspend CoroutineScope.(T) -> R): WithMatchResult<R> =
  try {
    coroutineScope {
      // the match going away cancels the whole scope, and so the body
      val watcher = launch {
        match.validity.join()
        this@coroutineScope.cancel(MatchInvalidatedException())
      }
      try {
        WithMatchResult.Success(body(match.value))
      }
      finally {
        watcher.cancel()
      }
    }
  }
  catch (e: MatchInvalidatedException) {
    currentCoroutineContext().ensureActive()
    WithMatchResult.Failure(e)
  }
  catch (e: EntityDoesNotExistException) {
    // the host cancels the body in the change that deletes its match; here the query reads again
    // only after the change, so a body that met the deletion first ends as the match going away
    if (!match.wentAway()) throw e
    currentCoroutineContext().ensureActive()
    WithMatchResult.Failure(e)
  }

class MatchInvalidatedException : CancellationException("The match went away")

sealed interface WithMatchResult<out T> {
  class Success<T>(val value: T) : WithMatchResult<T>
  class Failure(cause: Throwable) : WithMatchResult<Nothing>

  val successOrNull: T? get() = (this as? Success)?.value
  fun getOrNull(): T? = successOrNull
}

/** Keeps one coroutine per value of this query while the value is there. */
suspend fun <T> Query<T>.launchOnEach(body: suspend CoroutineScope.(T) -> Unit): Nothing = coroutineScope {
  matchesFlow().collect { match ->
    launch { withMatch(match) { body(it) } }
  }
  awaitCancellation()
}

/** Like [launchOnEach]: [body] runs for each value while it is there. */
suspend fun <T> Query<T>.collect(body: suspend CoroutineScope.(T) -> Unit): Unit = launchOnEach(body)

@JvmName("collectOf")
suspend fun <T> collect(query: Query<T>, body: suspend CoroutineScope.(T) -> Unit): Unit = query.launchOnEach(body)

/** Runs [body] for the newest value, cancelling the run for the value before. */
suspend fun <T> Query<T>.collectLatest(body: suspend CoroutineScope.(T) -> Unit) {
  matchesFlow().collectLatest { match -> withMatch(match) { body(it) } }
}

@JvmName("collectLatestOf")
suspend fun <T> collectLatest(query: Query<T>, body: suspend CoroutineScope.(T) -> Unit) = query.collectLatest(body)

/** For each match, the flow [f] gives for its value, until the next match. */
@OptIn(ExperimentalCoroutinesApi::class)
fun <T, R> Flow<Match<T>>.flatMapLatestMatch(f: (T) -> Flow<R>): Flow<Match<R>> = flatMapLatest { match ->
  channelFlow {
    withMatch(match) {
      f(it).collect { value -> send(Match(value)) }
    }
  }
}
