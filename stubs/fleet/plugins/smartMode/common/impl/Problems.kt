// Stand-in for the host's smart mode problems (fleet.plugins.smartMode.common.impl): the ids of the
// problems a project import reports, and the problem itself with the build output it refers to.
package fleet.plugins.smartMode.common.impl

import fleet.api.BuildProgressId

const val failedImportSmartModeProblem = "failed-import"
const val importingSucceedSmartModeInfo = "importing-succeed"

data class SmartModeProblem(val id: String, val outputId: BuildProgressId?)

fun SmartModeProblem.getOutputId(): BuildProgressId? = outputId
