package fleet.frontend.run.api.v2

import noria.model.LookupScope

/**
 * Receiver of the `expands` lambda, which also gets the query and limit.
 */
@RunDsl
// The LookupScope specialization that run-anything providers are expected to use
interface RunAnythingLookupScope : LookupScope
