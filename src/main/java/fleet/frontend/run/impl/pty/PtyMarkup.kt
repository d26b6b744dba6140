/*
 * Turns lines of PTY output into clickable markup. ptyMarkupWorker reads parsing tasks from a
 * channel and completes one deferred per line with the markup from every registered processor.
 * scheduleParsingWorker stores an owner's task channel as an entity, and ptyParsingTasksWorker
 * starts a ptyMarkupWorker for each such entity. commonPtyMarkupProducers registers the default
 * processors and a worker that re-parses stack-trace documents into a markup layer. It also
 * registers the actions that open such a document and follow its links.
 */
package fleet.frontend.run.impl.pty

import andel.operation.rebase
import andel.text.Text
import andel.text.textLineAtOffset
import andel.text.textLines
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import fleet.common.document.DocumentComponentEntity
import fleet.common.run.api.output.PtyOutputSubscriberEntity
import fleet.common.run.impl.build.BuildProgressEntity
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.actions.actions
import fleet.frontend.document.DocumentMarkupEntity
import fleet.frontend.layout.ShowOpts
import fleet.frontend.navigation.FileViewLocation
import fleet.frontend.navigation.createDocument
import fleet.frontend.navigation.fileViewId
import fleet.frontend.navigation.navigate
import fleet.frontend.navigation.navigationLocation
import fleet.frontend.notifications.exceptions.WithStackTraceEntity
import fleet.frontend.run.api.pty.PtyMarkupProcessor
import fleet.frontend.run.api.pty.ptyMarkupProcessor
import fleet.frontend.run.impl.pty.view.convertParsingResultsToMarkup
import fleet.frontend.run.impl.pty.view.onClick
import fleet.frontend.run.impl.terminal.PtyMarkupFactoryEntity
import fleet.kernel.change
import fleet.kernel.launchOnEachEntity
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.WorkerEntity
import fleet.kernel.plugins.worker
import fleet.kernel.rete.collectLatest
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.query
import fleet.kernel.saga
import fleet.kernel.shared
import fleet.kernel.withEntities
import fleet.rpc.client.durable
import kotlinx.collections.immutable.toPersistentList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import noria.StateCell
import noria.model.ActionId
import noria.model.CommonTrigger
import noria.model.Propagate
import noria.model.buildAction
import noria.model.components.editor.EditorDataKeys
import noria.windowManagement.extensions.clipboard
import noria.windowManagement.extensions.text
import noria.windowManagement.extensions.windowManager
import andel.text.TextLine
import fleet.frontend.run.api.pty.PtyMarkupData
import fleet.frontend.run.api.pty.PtyMarkupOnClickPopup

/**
 * Pairs processor output with its click handler. The handler gets the clicked line and popup and
 * returns whether the event should propagate.
 */
data class PtyMarkup(
  val data: PtyMarkupData,
  val onClick: suspend (TextLine, PtyMarkupOnClickPopup) -> Propagate,
)


/**
 * Handles tasks one at a time, in arrival order, until the channel closes. The processor list is
 * fetched again for every task.
 */
suspend fun ptyMarkupWorker(
  tasks: ReceiveChannel<ParsingTask>,
  outputHolderEntity: PtyOutputSubscriberEntity?,
  producersFactory: () -> List<PtyMarkupProcessor>,
) {
  tasks.consumeEach { task ->
    val producers = producersFactory()
    val count = (task.toLine - task.fromLine).toInt()
    for (i in 0..count) {
      val line = task.lines[task.fromLine + i]
      val deferred = task.results[i]
      val markups = producers.flatMap { parser ->
        parser.produceMarkupForLine(line, outputHolderEntity).map { markup ->
          PtyMarkup(
            markup,
            { clickedLine, popup ->
              parser.onClick(
                popup.state,
                clickedLine,
                markup.textRange,
                outputHolderEntity,
              ) ?: Propagate.CONTINUE
            })
        }

      }
      // Every line in the range is completed, with an empty list when nothing matched, so awaiting
      // readers are not left waiting.
      deferred.complete(markups)
    }
  }
}

/**
 * Replaces the owner's previous task entity, so this function leaves at most one channel per
 * owner. Nothing happens if the owner no longer exists.
 */
fun ChangeScope.scheduleParsingWorker(
  lifetime: PtyOutputSubscriberEntity,
  parsingTasks: ReceiveChannel<ParsingTask>,
) {
  if (lifetime.exists()) {
    ParsingTasksEntity.ownerAttr.entity(lifetime)?.let { delete(it) }
    new(ParsingTasksEntity) {
      it[ParsingTasksEntity.ownerAttr] = lifetime
      it[ParsingTasksEntity.channelAttr] = parsingTasks
    }
  }
}

/**
 * Build-progress owners also get the Gradle build-error processor on top of the registered ones.
 */
fun ContributionScope.ptyParsingTasksWorker(): WorkerEntity =
  worker {
    ParsingTasksEntity.each()
      .launchOnEach {
        val owner = it.owner
        val parsingTasks = it.channel

        ptyMarkupWorker(parsingTasks, owner) {
          PtyMarkupFactoryEntity.all()
            .map { it.processor }
            .plus(if (owner is BuildProgressEntity)
                    listOf(GradleBuildErrorMarkupProcessor())
                  else
                    emptyList())
        }
      }
  }


/**
 * Registers the file-reference and URL processors, the stack-trace worker and two actions.
 */
fun ContributionScope.commonPtyMarkupProducers(pluginScope: PluginScope) {

  ptyMarkupProcessor { GenericFileRefProcessor() }
  ptyMarkupProcessor { UrlProcessor() }

  // collectLatest cancels an unfinished pass when newer text arrives. The whole text is parsed
  // eagerly with no output holder.
  worker("launch on each stacktrace") {
    WithStackTraceEntity.launchOnEachEntity { withStackTrace ->
      durable {
        val document = withStackTrace.document
        query { document.text }.collectLatest { text ->
          val parsers = PtyMarkupFactoryEntity.all()
            .map { it.processor }
          val textLines = text.view().textLines()
          // Every deferred is created already completed, one per line, matching the per-line list
          // shape that convertParsingResultsToMarkup takes.
          val lines = textLines.flatMap { line ->
            listOf(
              CompletableDeferred<List<PtyMarkup>>(value = parsers.flatMap { parser ->
                parser.produceMarkupForLine(line, null).map { markup ->
                  PtyMarkup(markup) { clickedLine, popup ->
                    parser.onClick(
                      popup.state,
                      clickedLine,
                      markup.textRange,
                      null
                    ) ?: Propagate.CONTINUE
                  }
                }
              }))
          }.toPersistentList()

          // Offsets 0 to charCount cover the entire document.
          val markupIntervals = convertParsingResultsToMarkup(0, text.charCount, textLines, lines)

          // Old markup is deleted and the new layer is added in the same change.
          change {
            // replace the markup previously attached to this document
            DocumentComponentEntity.documentAttr.entities(document).forEach { e ->
              if (e is PtyMarkupEntity) {
                delete(e)
              }
            }
            new(PtyMarkupEntity) {
              it[DocumentMarkupEntity.layerAttr] = 0
              it[DocumentMarkupEntity.debugNameAttr] = "Stacktrace"
              it[DocumentMarkupEntity.intervalsAttr] = markupIntervals
              it[DocumentComponentEntity.documentAttr] = document
            }
          }
        }
      }
    }
  }

  actions(
    buildAction(ActionId("run/analyze-stack-trace"),
                "Analyze Stacktrace") {

      val window = required(FleetDataKeys.window)
      val windowLayout = required(FleetDataKeys.windowLayout)
      callback {
        contributorScope.saga {
          val wm = windowManager()
          val clipboard = wm.clipboard.text
          // Clipboard text is used only if it has more than three lines. Otherwise the document
          // starts empty.
          val content = if (clipboard != null && clipboard.lines().size > 3) clipboard else ""
          // Tagging the new document with WithStackTraceEntity in the same change is what lets the
          // stack-trace worker pick it up.
          val document = change {
            shared {
              createDocument(Text.fromString(content), true)
            }.also { document ->
              new(WithStackTraceEntity) {
                it[WithStackTraceEntity.documentAttr] = document
              }
            }
          }
          // The document opens in the bottom panel's active tab group, if there is one.
          navigate(
            fileViewId,
            FileViewLocation(document.navigationLocation(), title = "Stack Trace"),
            ShowOpts(
              window = window.value,
              tabGroup = windowLayout.value.bottomPanel?.active
            )
          )
        }
      }
    },

    buildAction(ActionId("run/follow-hyperlink"),
                "Follow Link") {
      shortcut(CommonTrigger.FollowHyperLink)
      val editor = required(FleetDataKeys.editorEntity)
      val editorModel = required(EditorDataKeys.editorModel)
      val targetOffset = required(EditorDataKeys.targetOffset)
      dynamic {
        val document = editor.value.document
        // The callback is offered only for documents tagged as stack traces.
        if (WithStackTraceEntity.documentAttr.entities(document).isNotEmpty()) {
          callback {
            coroutineScope.launch {
              withEntities(editor.value) {
                // Only the first PtyMarkupEntity attached to the document is used.
                val intervals = DocumentComponentEntity.documentAttr.entities(document)
                  .asSequence()
                  .filterIsInstance<PtyMarkupEntity>()
                  .firstOrNull()
                  ?.intervals
                if (intervals != null) {
                  val ptyMarkupPopupState = StateCell.Constant<(noria.NoriaContext.() -> Unit)?>(null)
                  // The target offset is rebased against the editor's document before it is used
                  // to find the clicked line.
                  val offsetAsOfStart = targetOffset.value.rebase(editorModel.value.editor.document)
                  val textLine = document.text.view().textLineAtOffset(offsetAsOfStart.toInt())
                  intervals.onClick(ptyMarkupPopupState, offsetAsOfStart, textLine, pluginScope)
                }
              }
            }
          }
        }
      }
    }
  )
}
