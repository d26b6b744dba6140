/*
 * Declares an internal singleton object with no members or state.
 */
package fleet.frontend.run.impl.pty.model

internal object PtyScrollCommandAuthor
