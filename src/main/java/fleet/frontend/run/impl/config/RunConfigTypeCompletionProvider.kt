/*
 * Ranks type-name completions by the priority RunConfigCompletionProvider.providePriority returns
 * for the same name and file address.
 */
package fleet.frontend.run.impl.config

import fleet.api.FileAddress
import fleet.schema.frontend.api.internal.TypeNameCompletionProvider

object RunConfigTypeCompletionProvider : TypeNameCompletionProvider() {
  override fun providePriority(typeName: String, fileAddress: FileAddress?): Long =
    RunConfigCompletionProvider.providePriority(typeName, fileAddress)
}
