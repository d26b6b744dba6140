/*
 * Offers one file template for run configuration files. `templates` returns it only for run config
 * addresses, and `apply` fills it with `runJsonTemplate` text. That text is a JSON skeleton with
 * an empty `configurations` array and a `<caret>` marker, indented according to the file's
 * editorconfig settings.
 */
package fleet.frontend.run.impl.config

import fleet.api.FileAddress
import fleet.frontend.editor.editorconfig.indentSize
import fleet.frontend.editor.editorconfig.isTabIndent
import fleet.frontend.editor.editorconfig.relatedEditorConfig
import fleet.frontend.editor.editorconfig.tabWidth
import fleet.frontend.run.impl.isRunConfig
import fleet.frontend.template.FileTemplate
import fleet.frontend.template.FileTemplateProvider
import noria.model.ActionContext

internal object RunConfigFileTemplateProvider : FileTemplateProvider {

  internal object RunConfigurations : FileTemplate {

    override val name: String = "Run configurations"

    override suspend fun apply(actionContext: ActionContext, name: String, fileAddress: FileAddress?): FileTemplate.Result {
      return FileTemplate.Result.fromString(runJsonTemplate(fileAddress))
    }
  }

  /**
   * A null address gets no templates.
   */
  override fun templates(fileAddress: FileAddress?): List<FileTemplate> =
    if (fileAddress != null && fileAddress.isRunConfig) listOf(RunConfigurations)
    else emptyList()
}

internal fun runJsonTemplate(fileAddress: FileAddress?): String {
  val configs = fileAddress?.relatedEditorConfig()
  // Falls back to four spaces when there is no address, no editorconfig or no indent size.
  val singleIndent = (configs?.indentSize(fileAddress) ?: 4).let { " ".repeat(it) }
  // With tab indentation, each run of tabWidth spaces becomes a tab
  val indent = (if (configs?.isTabIndent(fileAddress) == true) singleIndent.replace(" ".repeat(configs.tabWidth(fileAddress)), "\t") else singleIndent)
  // `trimIndent` strips the four-space source margin, so each line keeps only its interpolated
  // indent.
  return """
    {
    $indent"configurations": [
    $indent$indent<caret>
    $indent]
    }
  """.trimIndent()
}
