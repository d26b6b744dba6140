// Stand-in for the host's file templates (fleet.frontend.template): the templates plug-ins contribute
// for new files, by language.
package fleet.frontend.template

import fleet.api.FileAddress
import fleet.api.workspace.document.LanguageId
import fleet.kernel.plugins.ContributionScope
import noria.model.ActionContext

interface FileTemplate {
  val name: String
  suspend fun apply(actionContext: ActionContext, name: String, fileAddress: FileAddress?): Result

  /** The new file's text; a "<caret>" in it marks where the caret goes. */
  class Result(val text: String) {
    companion object {
      fun fromString(text: String) = Result(text)
    }
  }
}

interface FileTemplateProvider {
  fun templates(fileAddress: FileAddress?): List<FileTemplate>
}

class FileTemplateRegistration(val languageId: LanguageId, val provider: FileTemplateProvider)

fun ContributionScope.fileTemplates(languageId: LanguageId, provider: FileTemplateProvider) {
  contribute(FileTemplateRegistration(languageId, provider))
}

/** The templates the loaded plug-ins offer for a new file at [fileAddress]. */
fun fileTemplatesFor(contributions: List<Any>, fileAddress: FileAddress?): List<FileTemplate> =
  contributions.filterIsInstance<FileTemplateRegistration>().flatMap { it.provider.templates(fileAddress) }
