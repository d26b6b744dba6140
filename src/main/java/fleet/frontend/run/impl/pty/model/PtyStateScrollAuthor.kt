/*
 * A singleton with no members; its identity is its only content.
 */
package fleet.frontend.run.impl.pty.model

internal object PtyStateScrollAuthor
