// Stand-in for the host's file templates (fleet.frontend.template): the template providers plug-ins
// contribute for new files, recorded as contributions.
package fleet.frontend.template

import fleet.api.FileAddress
import fleet.api.workspace.document.LanguageId
import fleet.kernel.plugins.ContributionScope
import noria.model.ActionContext

interface FileTemplate {
  val name: String
  suspend fun apply(actionContext: ActionContext, name: String, fileAddress: FileAddress?): Result

  /** The new file's text; a "<caret>" in it marks where the caret goes. */
  class Result(text: String) {
    companion object {
      fun fromString(text: String) = Result(text)
    }
  }
}

interface FileTemplateProvider {
  fun templates(fileAddress: FileAddress?): List<FileTemplate>
}

fun ContributionScope.fileTemplates(languageId: LanguageId, provider: FileTemplateProvider) {
  contribute(provider)
}
