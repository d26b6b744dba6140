/*
 * Keeps a text search over pty output as an entity, tied to one output subscriber and holding the
 * matched intervals. The intervals sit in an optional transient attribute, read through
 * searchIntervals and written through setSearchIntervals. The search itself runs on the output's
 * current editor state.
 */
package fleet.frontend.run.impl.pty.view

import andel.editor.Editor
import andel.intervals.Intervals

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags

import fleet.common.run.api.output.PtyOutputSubscriberEntity
import fleet.frontend.editor.TextSearchSessionEntity
import fleet.frontend.run.impl.pty.model.MutablePtyOutputStateView

import noria.model.components.editor.MarkupData

internal data class PtyTextSearchSessionEntity(override val eid: EID) : TextSearchSessionEntity {
  val outputHolderEntity: PtyOutputSubscriberEntity by outputHolderEntityAttr

  /**
   * This is null until a search stores intervals.
   */
  val intervals: Intervals<Long, out MarkupData>? by IntervalsAttr

  override val searchIntervals: Intervals<Long, out MarkupData>?
    get() = intervals

  /**
   * The write goes through a ChangeScope, so it must run inside a database change.
   */
  override fun ChangeScope.setSearchIntervals(intervals: Intervals<Long, out MarkupData>?) {
    set(this@PtyTextSearchSessionEntity, IntervalsAttr, intervals)
  }

  companion object : EntityType<PtyTextSearchSessionEntity>(
    PtyTextSearchSessionEntity::class,
    ::PtyTextSearchSessionEntity,
    TextSearchSessionEntity
  ) {
    val outputHolderEntityAttr = requiredRef<PtyOutputSubscriberEntity>("outputHolderEntity", RefFlags.CASCADE_DELETE_BY, RefFlags.UNIQUE)

    val IntervalsAttr = optionalTransient<Intervals<Long, out MarkupData>>("intervals")
  }
}

/** The editor a search of the output runs in: the output's editor state as it is now. */
internal fun getTextSearchEditor(output: MutablePtyOutputStateView): Editor = output.editorState
