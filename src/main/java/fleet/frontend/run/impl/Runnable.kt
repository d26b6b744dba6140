/*
 * Declares a run action invoked within a HandlerScope, with a debug flag.
 */
package fleet.frontend.run.impl

import noria.ui.events.HandlerScope

interface Runnable {
    fun HandlerScope.run(debug: Boolean)
}
