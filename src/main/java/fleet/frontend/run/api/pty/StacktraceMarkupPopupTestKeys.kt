/*
 * Defines one UI test data key for stacktrace markup popup variants.
 */
package fleet.frontend.run.api.pty

import noria.ui.core.TestDataKeys

object StacktraceMarkupPopupTestKeys {
  val variants: TestDataKeys = object : TestDataKeys("pty.markup.stacktrace.variants") {}
}
