/*
 * Draws a run tab: the latest root run node's test trees next to its output, or the output alone
 * when there are no trees. A durable list of test nodes, passed to renderTestTrees and read by the
 * output lambda, decides whose output the output pane shows. The split position is kept in durable
 * state per tab. renderOutput draws a progress bar when the chosen entity has progress output,
 * then the pty output, whose soft wrap and horizontal scrolling a RunOutputModifierEntity matched
 * on the run config type may override.
 */
package fleet.frontend.run.impl.view

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.entityOnNonUniqueAttribute
import com.jetbrains.rhizomedb.exists
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.isTerminal
import fleet.common.run.api.output.PtyOutputSubscriberEntity
import fleet.common.run.api.output.progressOutputEntity
import fleet.common.run.api.requestEntity
import fleet.common.run.api.test.TestNodeEntity
import fleet.common.run.api.test.isRoot
import fleet.common.run.api.test.testTrees
import fleet.common.run.impl.test.FailedTestNodeRerunEntity
import fleet.common.run.impl.test.RerunTestNodeContextEntity
import fleet.common.run.impl.test.producedBy
import fleet.compose.theme.components.progressIndicators.ProgressBarDeterminate
import fleet.compose.theme.components.progressIndicators.ProgressBarIndeterminate
import fleet.compose.theme.components.progressIndicators.ProgressBarSize
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import fleet.frontend.run.api.RunOutputModifierEntity
import fleet.frontend.run.api.pty.PtyOutputSubscription
import fleet.frontend.run.impl.RunTabEntity
import fleet.frontend.run.impl.pty.view.PtyOutputRenderParams
import fleet.frontend.run.impl.pty.view.ptyOutputView
import fleet.frontend.run.impl.test.view.renderTestTrees
import fleet.frontend.ui.db.durableState
import fleet.frontend.ui.db.stateWithDurableInit
import fleet.frontend.ui.following.FollowingKey
import fleet.frontend.ui.following.withFollowingRoot
import fleet.kernel.deprecatedUid
import noria.NoriaContext
import noria.ui.core.boundary
import noria.ui.components.split.SplitDirection
import noria.ui.components.split.SplitPart
import noria.ui.components.split.SplitState
import noria.ui.components.split.StretchPolicy
import noria.ui.components.split.splitView
import noria.ui.withModifier

/**
 * isInVerticalPanel stacks the tree and output panes instead of placing them side by side, and
 * turns on the bottom fade of the tree list.
 */
@Composable
internal fun NoriaContext.runNodeView(tab: RunTabEntity, isInVerticalPanel: Boolean) {
  withModifier(Modifier.background(theme[ThemeKeys.islandBackground])) {
    val rootRunNodeEntity = tab.runNodeIdentity.latestRoot
    // Stored against the root run node under "currentOutput"; it starts empty, which makes the
    // output pane show the root run node itself.
    val currentTestNodes = durableState(rootRunNodeEntity, "currentOutput") { emptyList<TestNodeEntity>() }

    Row {
      // Snapshot of the root's test trees; an empty list drops the split and shows only output.
      val children = rootRunNodeEntity.testTrees.toList()
      val outputView: @Composable NoriaContext.() -> Unit = {
        // Output of the first existing selected test node: its producer for a root node,
        // the rerun's run node while a rerun is in progress, otherwise the failed rerun's run node;
        // falls back to the node itself, or to the root run node when nothing is selected.
        val outputEntity: PtyOutputSubscriberEntity = currentTestNodes.read().firstOrNull { it.exists() }
          ?.let { testEntity ->
            when {
              // A root test node has no output of its own here, so the entity that produced it is
              // shown.
              isRoot(testEntity) -> testEntity.producedBy
              // Example: a test node that is not yet terminal while its producer's status is
              // terminal is taken as being rerun, so the run node of the rerun's task request is
              // shown; if no rerun context points at it, the node's own output is used.
              !testEntity.status.terminal && isTerminal(testEntity.producedBy.status) ->
                entityOnNonUniqueAttribute(RerunTestNodeContextEntity.originalTestNodeEntitiesAttr, testEntity)?.runTaskRequestEntity?.runNodeEntity
                ?: testEntity
              else ->
                entityOnNonUniqueAttribute(FailedTestNodeRerunEntity.originalNodeAttr, testEntity)?.failedRunNodeEntity
                ?: testEntity
            }
          } ?: rootRunNodeEntity
        renderOutput(outputEntity, Modifier.focusGroup())

      }
      if (children.isNotEmpty()) {
        // The first pane (test trees) starts at 240 dp and is not shrunk below 120 dp; the same
        // policy seeds the initial split state and drives splitView's stretching.
        val defaultPolicy = StretchPolicy.PartPreserve(
          part = SplitPart.FIRST,
          originalStart = 240.dp,
          minimumDimension = 120.dp,
          snap = StretchPolicy.Snap.Disabled
        )
        // The initializer builds a state from the default policy, and that value only seeds the
        // per-tab durable state, whose key contains the tab's eid so each tab keeps its own
        // divider position.
        val splitState = stateWithDurableInit(RunNodeViewSplitDurableInitKey,
                                              { SplitState.fromPolicy(defaultPolicy) }) { v ->
          durableState(tab, "run-node-view-split-state-${tab.eid}") { v }

        }
        val direction = if (isInVerticalPanel) SplitDirection.VERTICAL else SplitDirection.HORIZONTAL
        // Only the stacked layout fades the tree list's bottom edge.
        val bottomFade = direction == SplitDirection.VERTICAL
        splitView(
          direction = direction,
          splitState = splitState,
          stretchPolicy = defaultPolicy,
        ) {
          first {
            renderTestTrees(tab, currentTestNodes, children, bottomFade)
          }
          second {
            outputView()
          }
        }

      }
      else {
        // Without test trees the output fills the whole row.
        outputView()
      }
    }

  }
}


/**
 * Shared by every branch of the output lambda, so it accepts any PtyOutputSubscriberEntity, run
 * node or test node.
 */
@Composable
private fun NoriaContext.renderOutput(ptyOutputSubscriberEntity: PtyOutputSubscriberEntity, modifier: Modifier = Modifier) {
  Column(modifier = modifier.background(theme[ThemeKeys.islandBackground])) {
    boundary {
      val progressOutputEntity = ptyOutputSubscriberEntity.progressOutputEntity
      if (progressOutputEntity != null) {
        val progress = progressOutputEntity.ratio
        // A negative ratio means the progress is unknown
        if (progress < 0.0f) {
          ProgressBarIndeterminate(size = ProgressBarSize.COMPACT)
        }
        else {
          // Ratio scaled to percent, e.g. 0.42 becomes 42.
          ProgressBarDeterminate(value = progress * 100, size = ProgressBarSize.COMPACT)
        }
      }
    }
    // The following root is keyed by the subscriber's uid, giving each output entity its own
    // following scope.
    val followingKey = FollowingKey.root(ptyOutputSubscriberEntity.deprecatedUid().id)
    withFollowingRoot(followingKey) {
      // Only run nodes have a request with a run config, so test nodes never get an override.
      val runConfigType = (ptyOutputSubscriberEntity as? RunNodeEntity)?.let { it.requestEntity()?.runConfigEntity?.type }
      val overrideModifier = runConfigType?.let { requestType ->
        entity(RunOutputModifierEntity.taskTypeAttr, requestType)?.modifier
      }
      // Without an override, soft wrap is on and horizontal scrolling is off; a
      // RunOutputModifierEntity for the run config type can change both.
      PtyOutputSubscription(ptyOutputSubscriberEntity,
                            overrideModifier?.softWrapEnabled ?: true) { sub ->
        ptyOutputView(ptyOutputSubscriberEntity, sub,
                      renderParams = PtyOutputRenderParams(
                        horizontallyScrollable = overrideModifier?.isHorizontallyScrollable ?: false
                      ),
                      modifier = Modifier.fillMaxHeight())
      }
    }
  }
}

/** Names the initializer of a run tab's saved split position. */
internal object RunNodeViewSplitDurableInitKey
