package fleet.frontend.run.impl.v2.gotoPanel

import fleet.frontend.navigation.retainDocument
import fleet.common.document.DocumentEntity
import kotlinx.coroutines.channels.ProducerScope

/**
 * Items are produced for provider.myLastDocument through retainDocument.
 */
internal suspend fun ProducerScope<List<GotoRunListItem.Task>>.lastDocumentItems(provider: GotoRunProvider) {
  provider.myLastDocument.retainDocument(retainLastDocumentItems(provider))
}

/** Sends the tasks of the provider's last document to this channel, while the document exists. */
internal fun ProducerScope<List<GotoRunListItem.Task>>.retainLastDocumentItems(provider: GotoRunProvider): suspend (DocumentEntity) -> Unit =
  { provider.collectLastDocumentItems(this) }
