package fleet.frontend.run.impl.v2.provider

import fleet.frontend.run.api.v2.TaskTypeScope
import kotlinx.coroutines.CoroutineScope

/** The scope the activation hooks of a task type run in. */
internal class TaskTypeScopeImpl(scope: CoroutineScope) : TaskTypeScope, CoroutineScope by scope
