/*
 * Holds both kinds of running runs found for one close attempt. For example, two configs and one
 * launch give size 3.
 */
package fleet.frontend.run.impl

import fleet.common.run.api.RunConfigEntity
import fleet.common.run.api.v2.LaunchEntity

internal data class RunCloseInterceptorsContext(val v1Configs: List<RunConfigEntity>, val v2Configs: List<LaunchEntity>) {
    val size: Int
        get() = v1Configs.size + v2Configs.size

    fun isEmpty(): Boolean = v1Configs.isEmpty() && v2Configs.isEmpty()

    fun isNotEmpty(): Boolean = !isEmpty()
}
