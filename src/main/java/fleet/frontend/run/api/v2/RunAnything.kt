/*
 * Registers a run-anything command by running the caller's builder lambda against a local builder
 * object that collects a title, icon, placeholder, requirements and an expander. The lambda passed
 * to provides becomes a task provider under an id built from the command. The expander, title,
 * placeholder and requirements go to a goto-panel provider factory. An action with the same title,
 * icon and requirements opens that panel. The builder must call expands before it returns, or
 * registration throws.
 */
package fleet.frontend.run.api.v2

import fleet.compose.theme.ThemeKey
import fleet.frontend.actions.actions
import fleet.frontend.icons.IconKeys
import fleet.frontend.run.api.GOTO_RUN_ANYTHING_ACTION_TAG
import fleet.frontend.run.impl.v2.gotoPanel.GotoRunAnythingProviderV2Factory
import fleet.frontend.ui.gotoPanel.gotoProviderFactory
import fleet.frontend.ui.gotoPanel.performGotoPanelAction
import fleet.kernel.plugins.ContributionPoint
import fleet.kernel.plugins.ContributionScope
import fleet.protocol.run.v2.TaskProviderId
import fleet.util.async.Resource
import fleet.util.capitalizeLocaleAgnostic
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.KSerializer
import noria.model.ActionId
import noria.model.Requirement

@ContributionPoint
fun <T : ExpandedGroup.Entry> ContributionScope.runAnythingProvider(
  command: String,
  serializer: KSerializer<T>,
  builder: RunAnythingProviderBuilder<T>.() -> RunAnythingProvider
) {
  // Only expands inside the builder lambda sets this, so it stays null if the lambda never calls
  // it.
  var myExpander: ((RunAnythingLookupScope, String, Int) -> Flow<List<ExpandedGroup<T>>>)? =
    null

  val requirements = ArrayList<Requirement<*>>()
  val builderImpl = @OptIn(RunDsl::class) object : RunAnythingProviderBuilder<T> {
    override var title = "${command.capitalizeLocaleAgnostic()} Commands…"
    override var icon: ThemeKey<String> = IconKeys.terminal
    override var placeholder: String = "run command"

    override fun expands(expander: (RunAnythingLookupScope, String, Int) -> Flow<List<ExpandedGroup<T>>>) {
      myExpander = expander
    }

    override fun provides(provider: (NoReceiverContext, T) -> Resource<TasksSubscription>): RunAnythingProvider {
      return RunAnythingProvider.Impl(provider)
    }

    override fun addRequirement(requirement: Requirement<*>) {
      @Suppress("UNCHECKED_CAST")
      requirements.add(requirement)
    }
  }

  val providerContext = @Suppress("DEPRECATION") TaskProviderContext("fleet.run/run-anything/$command",
                                                                     serializer)

  // RunAnythingProvider is sealed and Impl is its only subclass, so this cast holds; T is not
  // checked at runtime.
  val provider = @Suppress("UNCHECKED_CAST") (@OptIn(RunDsl::class)
                                              (builderImpl.builder()) as RunAnythingProvider.Impl<T>)

  taskProvider(TaskProviderId("fleet.run/run-anything/$command")) {
    provides(providerContext, provider.provider)
  }

  // This is read after builder() has run, so it sees the values the lambda assigned. A missing
  // expander throws here, after the task provider has already been registered.
  val gotoFactory =
    GotoRunAnythingProviderV2Factory(command,
                                     providerContext,
                                     builderImpl.title,
                                     builderImpl.placeholder,
                                     requirements,
                                     myExpander ?: throw UninitializedPropertyAccessException("myExpander"))

  // Register GotoPanel provider for this provider
  gotoProviderFactory(gotoFactory.ID, gotoFactory)

  // Register an action to open this provider
  actions {
    action(ActionId("run/run-anything/$command"), builderImpl.title) {

      // Gives the action the same requirements that the builder collected for the goto provider.
      for (requirement in requirements) {
        @Suppress("UNCHECKED_CAST")
        addRequirement(requirement)
      }

      tags(GOTO_RUN_ANYTHING_ACTION_TAG)

      setDefaultIcon(builderImpl.icon)

      callback {
        performGotoPanelAction(listOf(gotoFactory.ID), contributorScope, __internalActionContext)
      }
    }
  }
}
