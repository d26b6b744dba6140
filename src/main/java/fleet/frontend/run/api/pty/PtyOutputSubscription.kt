/*
 * Finds or creates one PTY output subscription per subscriber entity and stores it as a
 * PtyOutputSubscriptionEntity that links the subscriber's lifetime, the PtyOutput and the
 * in-memory subscription object. withPtyOutputSubscription resolves that entity through
 * findOrInitiateSubscriptionEntity and runs a body with its subscription. The composable overloads
 * launch this in an effect and publish the subscription as Compose state, showing a focusable
 * placeholder until it arrives. A second subscriber to an already subscribed PtyOutput reuses the
 * existing subscription object; only a fresh output gets its own parsing queue, states, worker and
 * output subscription.
 */
package fleet.frontend.run.api.pty

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity

import fleet.common.run.api.StdinCommand
import fleet.common.run.api.output.PtyOutputSubscriberEntity
import fleet.compose.foundation.placeholderFocusTarget
import fleet.frontend.run.impl.pty.ParsingTask
import fleet.frontend.run.impl.pty.PtyOutputSubscriptionImpl
import fleet.frontend.run.impl.pty.TmpAttacher
import fleet.frontend.run.impl.pty.model.PtyOutputState
import fleet.frontend.run.impl.pty.model.initPtyOutputState
import fleet.frontend.run.impl.pty.scheduleParsingWorker
import fleet.frontend.run.impl.pty.subscribeToPtyOutput
import fleet.kernel.change
import fleet.kernel.withEntities
import fleet.navigation.common.api.PtyOutput
import fleet.util.async.catching
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import noria.NoriaContext
import noria.ui.withModifier

/**
 * Holds state flows for the main and alternative buffers plus one naming which buffer is current;
 * sendInput suspends, while trySendInput is the non-suspending variant.
 */
interface PtyOutputSubscription {
  val currentBuffer: StateFlow<PtyBuffer>
  val alternativeState: StateFlow<PtyOutputState>
  val mainState: StateFlow<PtyOutputState>
  val ptyOutput: PtyOutput
  suspend fun sendInput(input: StdinCommand)
  fun trySendInput(input: StdinCommand)
  companion object {
    // Used by the composable overload to log failures to start a session.
    internal val logger: KLogger = KLoggers.logger(PtyOutputSubscription::class)
  }
}

/**
 * Builds a fresh accessor on each read, bound to this subscriber entity.
 */
val PtyOutputSubscriberEntity.subscriptionAccessor: PtyOutputSubscriptionAccessor
  get() {
    // inside the accessor object `this` refers to the accessor itself,
    // thus we capture the lifetime explicitly as `lifetime`
    val lifetime = this
    return object : PtyOutputSubscriptionAccessor {

      override val activeSubscriptions: List<PtyOutput> get() {
        // Lists only subscription entities whose lifetime is this subscriber, so shared outputs
        // held by other subscribers are not included.
        return entities(PtyOutputSubscriptionEntity.lifetimeAttr, lifetime).map { ptyOutputSub ->
          ptyOutputSub.ptyOutput
        }
      }

      override suspend fun <R> withSubscription(ptyOutput: PtyOutput, body: suspend (PtyOutputSubscription) -> R): R {
        // Looks up by PtyOutput alone, so the first entity for that output is used whichever
        // subscriber's lifetime it carries; if none exists, requireNotNull throws
        // IllegalArgumentException.
        val ptyOutputSubscription = requireNotNull(entities(PtyOutputSubscriptionEntity.ptyOutputAttr, ptyOutput).firstOrNull()) {
          "PtyOutputSubscription '$ptyOutput' not found for $lifetime"
        }

        return withEntities(ptyOutputSubscription) {
          body(ptyOutputSubscription.subscription)
        }
      }
    }
  }

/**
 * The attacher defaults to TmpAttacher.v1 on the lifetime, and its ptyOutput decides which output
 * is attached; whatever body returns is returned.
 */
suspend fun <R> withPtyOutputSubscription(
  lifetime: PtyOutputSubscriberEntity,
  softWrapEnabled: Boolean,
  attacher: TmpAttacher = TmpAttacher.v1(lifetime),
  body: suspend (PtyOutputSubscription) -> R,
): R {
  val subscriptionEntity = findOrInitiateSubscriptionEntity(lifetime, softWrapEnabled, attacher)
  return withEntities(subscriptionEntity) {
    body(subscriptionEntity.subscription)
  }
}

@Composable
fun NoriaContext.PtyOutputSubscription(
  outputHolderEntity: PtyOutputSubscriberEntity,
  softWrapEnabled: Boolean,
  attacher: TmpAttacher = TmpAttacher.v1(outputHolderEntity),
): State<PtyOutputSubscription?> {
  // Keyed on the holder, so a different holder starts again from null until the effect assigns the
  // subscription.
  val shellSession = remember(outputHolderEntity) { mutableStateOf<PtyOutputSubscription?>(null) }
  // Only outputHolderEntity restarts the effect; changing softWrapEnabled or attacher alone does
  // not resubscribe.
  LaunchedEffect(outputHolderEntity) {
    // Any exception while finding or creating the subscription is logged, and the state keeps its
    // previous value.
    catching {
      withPtyOutputSubscription(outputHolderEntity, softWrapEnabled, attacher) {
        shellSession.value = it
      }
    }.onFailure { exception ->
      PtyOutputSubscription.logger.error(exception) { "Failed to launch pty session for $outputHolderEntity" }
    }
  }
  return shellSession
}

@Composable
fun NoriaContext.PtyOutputSubscription(
  outputHolderEntity: PtyOutputSubscriberEntity,
  softWrapEnabled: Boolean,
  attacher: TmpAttacher = TmpAttacher.v1(outputHolderEntity),
  body: @Composable NoriaContext.(PtyOutputSubscription) -> Unit,
) {
  val shellSessionState = PtyOutputSubscription(outputHolderEntity, softWrapEnabled, attacher)
  val shellSession = shellSessionState.value

  // Remembered across recompositions, so the same requester serves both the placeholder and the
  // real content.
  val focusRequester = remember { FocusRequester() }
  if (shellSession != null) {
    withModifier(Modifier.focusRequester(focusRequester)) {
      body(shellSession)
    }
  } else {
    // Gives focus requests a target while the subscription is still null.
    Box(Modifier.placeholderFocusTarget { focusRequester })
  }
}

/**
 * Handles three cases in order: an entity already bound to this lifetime is returned; an entity
 * for the same output under another lifetime is copied for this lifetime with the shared
 * subscription; otherwise a full new subscription is built.
 */
private suspend fun findOrInitiateSubscriptionEntity(
  lifetime: PtyOutputSubscriberEntity,
  softWrapEnabled: Boolean,
  attacher: TmpAttacher,
): PtyOutputSubscriptionEntity {
  // try to find a subscription entity associated with lifetime
  val subscriptionEntity = entity(PtyOutputSubscriptionEntity.lifetimeAttr, lifetime)
  if (subscriptionEntity != null) {
    // nothing to do, we already have a subscription entity associated with lifetime
    return subscriptionEntity
  }
  // now let's see if there is an active subscription for the ptyOutput
  val ptyOutput = attacher.ptyOutput
  // firstOrNull is used because ptyOutputAttr is indexed but not unique, so several lifetimes may
  // share one output.
  val ptyOutputSubscriptionEntity = entities(PtyOutputSubscriptionEntity.ptyOutputAttr, ptyOutput).firstOrNull()
  if (ptyOutputSubscriptionEntity != null) {
    val subscription = ptyOutputSubscriptionEntity.subscription
    // No worker or output subscription is started here; the shared object keeps being fed by the
    // ones started when the first entity was created.
    return change {
      new(PtyOutputSubscriptionEntity) {
        set(PtyOutputSubscriptionEntity.lifetimeAttr, lifetime)
        set(PtyOutputSubscriptionEntity.ptyOutputAttr, ptyOutput)
        set(PtyOutputSubscriptionEntity.subscriptionAttr, subscription)
      }
    }
  }

  // Buffers up to 1024 parsing tasks; only the main state gets this queue, and the alternative
  // state is built with null.
  val parsingTasks = Channel<ParsingTask>(1024)

  val initialMainState = initPtyOutputState(lifetime, softWrapEnabled, parsingTasks)
  val initialAlternativeState = initPtyOutputState(lifetime, softWrapEnabled, null)

  // Every new subscription starts on the main buffer.
  val currentBuffer = MutableStateFlow(PtyBuffer.MAIN)
  val mainState = MutableStateFlow(initialMainState)
  val alternativeState = MutableStateFlow(initialAlternativeState)

  val ptyOutputSubscription = PtyOutputSubscriptionImpl(
    ptyOutput = ptyOutput,
    softWrapEnabled = softWrapEnabled,
    currentBuffer = currentBuffer,
    mainState = mainState,
    alternativeState = alternativeState,
  )
  // Re-checks inside the transaction because everything above ran outside it; on a lost race the
  // new channel, states and subscription object are dropped, and no worker or output subscription
  // is started for them.
  return change {
    val previouslyCreatedEntity = entity(PtyOutputSubscriptionEntity.lifetimeAttr, lifetime)
    if (previouslyCreatedEntity != null) {
      // we lost a race: while we were initializing the parsing tasks queue, an entity has been created by someone else,
      // we stop immediately!
      previouslyCreatedEntity
    }
    else {
      val entity = new(PtyOutputSubscriptionEntity) {
        set(PtyOutputSubscriptionEntity.lifetimeAttr, lifetime)
        set(PtyOutputSubscriptionEntity.ptyOutputAttr, ptyOutput)
        set(PtyOutputSubscriptionEntity.subscriptionAttr, ptyOutputSubscription)
      }

      // only started the first time the entity is created for the given lifetime,
      // no other worker will be scheduled as lifetime is associated with the newly created entity
      scheduleParsingWorker(lifetime, parsingTasks)

      // Runs inside the same change block as the new entity, so output delivery is set up only for
      // a newly created entity.
      subscribeToPtyOutput(
        outputHolderEntity = lifetime,
        attacher = attacher,
        connection = ptyOutputSubscription,
      )
      entity
    }
  }
}
