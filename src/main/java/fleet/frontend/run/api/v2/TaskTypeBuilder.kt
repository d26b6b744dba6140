/*
 * Builder for a task type over T that extends the run-requirements builder. It adds a default
 * title computed from a ConfigZipper and a presenter that receives either a T or a TaskError.
 */
package fleet.frontend.run.api.v2

import fleet.common.run.api.v2.TaskError
import fleet.schema.common.api.ConfigZipper
import fleet.util.Either

public interface TaskTypeBuilder<T> : RunRequirementsBuilder {

    public fun defaultTitle(builder: NoReceiverContext.(configZipper: ConfigZipper) -> String)

    public fun presenter(presenter: TaskPresenterBuilder.(Either<T, TaskError>) -> Unit)

}
