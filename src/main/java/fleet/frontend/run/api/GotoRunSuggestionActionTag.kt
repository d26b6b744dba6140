package fleet.frontend.run.api

/**
 * Tag of the actions the Run & Debug panel suggests alongside its tasks.
 */
const val GOTO_RUN_SUGGESTION_ACTION_TAG: String = "run/goto-run-suggestion"
