package fleet.frontend.run.api.view

import andel.editor.Editor
import fleet.frontend.editor.components.RunGutterWidget
import fleet.util.openmap.BoundedOpenMap
import noria.NoriaContext

// Gutter widget renderer that draws the run button for a run gutter widget.
internal val runGutterRenderer: NoriaContext.(RunGutterWidget, Long, BoundedOpenMap<Editor, Any>) -> Unit =
    { gutterWidget, offset, editorData ->
        renderRunGutterButton(gutterWidget, offset, editorData)
    }
