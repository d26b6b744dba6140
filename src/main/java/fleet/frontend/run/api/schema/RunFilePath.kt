package fleet.frontend.run.api.schema

import andel.intervals.toReversedList

import fleet.api.FileAddress
import fleet.api.Os
import fleet.api.getSeparator
import fleet.frontend.run.api.macro.MacroEvaluator
import fleet.frontend.run.api.macro.getMacroBinding
import fleet.frontend.run.impl.config.getParentRunConfig
import fleet.protocol.run.v2.TaskTypeId
import fleet.schema.common.api.ConfigZipper
import fleet.schema.common.api.ancestors
import fleet.schema.common.api.asString
import fleet.schema.common.api.get

import noria.windowManagement.api.WindowManager

/**
 * Prefixes path with the run config's expanded workingDir, joined by the OS separator. Returns
 * path unchanged when there is no zipper, no such node, a blank workingDir or no expansion result.
 */
internal fun expandWorkingDir(os: Os, path: String, zip: ConfigZipper?, fileAddress: FileAddress, windowManager: WindowManager): String {
  if (zip == null) return path
  // After reversing the ancestors and dropping three, the next one is the run config node.
  // Shallower zippers leave path unchanged.
  val runConfigNode = toReversedList(zip.ancestors(includeSelf = false)).drop(3).firstOrNull() ?: return path
  val wd = runConfigNode.get("workingDir")?.asString()?.takeIf { it.isNotBlank() } ?: return path
  val expandedWd = fleet.frontend.run.api.schema.expandMacro(wd, fileAddress, zip, windowManager)
  if (expandedWd == null) {
    return path
  }
  return expandedWd + getSeparator(os) + path
}

private fun expandMacro(path: String, fileAddress: FileAddress, node: ConfigZipper?, windowManager: WindowManager): String? {
  val runConfigNode = node?.let { getParentRunConfig(it) }
  // Task type is null when no parent run config or type is found.
  val taskType = runConfigNode?.get("type")?.asString()?.let(::TaskTypeId)
  val macroEvaluator = MacroEvaluator(
    fleet.frontend.run.api.macro.getMacroBinding(fileAddress),
    fleet.frontend.run.api.macro.getMacroBinding(taskType),
    fleet.frontend.run.api.macro.getMacroBinding(windowManager)
  )
  return macroEvaluator.expandMacros(path)
}
