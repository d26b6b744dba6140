@file:JvmName("RunConfigFileTemplateProviderKt")

package fleet.frontend.run.impl.config

import fleet.api.FileAddress
import fleet.frontend.editor.editorconfig.indentSize
import fleet.frontend.editor.editorconfig.isTabIndent
import fleet.frontend.editor.editorconfig.relatedEditorConfig
import fleet.frontend.editor.editorconfig.tabWidth

internal fun runJsonTemplate(fileAddress: FileAddress?): String {
  val configs = fileAddress?.relatedEditorConfig()
  // Defaults to 4 spaces when there is no address or no editorconfig indent size.
  val singleIndent = (configs?.indentSize(fileAddress) ?: 4).let { " ".repeat(it) }
  // With tab indentation, each run of tabWidth spaces becomes a tab
  val indent = (if (configs?.isTabIndent(fileAddress) == true) singleIndent.replace(" ".repeat(configs.tabWidth(fileAddress)), "\t") else singleIndent)
  // trimIndent strips the shared margin, leaving $indent levels; <caret> marks where the cursor
  // lands.
  return """
    {
    $indent"configurations": [
    $indent$indent<caret>
    $indent]
    }
  """.trimIndent()
}
