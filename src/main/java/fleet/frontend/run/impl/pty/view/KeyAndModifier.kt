/*
 * Pairs a key with modifiers, which default to none pressed.
 */
package fleet.frontend.run.impl.pty.view

import noria.windowManagement.api.Key
import noria.windowManagement.api.ModifiersState

data class KeyAndModifier(val key: Key, val modifier: ModifiersState = ModifiersState.NONE)
