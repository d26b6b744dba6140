// Stand-in for the host's clipboard access (fleet.frontend.clipboard): the window manager's clipboard.
package fleet.frontend.clipboard

import noria.windowManagement.api.WindowManager

fun putToClipboard(windowManager: WindowManager, text: String) {
  windowManager.clipboardText = text
}
