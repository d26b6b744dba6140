// Stand-in for the host's editor front end (fleet.frontend.editor): the key under which the data an
// editor's gutter renderers get holds the editor entity they render for.
package fleet.frontend.editor

import andel.editor.Editor
import fleet.common.document.EditorEntity
import fleet.util.openmap.Key

object EditorEntityKey : Key<EditorEntity, Editor>
