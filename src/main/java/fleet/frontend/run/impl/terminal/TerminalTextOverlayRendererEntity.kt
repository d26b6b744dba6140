/*
 * Maps a class to a renderer that draws a PTY text overlay inside a Noria context. Because kClass
 * has a unique index, each class has at most one renderer entity. Both attributes are transient,
 * so they hold live in-memory objects that are not serialized.
 */
package fleet.frontend.run.impl.terminal

import andel.editor.Editor

import androidx.compose.runtime.State

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing

import fleet.frontend.run.impl.pty.view.PtyTextOverlayEntity
import fleet.util.openmap.BoundedOpenMap

import kotlin.reflect.KClass

import noria.NoriaContext

internal data class TerminalTextOverlayRendererEntity(override val eid: EID) : Entity {

  val kClass: KClass<*> by KClassAttr

  /**
   * Receives the overlay entity, a state holding an editor-keyed bounded open map, and a string.
   */
  val renderer: context(NoriaContext) (PtyTextOverlayEntity, State<BoundedOpenMap<Editor, Any>>, String) -> Unit by RendererAttr

  companion object : EntityType<TerminalTextOverlayRendererEntity>(TerminalTextOverlayRendererEntity::class, ::TerminalTextOverlayRendererEntity) {

    val KClassAttr =
      requiredTransient<KClass<*>>(
        "kClass",
        Indexing.UNIQUE
      )

    val RendererAttr =
      requiredTransient<context(NoriaContext) (PtyTextOverlayEntity, State<BoundedOpenMap<Editor, Any>>, String) -> Unit>(
        "renderer"
      )
  }
}
